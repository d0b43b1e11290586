/*
 * Robolectric tests that drive FeedActivity the way a user does, through the Screens and AppHost
 * helpers. Before each test, setUp calls Screens.start and stores an account id and password under
 * the app's preference file, and the feed is launched with those values in place. Each test clicks
 * views and polls with AppHost.waitUntil until a dialog, a finishing state or a started intent
 * appears. It then checks the preferences held in prefs, the dialog's state or the next intent the
 * feed started.
 */
package zennenia.photoseekerandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import global.GlobalConstant;
import start.AppHost;

/** Jobs 5, 26-28 on the feed: logout, intro and About, the network error dialog, the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {
    /**
     * The app's preference file, kept so tests can check which keys logout removed and whether the
     * intro flag was written.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Screens.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0);
        // commit writes synchronously, so both keys are stored before any feed launch in the test
        // reads them.
        prefs.edit().putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, "standin_user")
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, "standin-pass").commit();
    }

    /**
     * Safe to poll from waitUntil: when no dialog is showing it returns false instead of
     * dereferencing null.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = AppHost.showingDialog();
        return dialog != null && AppHost.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void logoutFromProfileReturnsToSignIn() throws Exception {
        FeedActivity feed = Screens.launchFeed();
        ((TabLayout) feed.findViewById(R.id.tabs)).getTabAt(GlobalConstant.PROFILE_INDEX - 1).select();
        feed.findViewById(R.id.logoutTextView).performClick();
        // The confirm dialog must be up before its positive button is fetched, otherwise
        // showingDialog could return null.
        AppHost.waitUntil(() -> dialogShows("Are you sure you want to log out?"));
        ((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertions run only once the feed is finishing, so they see the state left after the
        // confirm handler ran.
        AppHost.waitUntil(feed::isFinishing);

        assertFalse(prefs.contains(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID));
        assertFalse(prefs.contains(GlobalConstant.SETTING_PIXIV_PASSWORD));
        assertNotNull(AppHost.nextIntent(feed, AuthenticationActivity.class));
    }

    @Test
    public void introShowsOnceAndAboutOpens() throws Exception {
        FeedActivity feed = Screens.launchFeed();
        // On the first launch the feed must start IntroActivity, and the INFO_KEY check below
        // shows the flag is already stored by then.
        AppHost.waitUntil(() -> AppHost.nextIntent(feed, IntroActivity.class) != null);
        // The intro intent is only recorded, so the intro screen is built separately to press its
        // start button.
        IntroActivity intro = org.robolectric.Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(prefs.getBoolean(GlobalConstant.INFO_KEY, false));
        intro.findViewById(R.id.startButton).performClick();
        assertTrue(intro.isFinishing());

        FeedActivity again = Screens.launchFeed();
        SuperRecyclerView ranking = again.findViewById(R.id.rankingRV);
        // Waiting for the ranking adapter lets the second launch get as far as its first content,
        // so the missing intro intent is meaningful.
        AppHost.waitUntil(() -> ranking.getAdapter() != null);
        assertNull(AppHost.nextIntent(again, IntroActivity.class));

        again.findViewById(R.id.about_button).performClick();
        AboutActivity about = AppHost.next(again, AboutActivity.class);
        about.findViewById(R.id.backImage).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void withoutNetworkTheErrorDialogRetries() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the connection can be restored later in the test.
        android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With a null active network the manager reports no connection, which makes the feed show
        // its error dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FeedActivity feed = Screens.launchFeed();
        AppHost.waitUntil(() -> dialogShows("Network Error!"));
        AlertDialog dialog = (AlertDialog) AppHost.showingDialog();

        // While still offline, the retry button leaves both the dialog and the feed open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertFalse(feed.isFinishing());

        // Once the connection is back, retry finishes this feed and starts a new FeedActivity.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(feed.isFinishing());
        assertNotNull(AppHost.nextIntent(feed, FeedActivity.class));
    }

    @Test
    public void rateDialogShowsFromTheFifthLaunch() throws Exception {
        // Installed three days ago (the remind interval is two days) and launched three times.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_rate", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)
                .putInt("launch_times", 3).commit();
        // The stored count is 3, so this launch is the fourth and shows no dialog; the next launch
        // is the fifth and must show it.
        Screens.launchFeed();
        assertFalse(dialogShows("Rate Anime Illust"));
        Screens.launchFeed();
        assertTrue(dialogShows("Rate Anime Illust"));
    }
}
