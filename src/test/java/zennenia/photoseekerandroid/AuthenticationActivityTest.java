/*
 * Drives AuthenticationActivity, the launcher, through AppHost, and reads the app's shared
 * preferences to see what a sign-in or sign-up saved. The tests cover the launch state with and
 * without saved credentials, an empty username refused before any request, and a wrong password
 * that shows an error and saves nothing. They also cover a correct sign-in that saves the account
 * and opens a feed with four named tabs, and a sign-up with only a nickname.
 */
package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import global.GlobalConstant;
import start.AppHost;

/** Jobs 1-3: the launcher's sign-in screen, signing in, signing up. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Screens.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0);
    }

    private AuthenticationActivity launch() throws Exception {
        return (AuthenticationActivity) AppHost.launch();
    }

    /**
     * Runs the looper until the activity has started a FeedActivity and returns that intent;
     * nextIntent drops other started intents while it looks, and waitUntil fails the test after 30
     * seconds.
     */
    private Intent waitForFeed(AuthenticationActivity activity) {
        Intent[] feed = new Intent[1];
        AppHost.waitUntil(() -> (feed[0] = AppHost.nextIntent(activity, FeedActivity.class)) != null);
        return feed[0];
    }

    @Test
    public void launchShowsSignInAndSavedCredentialsOpenTheFeed() throws Exception {
        AuthenticationActivity activity = launch();
        assertEquals(View.VISIBLE, activity.mainView.getVisibility());
        assertEquals(View.INVISIBLE, activity.signUpView.getVisibility());
        assertNull(AppHost.nextIntent(activity, FeedActivity.class));

        // With credentials saved before the second launch, the launcher starts the feed within
        // launch itself, with no wait.
        prefs.edit().putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, "standin_user")
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, "standin-pass").commit();
        AuthenticationActivity signedIn = launch();
        assertNotNull(AppHost.nextIntent(signedIn, FeedActivity.class));
        // Gone from the back stack, so back from the feed leaves the app instead of reopening the feed.
        assertTrue(signedIn.isFinishing());
    }

    @Test
    public void emptyFieldIsNotSent() throws Exception {
        AuthenticationActivity activity = launch();
        activity.findViewById(R.id.signInButton).performClick();
        // The error is set by the click itself, before any background work.
        assertEquals("Should not be empty", activity.userNameET.getError());
        // One pass lets anything queued run, so the next check shows that no feed follows.
        AppHost.waitUntil(() -> true);
        assertNull(AppHost.nextIntent(activity, FeedActivity.class));
    }

    @Test
    public void wrongPasswordSaysSignInFailed() throws Exception {
        AuthenticationActivity activity = launch();
        activity.userNameET.setText("standin_user");
        activity.passwordET.setText("wrong-pass");
        activity.findViewById(R.id.signInButton).performClick();
        // The failure text appears on screen once the refused request returns.
        AppHost.waitUntil(() -> AppHost.texts(activity.getWindow().getDecorView()).contains("Sign in failed! Please try again."));
        assertNull(AppHost.nextIntent(activity, FeedActivity.class));
        assertFalse(prefs.contains(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID));
    }

    @Test
    public void signInReachesTheFeedWithFourTabs() throws Exception {
        AuthenticationActivity activity = launch();
        activity.userNameET.setText("standin_user");
        activity.passwordET.setText("standin-pass");
        activity.findViewById(R.id.signInButton).performClick();
        Intent intent = waitForFeed(activity);
        assertTrue(activity.isFinishing());
        assertEquals("standin_user", prefs.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null));
        // The email was never typed; it comes from the account data the server returns.
        assertEquals("standin_user@example.com", prefs.getString(GlobalConstant.SETTING_PIXIV_EMAIL, null));

        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, intent).setup().get();
        TabLayout tabs = feed.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Ranking", "New", "Explore", "Profile"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }

    @Test
    public void signUpWithANicknameReachesTheFeed() throws Exception {
        AuthenticationActivity activity = launch();
        // Tapping the sign-up area shows the sign-up view that launch left invisible.
        activity.findViewById(R.id.signUpLayout).performClick();
        assertEquals(View.VISIBLE, activity.signUpView.getVisibility());
        activity.nicknameET.setText("Neko");
        activity.findViewById(R.id.signUpNicknameButton).performClick();
        waitForFeed(activity);
        assertNotNull(prefs.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null));
        assertNotNull(prefs.getString(GlobalConstant.SETTING_PIXIV_PASSWORD, null));
        // A new account's ID counts as not yet changed; the default of true makes the check fail
        // if the key is missing.
        assertFalse(prefs.getBoolean(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED, true));
    }
}
