/*
 * Exercises the account settings screen opened from the feed's settings view, for a provisional
 * account created through RestApiManager and saved in shared preferences before the feed launches.
 * The tests check that the username field is filled and editable, and that saving writes the
 * account ID, email, password and username-changed flag to preferences, with the server accepting
 * the new credentials. They also check that saving only the email leaves the ID editable on the
 * next visit, and that with the server down no progress dialog is left showing across a pause and
 * resume or after a failed save.
 */
package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.RestApiManager;
import global.GlobalConstant;
import pojo.Pixiv;
import start.AppHost;

/** Job 4: account settings show the signed-in user and save the changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {
    /**
     * Set afresh in setUp for each test: the app's preferences, the provisional account and the
     * feed launched with it.
     */
    SharedPreferences prefs;
    Pixiv.PixivProvisionalAccount account;
    FeedActivity feed;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.holdBackgroundTasks();
        // A provisional account (as from signing up) may still change its Pixiv ID once.
        account = RestApiManager.sharedInstance.createNewPixivProvisionalAccount("Settings");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0);
        // commit writes synchronously, so the values are in place before the feed launches; the
        // username-changed flag set to false marks the ID as still changeable.
        prefs.edit().putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, account.body.user_account)
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, account.body.password)
                .putBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, false).commit();
        feed = Screens.launchFeed();
    }

    /** The settings screen opened from the Profile tab. */
    private ActivityController<AccountSettingActivity> openSettings() {
        // The click only records an intent; the settings activity is built from the next intent
        // the feed started for that class, so each call consumes one such intent.
        feed.findViewById(R.id.settingTextView).performClick();
        return Robolectric.buildActivity(AccountSettingActivity.class, AppHost.nextIntent(feed, AccountSettingActivity.class)).setup();
    }

    @Test
    public void fieldsAreFilledAndChangesAreSaved() throws Exception {
        AccountSettingActivity settings = openSettings().get();
        // The screen loads the account in the background behind its progress dialog, so the fields
        // are read only after that dialog closes.
        AppHost.waitUntil(() -> !settings.progressDialog.isShowing());
        assertEquals(account.body.user_account, settings.usernameET.getText().toString());
        assertTrue(settings.usernameET.isEnabled());

        // nanoTime modulo 100000 gives a name that mostly differs from run to run, for example
        // renamed_4821.
        String newAccount = "renamed_" + System.nanoTime() % 100000;
        settings.usernameET.setText(newAccount);
        settings.emailET.setText("renamed@example.com");
        settings.passwordET.setText("new-secret");
        settings.findViewById(R.id.saveButton).performClick();
        // The screen finishing is the sign that the save has completed.
        AppHost.waitUntil(settings::isFinishing);

        assertEquals(newAccount, prefs.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null));
        assertEquals("renamed@example.com", prefs.getString(GlobalConstant.SETTING_PIXIV_EMAIL, null));
        assertEquals("new-secret", prefs.getString(GlobalConstant.SETTING_PIXIV_PASSWORD, null));
        // Changing the Pixiv ID turns the flag to true.
        assertTrue(prefs.getBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, false));
        // The new ID and password must also get a token from the server, not only sit in
        // preferences.
        assertNotNull(RestApiManager.sharedInstance.requestNewPixivAccessToken(newAccount, "new-secret", true));
    }

    /** Saving only a new email leaves the Pixiv ID to be changed later. */
    @Test
    public void savingOnlyTheEmailKeepsTheIdChangeable() throws Exception {
        AccountSettingActivity settings = openSettings().get();
        AppHost.waitUntil(() -> !settings.progressDialog.isShowing());
        settings.emailET.setText("only-mail@example.com");
        settings.findViewById(R.id.saveButton).performClick();
        AppHost.waitUntil(settings::isFinishing);
        assertEquals("only-mail@example.com", prefs.getString(GlobalConstant.SETTING_PIXIV_EMAIL, null));

        // A second visit consumes the next settings intent the feed started; the ID field is still
        // enabled because only the email changed.
        AccountSettingActivity again = openSettings().get();
        AppHost.waitUntil(() -> !again.progressDialog.isShowing());
        assertTrue(again.usernameET.isEnabled());
    }

    /** With no connection: the screen opens without its fields, comes back from another app, and a save says it failed; no progress dialog stays up. */
    @Test
    public void noConnectionLeavesNoProgressDialogUp() throws Exception {
        // As when the token has expired: opening the screen asks the server for a new one.
        RestApiManager.removePixivAccessToken();
        // Everything after this runs with no server, and finally restarts it so later tests find
        // it listening.
        AppHost.serverDown();
        try {
            ActivityController<AccountSettingActivity> controller = openSettings();
            AccountSettingActivity settings = controller.get();
            AppHost.waitUntil(() -> !settings.progressDialog.isShowing());

            // Leaving for another app and coming back runs pause, stop, restart, start and resume;
            // none of these may bring the progress dialog back.
            controller.pause().stop().restart().start().resume();
            AppHost.waitUntil(() -> true);
            assertNull(AppHost.showingDialog());

            settings.emailET.setText("offline@example.com");
            settings.findViewById(R.id.saveButton).performClick();
            // Waits for the error dialog's text; by then the progress dialog must already be
            // dismissed.
            AppHost.waitUntil(() -> AppHost.showingDialog() != null && AppHost.texts(AppHost.showingDialog().getWindow().getDecorView()).contains("Something went wrong!"));
            assertFalse(settings.progressDialog.isShowing());
        } finally {
            AppHost.serverUp();
        }
    }
}
