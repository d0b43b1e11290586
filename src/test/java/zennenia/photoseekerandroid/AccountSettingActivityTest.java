package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.RestApiManager;
import global.GlobalConstant;
import pojo.Pixiv;
import start.AppHost;

/** Job 4: account settings show the signed-in user and save the changes. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingActivityTest {

    @Test
    public void fieldsAreFilledAndChangesAreSaved() throws Exception {
        AppHost.setUp();
        AppHost.holdBackgroundTasks();
        // A provisional account (as from signing up) may still change its Pixiv ID once.
        Pixiv.PixivProvisionalAccount account = RestApiManager.sharedInstance.createNewPixivProvisionalAccount("Settings");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0);
        prefs.edit().putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, account.body.user_account)
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, account.body.password)
                .putBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, false).commit();
        FeedActivity feed = Screens.launchFeed();
        feed.findViewById(R.id.settingTextView).performClick();

        AccountSettingActivity settings = AppHost.next(feed, AccountSettingActivity.class);
        AppHost.waitUntil(() -> !settings.progressDialog.isShowing());
        assertEquals(account.body.user_account, settings.usernameET.getText().toString());
        assertTrue(settings.usernameET.isEnabled());

        String newAccount = "renamed_" + System.nanoTime() % 100000;
        settings.usernameET.setText(newAccount);
        settings.emailET.setText("renamed@example.com");
        settings.passwordET.setText("new-secret");
        settings.findViewById(R.id.saveButton).performClick();
        AppHost.waitUntil(settings::isFinishing);

        assertEquals(newAccount, prefs.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null));
        assertEquals("renamed@example.com", prefs.getString(GlobalConstant.SETTING_PIXIV_EMAIL, null));
        assertEquals("new-secret", prefs.getString(GlobalConstant.SETTING_PIXIV_PASSWORD, null));
        assertTrue(prefs.getBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, false));
        assertNotNull(RestApiManager.sharedInstance.requestNewPixivAccessToken(newAccount, "new-secret", true));
    }
}
