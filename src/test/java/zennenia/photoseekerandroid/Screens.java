package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.View;

import com.facebook.FacebookActivity;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.RestApiManager;
import global.GlobalConstant;
import start.AppHost;
import zennenia.animeillustfree.R;

/**
 * What the screen tests share: signing in the way the app does with saved credentials, and
 * running the app's background tasks and main looper (frames included) until a condition holds.
 * Background tasks run only inside waitUntil, so a screen is laid out before their results arrive,
 * as on a device.
 */
final class Screens {
    static final String USER = "standin_user", PASSWORD = "standin-pass";
    static final String OTHER_USER = "other_user", OTHER_PASSWORD = "other-pass";

    private Screens() {
    }

    /** The stand-in server, and the app's background tasks held until waitUntil. */
    static void start() throws Exception {
        AppHost.setUp();
        AppHost.holdBackgroundTasks();
    }

    /** The stand-in server and a signed-in session, with no screen open yet. */
    static void session(String user, String password) throws Exception {
        start();
        assertNotNull(RestApiManager.sharedInstance.requestNewPixivAccessToken(user, password, true));
    }

    /** Saves the credentials and returns the feed the launcher opens with them. */
    static FeedActivity signIn(String user, String password) throws Exception {
        start();
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0).edit()
                .putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, user)
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, password).commit();
        return launchFeed();
    }

    /** Launches the app with credentials already saved, which opens the feed; returns it once the pager has made the views of all four tabs. */
    static FeedActivity launchFeed() throws Exception {
        FeedActivity feed = next(AppHost.launch(), FeedActivity.class);
        waitUntil(() -> feed.profileName != null);
        return feed;
    }

    static void waitUntil(BooleanSupplier condition) {
        AppHost.waitUntil(condition);
    }

    static int count(SuperRecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Scrolls the list to its end, which asks for more, and waits until it grew. */
    static void loadMore(SuperRecyclerView list) {
        waitUntil(() -> list.getRecyclerView().getChildCount() > 0);
        int before = count(list);
        list.getRecyclerView().scrollToPosition(before - 1);
        waitUntil(() -> count(list) > before);
    }

    /** Scrolls to the end again and again, each time asking for more, until done holds. */
    static void loadAll(SuperRecyclerView list, BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            int before = count(list);
            list.getRecyclerView().scrollToPosition(before - 1);
            waitUntil(() -> count(list) > before || done.getAsBoolean());
        }
    }

    /** Scrolls to the end once more and lets the app answer; for lists that should not grow. */
    static void scrollToEndAndSettle(SuperRecyclerView list) {
        list.getRecyclerView().scrollToPosition(count(list) - 1);
        settle();
    }

    /** Scrolls to the end with no connection, so the page asked for fails, and lets the app answer. */
    static void scrollToEndOffline(SuperRecyclerView list) throws Exception {
        AppHost.serverDown();
        try {
            scrollToEndAndSettle(list);
        } finally {
            AppHost.serverUp();
        }
    }

    /** Lets the app run a while (background tasks and main looper) without waiting for anything. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Lets the app answer, then runs it for longer than the pause before a failed request is sent again, and lets that answer. */
    static void pastRetryDelay() {
        waitUntil(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalConstant.REQUEST_API_RETRY_DELAY + 500));
        waitUntil(() -> true);
    }

    /** Scrolls back to the top and then to the end, which asks for more again, and waits until the list grew. */
    static void loadMoreAgain(SuperRecyclerView list) {
        list.getRecyclerView().scrollToPosition(0);
        loadMore(list);
    }

    /** The view of the item at the position, scrolled into sight. */
    static View cell(SuperRecyclerView list, int position) {
        RecyclerView recycler = list.getRecyclerView();
        recycler.scrollToPosition(position);
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Pull-to-refresh: what the refresh layout does once a pull ends (its spinner animation ends
     * only when drawn, which the host does not do): it calls the app's refresh listener.
     */
    static void refresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Creates and shows the next activity of the class the given one started. */
    static <T extends Activity> T next(Activity from, Class<T> activityClass) {
        return AppHost.next(from, activityClass);
    }

    static Intent nextIntent(Activity from, Class<? extends Activity> activityClass) {
        return AppHost.nextIntent(from, activityClass);
    }

    /**
     * Jobs 15 and 22 on a shown zoom screen: the picture at the size the screen set for it, save
     * the original (the saved file is returned), crop it to the wallpaper, share it with other apps
     * and on Facebook (whose SDK, with no Facebook app here, answers through its own activity).
     */
    static File saveCropAndShare(Activity zoom) {
        View picture = zoom.findViewById(zoom.findViewById(R.id.horizontalSV).getVisibility() == View.VISIBLE ? R.id.content_image_horizontal : R.id.content_image_vertical);
        assertEquals(picture.getLayoutParams().width, picture.getMeasuredWidth());
        assertEquals(picture.getLayoutParams().height, picture.getMeasuredHeight());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        zoom.findViewById(R.id.fab_saveOriginalImage).performClick();
        waitUntil(() -> pictures.list() != null && pictures.list().length == 1);

        zoom.findViewById(R.id.fab_crop).performClick();
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.cropView).getVisibility());
        zoom.findViewById(R.id.confirmView).performClick();
        WallpaperManager wallpapers = WallpaperManager.getInstance(zoom);
        waitUntil(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        DisplayMetrics screen = zoom.getResources().getDisplayMetrics();
        assertEquals((float) screen.widthPixels / screen.heightPixels, (float) wallpaper.getWidth() / wallpaper.getHeight(), 0.01);

        zoom.onBackPressed();
        assertEquals(View.INVISIBLE, zoom.findViewById(R.id.cropView).getVisibility());
        // The host's media store takes the shared copy (Robolectric has none).
        shadowOf(zoom.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(zoom.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        zoom.findViewById(R.id.fab_other_social_sharing).performClick();
        Intent share = shadowOf(zoom).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        zoom.findViewById(R.id.fab_share_story_fb).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(zoom).getNextStartedActivity().getComponent().getClassName());
        return new File(pictures, pictures.list()[0]);
    }
}
