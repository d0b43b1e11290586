/*
 * Lets the user change the account's email, password and username, sends only the fields that
 * differ from the current values, and stores them on success. On start, onResume shows a progress
 * dialog while getProfileInfoTask fetches an access token, fills the email and username fields and
 * then dismisses the dialog. Saving compares each field with the values held in GlobalVariable and
 * validates what is left. It then calls RestApiManager.editPixivAccount. A 200 response writes the
 * new values to both GlobalVariable and SharedPreferences, clears the stored tokens and closes the
 * screen; any other outcome shows an error dialog.
 */
package zennenia.photoseekerandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import api.RestApiManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import global.GlobalConstant;
import global.GlobalVariable;

import helper.StringHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pojo.PixivAccessToken;

public class AccountSettingActivity extends AppCompatActivity {
    MaterialEditText emailET;
    MaterialEditText usernameET;
    MaterialEditText passwordET;
    SharedPreferences settings;
    /**
     * One editor is shared by every save; onResponse writes through it from the network thread and
     * commits the changes with apply.
     */
    SharedPreferences.Editor editor;
    /**
     * Created once in onResume and then reused: the profile task dismisses it, and each save shows
     * it again.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);
        emailET = findViewById(R.id.emailEditText);
        usernameET = findViewById(R.id.usernameEditText);
        passwordET = findViewById(R.id.passwordEditText);
        settings = getSharedPreferences(GlobalConstant.PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();
        // A missing flag counts as changed, so the username field stays locked unless the
        // preference is stored as false.
        boolean is_changed = settings.getBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED,true);
        if(is_changed == false){
            usernameET.setEnabled(true);
        }else{
            usernameET.setEnabled(false);
        }
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String entered_username = usernameET.getText().toString();
                final String entered_password = passwordET.getText().toString();
                // The callbacks below fetch the activity through this reference and skip the
                // dialog work once it is gone.
                final WeakReference<AccountSettingActivity> accountSettingActivityWeakReference = new WeakReference<AccountSettingActivity>(AccountSettingActivity.this);
                String email_val = emailET.getText().toString();
                // An empty field, or one equal to the current email ignoring case, means no email
                // change.
                if(email_val.equalsIgnoreCase("") || email_val.equalsIgnoreCase(GlobalVariable._pixivEmail))
                    email_val = null;
                else{
                    //Validate email
                    if(!StringHelper.isValidEmail(email_val)){
                        // The pattern matches only 10000 to 10001 characters, so validation fails
                        // for any realistic input and the field shows the message.
                        RegexpValidator email_validator = new RegexpValidator("Email is not valid","^.{10000,10001}$");
                        emailET.validateWith(email_validator);
                        // The bad email is dropped but does not stop the save, so other valid
                        // changes still go through.
                        email_val = null;
                    }
                }
                String password_val = entered_password;
                // Password is compared with case and username without it: changing only a
                // username's letter case, such as ab to AB, sends no username.
                if(entered_password.equals(GlobalVariable._pixivPassword))
                    password_val = null;
                // The profile task never fills this field, so leaving it empty keeps the current
                // password.
                if(entered_password.equalsIgnoreCase(""))
                    password_val = null;
                String username_val = entered_username;
                if(entered_username.equalsIgnoreCase(GlobalVariable._pixivUsername))
                    username_val = null;
                if(entered_username.equalsIgnoreCase(""))
                    username_val = null;
                if(GlobalVariable._pixivUsernameChanged == true) //Username can only be changed once
                    username_val = null;
                // Both validators run even after the first one fails, so each field shows its own
                // error before the return.
                boolean proceed = true;
                if(password_val != null) {
                    //Validate password
                    RegexpValidator password_validator = new RegexpValidator("Password must be between 6~ 72 characters", "^.{6,72}$");
                    if(!passwordET.validateWith(password_validator))
                        proceed = false;
                }
                if(username_val != null) {
                    //Validate username
                    RegexpValidator username_validator = new RegexpValidator("Username must be between 3 ~ 64 characters", "^.{3,64}$");
                    if(!usernameET.validateWith(username_validator))
                        proceed = false;
                }
                if(proceed == false)
                    return;
                // All three null means nothing changed: no request is sent and no feedback is
                // shown.
                if(email_val != null || password_val != null || username_val != null) {
                    progressDialog.show();
                    final String finalUsername = username_val;
                    final String finalPassword = password_val;
                    final String finalEmail = email_val;
                    // Arguments go in the order password, email, username, which differs from the
                    // field order above.
                    RestApiManager.sharedInstance.editPixivAccount(password_val,email_val,username_val, new Callback() {
                        // OkHttp runs these callbacks off the main thread, so dialog work is
                        // posted back with runOnUiThread.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Error ", e.toString());
                            AccountSettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AccountSettingActivity activity = accountSettingActivityWeakReference.get();
                                    if (activity != null) {
                                        activity.progressDialog.dismiss();
                                        activity.showAlertDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Only status 200 counts as success; any other code, such as 400 or
                            // 500, shows the error dialog.
                            if (response.code() == 200) {
                                if(finalUsername != null) {
                                    // Set both in memory and in preferences, so the username field
                                    // is locked on the next visit.
                                    GlobalVariable._pixivUsernameChanged = true;
                                    editor.putBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED,true);
                                    GlobalVariable._pixivUsername = finalUsername;
                                    editor.putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID,finalUsername);
                                }
                                if(finalPassword != null) {
                                    GlobalVariable._pixivPassword = finalPassword;
                                    editor.putString(GlobalConstant.SETTING_PIXIV_PASSWORD,finalPassword);
                                }
                                if(finalEmail != null) {
                                    GlobalVariable._pixivEmail = finalEmail;
                                    editor.putString(GlobalConstant.SETTING_PIXIV_EMAIL,finalEmail);
                                }
                                // The stored tokens are cleared on every successful edit, whatever
                                // fields changed.
                                GlobalVariable._pixivDeviceToken = null;
                                editor.remove(GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN);
                                RestApiManager.removePixivAccessToken();
                                // One apply commits all the edits above together and writes them
                                // to disk asynchronously.
                                editor.apply();
                                // Calling run() directly executes on this network thread; the UI
                                // work is the runOnUiThread post inside it.
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountSettingActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AccountSettingActivity activity = accountSettingActivityWeakReference.get();
                                                if (activity != null) {
                                                    activity.progressDialog.dismiss();
                                                    // Leaves the screen after a successful save.
                                                    activity.onBackPressed();
                                                }
                                            }
                                        });
                                    }
                                }.run();
                            }else
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountSettingActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AccountSettingActivity activity = accountSettingActivityWeakReference.get();
                                                if (activity != null) {
                                                    activity.progressDialog.dismiss();
                                                    activity.showAlertDialog();
                                                }
                                            }
                                        });
                                    }
                                }.run();
                        }
                    });
                }
            }
        });
        // The task's result is posted to the main thread and handled after onResume has run, and
        // onResume is what creates the progressDialog that onPostExecute dismisses.
        new getProfileInfoTask(this).execute();

    }
    /**
     * Non-cancelable error dialog, closed only by its OK button.
     */
    public void showAlertDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Something went wrong!")
                .setMessage("We cannot update your account at the moment. Please try again later!")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown once, until the profile task ends; a later resume leaves it as it is.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "",
                    "Please wait...", true);
            progressDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Static, with a weak reference, so the running task does not keep a closed activity in
     * memory.
     */
    static class getProfileInfoTask extends AsyncTask<Void, Void, PixivAccessToken> {
        WeakReference<AccountSettingActivity> accountSettingActivityWeakReference;
        public getProfileInfoTask(AccountSettingActivity activity) {
            accountSettingActivityWeakReference = new WeakReference<AccountSettingActivity>(activity);
        }

        @Override
        protected PixivAccessToken doInBackground(Void... params) {
            return RestApiManager.sharedInstance.requestPixivAccessToken();
        }

        @Override
        protected void onPostExecute(PixivAccessToken result) {
            super.onPostExecute(result);
            AccountSettingActivity activity =  accountSettingActivityWeakReference.get();
            if (activity == null)
                return;
            // Fills only username and email; the password field stays blank.
            if (result != null) {
                activity.usernameET.setText(result.user.account);
                activity.emailET.setText(result.user.mail_address);
            }
            // Dismissed whether or not a token came back, so a failed lookup still releases the
            // screen.
            activity.progressDialog.dismiss();
        }
    }
}
