/*
 * Signs a user into Pixiv, either with a username and password or by registering a provisional
 * account from a nickname, and skips the form when credentials were saved earlier. onCreate builds
 * a blurred background and wires the buttons and the keyboard Done action to two AsyncTasks. Each
 * task calls RestApiManager in the background, then on success writes the account id, password and
 * device token into SharedPreferences and GlobalVariable before redirectToFeedActivity finishes
 * this activity. onResume reads those same preference keys back, so after one success a later
 * launch goes straight to FeedActivity. inSignUpProcess records which of the two overlapping views
 * is showing, so Back can return from sign-up to the sign-in form.
 */
package zennenia.photoseekerandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.RestApiManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import global.GlobalConstant;
import global.GlobalVariable;

import helper.BlurBuilder;
import helper.StringHelper;

import java.lang.ref.WeakReference;

import pojo.Pixiv;
import pojo.PixivAccessToken;

public class AuthenticationActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
    MaterialEditText userNameET;
    MaterialEditText nicknameET;
    MaterialEditText passwordET;
    ImageView authenIV;
    /**
     * True while the nickname sign-up view is shown in place of the main sign-in view; the sign-up
     * link sets it and onBackPressed clears it.
     */
    boolean inSignUpProcess = false;

    View signUpView;
    View mainView;

    /**
     * One editor is kept for the activity's life; both tasks stage values on it and commit them
     * with apply().
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context, not the activity, goes into the static field, so the global
        // does not hold this activity after it finishes.
        GlobalVariable.mainContext = getApplicationContext();
        GlobalVariable.requestInterstitialAd();

        setTheme(R.style.AppTheme_AppBarOverlay);
        setContentView(R.layout.activity_authentication);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mainView = findViewById(R.id.mainView);
        signUpView = findViewById(R.id.signUpView);

        settings = getSharedPreferences(GlobalConstant.PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.authen_bg);

        // The ImageView shows the blurred copy made with radius 25, not the original resource.
        Bitmap blurredBitmap = BlurBuilder.blurWithCustomRadius( getBaseContext(), originalBitmap, 25f);

        BitmapDrawable blurredDrawable = new BitmapDrawable( getResources(), blurredBitmap);

        authenIV = findViewById(R.id.iv_authen_bg);

        authenIV.setImageDrawable(blurredDrawable);

        findViewById(R.id.signUpLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fades from fully transparent to opaque over 500 ms; the main view becomes
                // INVISIBLE rather than GONE, so it keeps its place in the layout.
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(500);

                mainView.setVisibility(View.INVISIBLE);
                signUpView.setVisibility(View.VISIBLE);
                signUpView.setAnimation(fadeInAnimation);
                inSignUpProcess = true;
            }
        });

        nicknameET = findViewById(R.id.nicknameEditText);
        findViewById(R.id.signUpNicknameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern accepts 1 to 15 characters other than line terminators, so an empty
                // nickname or one of 16 characters fails. The message then shows on the field and
                // no task starts.
                if(nicknameET.validateWith(new RegexpValidator("Maximum 15 characters", "^.{1,15}$"))){
                    new registerProvisionalAccount(nicknameET.getText().toString(),AuthenticationActivity.this).execute();
                }
            }
        });

        userNameET = findViewById(R.id.usernameEditText);
        passwordET = findViewById(R.id.passwordEditText);

        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // && short-circuits: when the username fails, the password is not validated, so
                // only the username error appears. Both fields allow 1 to 1000 characters.
                if(userNameET.validateWith(new RegexpValidator("Should not be empty", "^.{1,1000}$")) &&
                        passwordET.validateWith(new RegexpValidator("Should not be empty", "^.{1,1000}$"))){
                    String username = userNameET.getText().toString();
                    String password = passwordET.getText().toString();
                    new authenticateTask(username, password,AuthenticationActivity.this).execute();
                }
            }
        });

        // All three fields send keyboard actions to onEditorAction, which tells them apart by
        // their view tag.
        nicknameET.setOnEditorActionListener(this);
        passwordET.setOnEditorActionListener(this);
        userNameET.setOnEditorActionListener(this);

        final View activityRootView = findViewById(R.id.authenActivityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // Root height minus the visible frame height is the part hidden by the
                        // soft keyboard or system bars; for example, a 1920 px root with a 1100 px
                        // visible frame gives 820.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                            // A subject of 0 removes the CENTER_IN_PARENT rule, so the form is no
                            // longer centered while the keyboard is up.
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                            mainView.setLayoutParams(params);
                        }
                        else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
                            // Restores centering once the keyboard is gone. This listener runs on
                            // every layout pass, so the rule switches back and forth as the
                            // keyboard opens and closes.
                            params.addRule(RelativeLayout.CENTER_IN_PARENT);
                            mainView.setLayoutParams(params);
                        }
                    }
                });
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            MaterialEditText editText = (MaterialEditText) view;
            if(editText.getTag() != null) {
                String tag = editText.getTag().toString();

                // 1 = sign in
                // 2 = sign up
                if(tag.equalsIgnoreCase("1")) {
                    if(userNameET.validateWith(new RegexpValidator("Should not be empty", "^.{1,1000}$")) &&
                            passwordET.validateWith(new RegexpValidator("Should not be empty", "^.{1,1000}$"))){
                        String username = userNameET.getText().toString();
                        String password = passwordET.getText().toString();
                        new authenticateTask(username, password,this).execute();
                    }
                }
                else if(tag.equalsIgnoreCase("2")) {
                    // Validates the field that raised the action with the same 1 to 15 character
                    // rule as the sign-up button.
                    if(editText.validateWith(new RegexpValidator("Maximum 15 characters", "^.{1,15}$"))) {
                        new registerProvisionalAccount(nicknameET.getText().toString(),this).execute();
                    }
                }
            }
        }
        else if(actionId == EditorInfo.IME_ACTION_NEXT){
            passwordET.requestFocus();
        }
        return true;
    }

    /**
     * Runs on every return to the foreground, not only on first launch. When both the account id
     * and the password are saved, it copies them into GlobalVariable and leaves for the feed at
     * once. The username-changed flag defaults to true when missing, and a missing device token
     * leaves the global value as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String accountId = settings.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null);
        String password = settings.getString(GlobalConstant.SETTING_PIXIV_PASSWORD, null);

        if(accountId != null && password != null){
            GlobalVariable._pixivUsername = accountId;
            GlobalVariable._pixivPassword = password;
            GlobalVariable._pixivUsernameChanged = settings.getBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, true);

            String deviceToken = settings.getString(GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN, null);
            if(deviceToken != null){
                GlobalVariable._pixivDeviceToken = deviceToken;
            }
            redirectToFeedActivity();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sign-up view with the same 500 ms fade; only a Back pressed while
        // the main view shows leaves the activity.
        if(inSignUpProcess){
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(500);

            mainView.setVisibility(View.VISIBLE);
            signUpView.setVisibility(View.INVISIBLE);
            mainView.setAnimation(fadeInAnimation);
            inSignUpProcess = false;
        }
        else
            super.onBackPressed();
    }

    /**
     * finish() removes this screen from the back stack, so Back from the feed does not return to
     * the login form.
     */
    void redirectToFeedActivity(){
        Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Holds only a weak reference to the activity, so a pending network call doesn't keep a
     * destroyed activity alive; onPostExecute returns quietly if it has been collected.
     */
    static class authenticateTask extends AsyncTask<Void,Void,PixivAccessToken>{

        String username;
        String password;

        WeakReference<AuthenticationActivity> authenticationActivityWeakReference;

        public authenticateTask(String username, String password, AuthenticationActivity currentContext){
            this.username = username;
            this.password = password;
            authenticationActivityWeakReference = new WeakReference<AuthenticationActivity>(currentContext);
        }

        @Override
        protected PixivAccessToken doInBackground(Void... params) {
            // A null return is the failure signal that onPostExecute checks.
            return RestApiManager.sharedInstance.requestNewPixivAccessToken(username, password,true);
        }

        @Override
        protected void onPostExecute(PixivAccessToken pixivAccessToken) {
            super.onPostExecute(pixivAccessToken);

            AuthenticationActivity activity = authenticationActivityWeakReference.get();
            if( activity == null) return;

            if(pixivAccessToken != null){
                // The stored account id comes from the server response, while the global username
                // below is the text the user typed; the password is saved as entered.
                activity.editor.putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, pixivAccessToken.user.account);

                activity.editor.putString(GlobalConstant.SETTING_PIXIV_PASSWORD, password);

                activity.editor.putString(GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN, pixivAccessToken.device_token);

                // The email is saved only when it is present and passes StringHelper.isValidEmail;
                // otherwise any email stored earlier is left in place.
                if(pixivAccessToken.user.mail_address!=null && StringHelper.isValidEmail(pixivAccessToken.user.mail_address)){
                    activity.editor.putString(GlobalConstant.SETTING_PIXIV_EMAIL, pixivAccessToken.user.mail_address);
                    GlobalVariable._pixivEmail = pixivAccessToken.user.mail_address;
                }
                // True here marks a full sign-in, while the provisional registration below stores
                // false.
                activity.editor.putBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, true);
                activity.editor.apply();

                GlobalVariable._pixivUsername = username;
                GlobalVariable._pixivPassword = password;
                GlobalVariable._pixivDeviceToken = pixivAccessToken.device_token;
                GlobalVariable._pixivUsernameChanged = true;

                activity.redirectToFeedActivity();
            }
            else{
                // Hides the keyboard before showing the failure message.
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Anchored on signUpView even on the sign-in path; Snackbar.make finds a suitable
                // parent from whatever view it is given.
                Snackbar.make(activity.signUpView,"Sign in failed! Please try again.",Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the same weak-reference pattern as authenticateTask, but the server generates the
     * account id and password for the nickname, and the username-changed flag is stored as false.
     */
    static class registerProvisionalAccount extends AsyncTask<Void,Void,Pixiv.PixivProvisionalAccount> {

        String nickname;

        WeakReference<AuthenticationActivity> authenticationActivityWeakReference;

        public registerProvisionalAccount(String nickname, AuthenticationActivity currentContext){
            this.nickname = nickname;
            authenticationActivityWeakReference = new WeakReference<AuthenticationActivity>(currentContext);
        }

        @Override
        protected Pixiv.PixivProvisionalAccount doInBackground(Void... params) {
            return RestApiManager.sharedInstance.createNewPixivProvisionalAccount(nickname);
        }

        @Override
        protected void onPostExecute(Pixiv.PixivProvisionalAccount pixivProvisionalAccount) {
            super.onPostExecute(pixivProvisionalAccount);

            AuthenticationActivity activity = authenticationActivityWeakReference.get();
            if( activity == null) return;

            if(pixivProvisionalAccount != null){
                // Every stored credential comes from the response body; of the user's input, only
                // the nickname was sent.
                activity.editor.putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, pixivProvisionalAccount.body.user_account);

                activity.editor.putString(GlobalConstant.SETTING_PIXIV_PASSWORD, pixivProvisionalAccount.body.password);

                activity.editor.putString(GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN, pixivProvisionalAccount.body.device_token);

                activity.editor.putBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, false);
                activity.editor.apply();

                GlobalVariable._pixivUsername = pixivProvisionalAccount.body.user_account;
                GlobalVariable._pixivPassword = pixivProvisionalAccount.body.password;
                GlobalVariable._pixivDeviceToken = pixivProvisionalAccount.body.device_token;
                GlobalVariable._pixivUsernameChanged = false;

                activity.redirectToFeedActivity();
            }
            else{
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                Snackbar.make(activity.signUpView,"Sign up failed! Please try again.",Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
