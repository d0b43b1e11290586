package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static zennenia.photoseekerandroid.PixivScreens.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import java.util.Arrays;
import java.util.List;

import api.RestApiManager;
import global.GlobalConstant;
import global.GlobalVariable;
import global.Network;
import pojo.Post;
import start.AppHost;
import zennenia.animeillustfree.R;

/** Jobs 16-22: the image board screens, driven the way a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BooruScreensTest {

    @After
    public void resetNetwork() {
        GlobalVariable.CURRENT_NETWORK = Network.YANDERE;
    }

    /** The signed-in feed on its Explore tab, with the post grid loaded. */
    static FeedActivity explore() throws Exception {
        FeedActivity feed = devSignIn();
        feed.mViewPager.setCurrentItem(GlobalConstant.FEED_INDEX - 1);
        waitUntil(() -> count(feed.feedGridRV) > 0);
        return feed;
    }

    /** Job 16: the filtered grid of the current board, load more, jump to a page, refresh, switch board. */
    @Test
    public void exploreGrid() throws Exception {
        FeedActivity feed = explore();
        assertShown(feed.listPosts, "yande.re");
        int firstId = feed.listPosts.get(0).id;

        loadMore(feed.feedGridRV);
        int lowestId = feed.listPosts.get(feed.listPosts.size() - 1).id;

        jumpToPage(feed, "5");
        waitUntil(() -> feed.listPosts.get(0).id < lowestId);

        pull(feed.feedSwipeContainer);
        waitUntil(() -> feed.listPosts.get(0).id == firstId);

        feed.findViewById(R.id.network_button).performClick();
        feed.network_popup.getMenu().performIdentifierAction(R.id.konachan_network, 0);
        waitUntil(() -> feed.listPosts.get(0).preview_url.contains("konachan"));
        assertShown(feed.listPosts, "konachan");
    }

    /** Job 20: a tag's posts (the extras a tag chip gives), load more, and a post opens the pager on that board. */
    @Test
    public void tagPosts() throws Exception {
        AppHost.setUp();
        FeedTagActivity tagScreen = Robolectric.buildActivity(FeedTagActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedTagActivity.class)
                .putExtra("filter_tag", "landscape").putExtra("network", Network.KONACHAN)).setup().get();
        assertEquals("tag: landscape", ((TextView) tagScreen.findViewById(R.id.title_label)).getText().toString());
        waitUntil(() -> count(tagScreen.feedGridRV) > 0);
        loadMore(tagScreen.feedGridRV);
        assertShown(tagScreen.listPosts, "konachan");
        for (Post.MoebooruPost post : tagScreen.listPosts)
            assertTrue(Arrays.asList(post.tags.split(" ")).contains("landscape"));

        cell(tagScreen.feedGridRV, 0).findViewById(R.id.content_image).performClick();
        Intent pager = nextIntent(tagScreen, FeedPagerViewer.class);
        assertEquals(Network.KONACHAN, pager.getStringExtra("network"));
        assertEquals(tagScreen.listPosts.get(0).id, ((List<Post.MoebooruPost>) pager.getSerializableExtra("posts")).get(0).id);
    }

    /** Job 21: tag search suggests related tags of the typed text; a suggestion opens its posts. */
    @Test
    public void tagSearch() throws Exception {
        AppHost.setUp();
        SearchTagActivity search = Robolectric.buildActivity(SearchTagActivity.class).setup().get();
        waitUntil(() -> search.tagListview.getChildCount() > 1);
        ((EditText) search.findViewById(R.id.search_edittext)).setText("sky");
        waitUntil(() -> "sky".equals(((TextView) search.tagListview.getChildAt(0)).getText().toString()));
        assertTrue(search.listTags.size() > 1);

        search.tagListview.getChildAt(0).performClick();
        FeedTagActivity tagScreen = next(search, FeedTagActivity.class);
        waitUntil(() -> count(tagScreen.feedGridRV) > 0);
        assertShown(tagScreen.listPosts, "yande.re");
        for (Post.MoebooruPost post : tagScreen.listPosts)
            assertTrue(Arrays.asList(post.tags.split(" ")).contains("sky"));
    }

    /** Job 22: zoom a post, save the original, crop it to the wallpaper, share it with other apps. */
    @Test
    public void zoomPost() throws Exception {
        AppHost.setUp();
        Post.MoebooruPost post = RestApiManager.sharedInstance.getPost(Network.YANDERE, 1, 1, null).listPosts.get(0);
        ZoomFeedPhotoActivity zoom = Robolectric.buildActivity(ZoomFeedPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ZoomFeedPhotoActivity.class)
                .putExtra("post", post)).setup().get();
        waitUntil(() -> zoom.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        zoom.findViewById(R.id.fab_saveOriginalImage).performClick();
        waitUntil(() -> pictures.list() != null && pictures.list().length == 1);
        Bitmap saved = BitmapFactory.decodeFile(new File(pictures, pictures.list()[0]).getPath());
        assertEquals(post.width, saved.getWidth());

        zoom.findViewById(R.id.fab_crop).performClick();
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.cropView).getVisibility());
        zoom.findViewById(R.id.confirmView).performClick();
        WallpaperManager wallpapers = WallpaperManager.getInstance(zoom);
        waitUntil(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM);
        DisplayMetrics screen = zoom.getResources().getDisplayMetrics();
        assertEquals((float) screen.widthPixels / screen.heightPixels, (float) wallpaper.getWidth() / wallpaper.getHeight(), 0.01);

        zoom.onBackPressed();
        zoom.findViewById(R.id.fab_other_social_sharing).performClick();
        Intent chooser = shadowOf(zoom).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A page the filter empties is followed by the next one: with only questionable posts allowed, page 1 of five holds none. */
    @Test
    public void pageEmptiedByFilterIsRefilled() throws Exception {
        AppHost.setUp();
        int limit = GlobalConstant.LIMIT_POST_PER_REQUEST;
        GlobalConstant.LIMIT_POST_PER_REQUEST = 5;
        GlobalVariable.FILTER_RATING.remove("q");
        GlobalVariable.FILTER_RATING.add("s");
        try {
            FeedTagActivity tagScreen = Robolectric.buildActivity(FeedTagActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedTagActivity.class)
                    .putExtra("filter_tag", "hatsune_miku").putExtra("network", Network.YANDERE)).setup().get();
            waitUntil(() -> count(tagScreen.feedGridRV) > 0);
            assertEquals(2, tagScreen.currentPage);
            for (Post.MoebooruPost post : tagScreen.listPosts)
                assertEquals("q", post.rating);
        } finally {
            GlobalConstant.LIMIT_POST_PER_REQUEST = limit;
            GlobalVariable.FILTER_RATING.remove("s");
            GlobalVariable.FILTER_RATING.add("q");
        }
    }

    static View cell(SuperRecyclerView list, int position) {
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitUntil(() -> (holder[0] = list.getRecyclerView().findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    static void assertShown(List<Post.MoebooruPost> posts, String board) {
        assertTrue(posts.size() > 1);
        for (Post.MoebooruPost post : posts) {
            assertTrue(post.preview_url.contains(board));
            assertEquals("s", post.rating);
            assertEquals("active", post.status);
            for (String tag : post.tags.split(" "))
                assertFalse(post.tags, GlobalConstant.FILTER_TAG.contains(tag));
        }
    }

    static void jumpToPage(FeedActivity feed, String page) {
        feed.findViewById(R.id.change_page_button).performClick();
        AlertDialog dialog = (AlertDialog) AppHost.showingDialog();
        editText(dialog.getWindow().getDecorView()).setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    static FeedActivity devSignIn() throws Exception {
        AppHost.setUp();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(GlobalConstant.PREFS_NAME, 0).edit()
                .putString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, USER)
                .putString(GlobalConstant.SETTING_PIXIV_PASSWORD, PASSWORD).putBoolean(GlobalConstant.INFO_KEY, true).commit();
        GlobalVariable._pixivUsername = USER;
        GlobalVariable._pixivPassword = PASSWORD;
        return org.robolectric.Robolectric.buildActivity(FeedActivity.class).setup().get();
    }

    /** A finger pulling the view down from its top. */
    static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 610, 0));
    }
}
