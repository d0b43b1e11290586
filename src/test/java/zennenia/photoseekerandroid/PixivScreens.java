package zennenia.photoseekerandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import global.GlobalConstant;
import start.AppHost;

/**
 * What the Pixiv screen tests share: signing in the way the app does with saved credentials,
 * running the main looper (with frames) until a condition holds, and driving a list's load more.
 */
final class PixivScreens {
    static final String USER = "standin_user", PASSWORD = "standin-pass";
    static final String OTHER_USER = "other_user", OTHER_PASSWORD = "other-pass";

    private PixivScreens() {
    }

    /** Saves the credentials, starts the launcher and returns the feed it opens. */
    static FeedActivity signIn(String user, String password) throws Exception {
        AppHost.setUp();
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0).edit()
                .putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, user)
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, password).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return AppHost.next(Robolectric.buildActivity(launcher, launch).setup().get(), FeedActivity.class);
    }

    /** Runs the main looper, frames included, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int count(SuperRecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Scrolls the list to its end, which asks for more, and waits until it grew. */
    static void loadMore(SuperRecyclerView list) {
        int before = count(list);
        list.getRecyclerView().scrollToPosition(before - 1);
        waitUntil(() -> count(list) > before);
    }

    /** Starts the next activity of the class the given one started. */
    static <T extends Activity> T next(Activity from, Class<T> activityClass) {
        return AppHost.next(from, activityClass);
    }

    static Intent nextIntent(Activity from, Class<? extends Activity> activityClass) {
        return AppHost.nextIntent(from, activityClass);
    }
}
