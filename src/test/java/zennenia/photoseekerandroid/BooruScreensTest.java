package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennenia.photoseekerandroid.Screens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.RestApiManager;
import global.GlobalConstant;
import global.GlobalVariable;
import global.Network;
import pojo.Feed;
import pojo.Pool;
import pojo.Post;
import start.AppHost;
import zennenia.animeillustfree.R;

/**
 * Jobs 16-22, the image board screens, used the way a user does against the stand-in server, and
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BooruScreensTest {

    @After
    public void resetBoard() {
        GlobalVariable.CURRENT_NETWORK = Network.YANDERE;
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

        refresh(feed.feedSwipeContainer);
        waitUntil(() -> feed.listPosts.get(0).id == firstId);

        feed.findViewById(R.id.network_button).performClick();
        feed.network_popup.getMenu().performIdentifierAction(R.id.konachan_network, 0);
        waitUntil(() -> feed.listPosts.get(0).preview_url.contains("konachan"));
        assertShown(feed.listPosts, "konachan");
    }

    /** Job 17: the collections from the remote config, and a collection's grid of its tag with load more. */
    @Test
    public void feedCollections() throws Exception {
        FeedActivity feed = exploreTab(signIn(USER, PASSWORD));
        feedTab(feed, R.id.tab_collection);
        waitUntil(() -> count(feed.feedCollectionRV) == GlobalVariable.listFeedCollection.size());
        View row = cell(feed.feedCollectionRV, 1);
        assertEquals("Landscape", ((TextView) row.findViewById(R.id.collection_title)).getText().toString());

        row.findViewById(R.id.content_image).performClick();
        FeedCollectionDetail detail = AppHost.next(feed, FeedCollectionDetail.class);
        assertEquals("Landscape", detail.overlayTitleLabel.getText().toString());
        waitUntil(() -> count(detail.feedCollectionDetailRV) > 1);
        loadMore(detail.feedCollectionDetailRV);
        assertShown(detail.listPosts, "yande.re");
        for (Post.MoebooruPost post : detail.listPosts)
            assertTrue(Arrays.asList(post.tags.split(" ")).contains("landscape"));
    }

    /** Job 18: the pool list with each row's post count, a search, and a pool's posts. */
    @Test
    public void pools() throws Exception {
        FeedActivity feed = exploreTab(signIn(USER, PASSWORD));
        feedTab(feed, R.id.tab_pool);
        waitUntil(() -> count(feed.poolRV) > 1);

        feed.poolSearchbar.setText("night");
        waitUntil(() -> feed.listPools.size() > 1 && feed.listPools.stream().allMatch(pool -> pool.name.startsWith("Night_Sky")));
        Pool.MoebooruPool pool = feed.listPools.get(0);
        View row = cell(feed.poolRV, 0);
        waitUntil(() -> pool.posts != null && ((TextView) row.findViewById(R.id.pool_post_count)).getText().toString().equals("Post: " + pool.posts.size()));
        assertEquals(pool.name, ((TextView) row.findViewById(R.id.pool_name)).getText().toString());

        row.performClick();
        FeedTagActivity poolScreen = AppHost.next(feed, FeedTagActivity.class);
        assertEquals(pool.name, ((TextView) poolScreen.findViewById(R.id.title_label)).getText().toString());
        waitUntil(() -> count(poolScreen.feedGridRV) == pool.posts.size());
    }

    /** Job 18: a pull while more pools or a pool's details are still loading leaves each pool once, online or not. */
    @Test
    public void poolRefreshWhileLoading() throws Exception {
        FeedActivity feed = exploreTab(signIn(USER, PASSWORD));
        feedTab(feed, R.id.tab_pool);
        waitUntil(() -> count(feed.poolRV) > 1 && feed.listPools.get(0).posts != null);

        // The end of the list asks for more, and a pull comes before that answers.
        feed.poolRV.getRecyclerView().scrollToPosition(count(feed.poolRV) - 1);
        frame();
        refresh(feed.poolSwipeContainer);
        waitUntil(() -> !feed.poolSwipeContainer.isRefreshing());
        assertEquals(feed.listPools.size(), feed.listPools.stream().mapToInt(pool -> pool.id).distinct().count());

        // Offline, rows shown after the pull ask for details that fail once the pull has emptied the list.
        AppHost.serverDown();
        try {
            refresh(feed.poolSwipeContainer);
            feed.poolRV.getRecyclerView().scrollToPosition(0);
            frame();
            waitUntil(() -> !feed.poolSwipeContainer.isRefreshing());
            assertTrue(feed.listPools.isEmpty());
        } finally {
            AppHost.serverUp();
        }
    }

    /** Job 19: a post's page shows its image, score, uploader, source and tags, and related posts; its links. */
    @Test
    public void postPager() throws Exception {
        FeedActivity feed = explore();
        Post.MoebooruPost post = feed.listPosts.get(0);
        cell(feed.feedGridRV, 0).findViewById(R.id.content_image).performClick();
        ActivityController<FeedPagerViewer> pagerController = Robolectric.buildActivity(FeedPagerViewer.class, AppHost.nextIntent(feed, FeedPagerViewer.class)).setup();
        FeedPagerViewer pager = pagerController.get();
        String first = "android:switcher:" + R.id.container + ":0";
        waitUntil(() -> pager.getSupportFragmentManager().findFragmentByTag(first) != null);
        View page = pager.getSupportFragmentManager().findFragmentByTag(first).getView();

        assertEquals(post.score + "", text(page, R.id.header_score_label));
        assertEquals("Uploaded by: " + post.author, text(page, R.id.uploader_label));
        assertEquals("Source: " + (post.source.isEmpty() ? "..." : post.source), text(page, R.id.source_label));
        String[] tags = post.tags.split(" ");
        assertEquals("Tags (" + tags.length + "): ", text(page, R.id.tag_label));
        waitUntil(() -> page.findViewById(R.id.loading_indicator).getVisibility() == View.INVISIBLE);
        TwoWayView related = page.findViewById(R.id.related_collection_view);
        waitUntil(() -> related.getChildCount() > 1);

        ((TwoWayView) page.findViewById(R.id.tag_collection_view)).getChildAt(0).performClick();
        Intent tagPosts = AppHost.nextIntent(pager, FeedTagActivity.class);
        assertEquals(tags[0], tagPosts.getStringExtra("filter_tag"));
        assertEquals(Network.YANDERE, tagPosts.getStringExtra("network"));

        related.getChildAt(1).performClick();
        Intent relatedPager = AppHost.nextIntent(pager, FeedPagerViewer.class);
        assertEquals(1, relatedPager.getIntExtra("postPosition", -1));
        List<Post.MoebooruPost> relatedPosts = (List<Post.MoebooruPost>) relatedPager.getSerializableExtra("posts");
        assertTrue(relatedPosts.size() > 1 && relatedPosts.stream().noneMatch(p -> p.id == post.id));
        assertTrue(relatedPosts.stream().allMatch(p -> Arrays.asList(p.tags.split(" ")).stream().anyMatch(Arrays.asList(tags)::contains)));

        page.findViewById(R.id.content_image).performClick();
        assertEquals(post.id, ((Post.MoebooruPost) AppHost.nextIntent(pager, ZoomFeedPhotoActivity.class).getSerializableExtra("post")).id);

        // A rotation makes the pager again from its saved state.
        Bundle saved = new Bundle();
        pagerController.saveInstanceState(saved).pause().stop().destroy();
        FeedPagerViewer again = Robolectric.buildActivity(FeedPagerViewer.class, pager.getIntent()).setup(saved).get();
        waitUntil(() -> again.getSupportFragmentManager().findFragmentByTag(first).getView() != null);
        assertEquals(post.score + "", text(again.getSupportFragmentManager().findFragmentByTag(first).getView(), R.id.header_score_label));
    }

    /** Jobs 17 and 19 offline: a collection's grid (first page, more) and a post's related posts are asked for again, after a pause, until the board answers; a closed screen stops asking. */
    @Test
    public void offlineScreensAskAgainWhileOpen() throws Exception {
        start();
        ArrayList<Post.MoebooruPost> posts = new ArrayList<>(RestApiManager.sharedInstance.getPost(Network.YANDERE, 1, 2, null).listPosts);
        Feed.Collection landscape = new Feed.Collection();
        landscape.title = landscape.tag = "landscape";
        Intent collection = new Intent(RuntimeEnvironment.getApplication(), FeedCollectionDetail.class).putExtra("feedCollection", landscape);
        AppHost.serverDown();
        try {
            FeedCollectionDetail closedGrid = Robolectric.buildActivity(FeedCollectionDetail.class, collection).setup().get();
            FeedCollectionDetail grid = Robolectric.buildActivity(FeedCollectionDetail.class, collection).setup().get();
            FeedPagerViewer closedPager = Robolectric.buildActivity(FeedPagerViewer.class, new Intent(RuntimeEnvironment.getApplication(), FeedPagerViewer.class)
                    .putExtra("posts", posts).putExtra("network", Network.YANDERE)).setup().get();
            pastRetryDelay();
            closedGrid.finish();
            closedPager.finish();
            AppHost.serverUp();
            waitUntil(() -> count(grid.feedCollectionDetailRV) > 1);
            pastRetryDelay();
            assertNull(closedGrid.listPosts);
            assertNull(((TwoWayView) closedPager.findViewById(R.id.related_collection_view)).getAdapter());

            AppHost.serverDown();
            int shown = grid.listPosts.size();
            grid.feedCollectionDetailRV.getRecyclerView().scrollToPosition(shown - 1);
            pastRetryDelay();
            grid.finish();
            AppHost.serverUp();
            pastRetryDelay();
            assertEquals(shown, grid.listPosts.size());
        } finally {
            AppHost.serverUp();
        }
    }

    /** Job 20: a tag's posts (with the extras a tag chip gives), load more, and a post opens the pager on that board, related posts too. */
    @Test
    public void tagPosts() throws Exception {
        start();
        FeedTagActivity tagScreen = Robolectric.buildActivity(FeedTagActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedTagActivity.class)
                .putExtra("filter_tag", "landscape").putExtra("network", Network.KONACHAN)).setup().get();
        assertEquals("tag: landscape", ((TextView) tagScreen.findViewById(R.id.title_label)).getText().toString());
        waitUntil(() -> count(tagScreen.feedGridRV) > 0);
        loadMore(tagScreen.feedGridRV);
        assertShown(tagScreen.listPosts, "konachan");
        for (Post.MoebooruPost post : tagScreen.listPosts)
            assertTrue(Arrays.asList(post.tags.split(" ")).contains("landscape"));

        tagScreen.findViewById(R.id.fab).performClick();
        cell(tagScreen.feedGridRV, 0).findViewById(R.id.content_image).performClick();
        FeedPagerViewer pager = AppHost.next(tagScreen, FeedPagerViewer.class);
        assertEquals(Network.KONACHAN, pager.currentNetwork);
        assertEquals(tagScreen.listPosts.get(0).id, pager.listPosts.get(0).id);

        // Related posts come from the pager's board, not the one the feed shows.
        String first = "android:switcher:" + R.id.container + ":0";
        waitUntil(() -> pager.getSupportFragmentManager().findFragmentByTag(first) != null);
        TwoWayView related = pager.getSupportFragmentManager().findFragmentByTag(first).getView().findViewById(R.id.related_collection_view);
        waitUntil(() -> related.getChildCount() > 1);
        related.getChildAt(0).performClick();
        assertShown((List<Post.MoebooruPost>) AppHost.nextIntent(pager, FeedPagerViewer.class).getSerializableExtra("posts"), "konachan");
    }

    /** Job 21: tag search suggests the related tags of the typed text; a suggestion opens its posts. */
    @Test
    public void tagSearch() throws Exception {
        start();
        SearchTagActivity search = Robolectric.buildActivity(SearchTagActivity.class).setup().get();
        waitUntil(() -> search.tagListview.getChildCount() > 1);
        ((EditText) search.findViewById(R.id.search_edittext)).setText("sky");
        waitUntil(() -> search.tagListview.getChildCount() > 1 && "sky".equals(((TextView) search.tagListview.getChildAt(0)).getText().toString()));
        assertTrue(search.listTags.size() > 1);

        search.tagListview.getChildAt(0).performClick();
        FeedTagActivity tagScreen = AppHost.next(search, FeedTagActivity.class);
        waitUntil(() -> count(tagScreen.feedGridRV) > 0);
        assertShown(tagScreen.listPosts, "yande.re");
        for (Post.MoebooruPost post : tagScreen.listPosts)
            assertTrue(Arrays.asList(post.tags.split(" ")).contains("sky"));
    }

    /** Job 22: zoom a post, save the original, crop it to the wallpaper, share it with other apps. */
    @Test
    public void zoomPost() throws Exception {
        start();
        Post.MoebooruPost post = RestApiManager.sharedInstance.getPost(Network.YANDERE, 1, 1, null).listPosts.get(0);
        ZoomFeedPhotoActivity zoom = Robolectric.buildActivity(ZoomFeedPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ZoomFeedPhotoActivity.class)
                .putExtra("post", post)).setup().get();
        waitUntil(() -> zoom.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);

        File saved = saveCropAndShare(zoom);
        assertEquals(post.width, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        // A share the media store takes no copy of (as without storage permission) says so.
        zoom.findViewById(R.id.fab_other_social_sharing).performClick();
        waitUntil(() -> AppHost.texts(zoom.getWindow().getDecorView()).contains("Failed to share this image. Please try again!"));
        assertNull(shadowOf(zoom).getNextStartedActivity());
    }

    /** Job 22 twice in a row: the second post's save starts before the first picture came, and both are saved. */
    @Test
    public void twoSavesInARowAreBothKept() throws Exception {
        start();
        List<Post.MoebooruPost> posts = RestApiManager.sharedInstance.getPost(Network.YANDERE, 1, 2, null).listPosts;
        ZoomFeedPhotoActivity first = Robolectric.buildActivity(ZoomFeedPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ZoomFeedPhotoActivity.class)
                .putExtra("post", posts.get(0))).setup().get();
        ZoomFeedPhotoActivity second = Robolectric.buildActivity(ZoomFeedPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), ZoomFeedPhotoActivity.class)
                .putExtra("post", posts.get(1))).setup().get();
        first.findViewById(R.id.fab_saveOriginalImage).performClick();
        second.findViewById(R.id.fab_saveOriginalImage).performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        waitUntil(() -> pictures.list() != null && pictures.list().length == 2);
    }

    /** A page the filter empties is followed by the next one: with only questionable posts allowed, page 1 of five holds none. */
    @Test
    public void pageEmptiedByFilterIsRefilled() throws Exception {
        start();
        int limit = GlobalConstant.LIMIT_POST_PER_REQUEST;
        GlobalConstant.LIMIT_POST_PER_REQUEST = 5;
        GlobalVariable.FILTER_RATING.remove("q");
        GlobalVariable.FILTER_RATING.add("s");
        try {
            FeedTagActivity tagScreen = Robolectric.buildActivity(FeedTagActivity.class, new Intent(RuntimeEnvironment.getApplication(), FeedTagActivity.class)
                    .putExtra("filter_tag", "hatsune_miku").putExtra("network", Network.YANDERE)).setup().get();
            waitUntil(() -> count(tagScreen.feedGridRV) > 0);
            for (Post.MoebooruPost post : tagScreen.listPosts)
                assertEquals("q", post.rating);
        } finally {
            GlobalConstant.LIMIT_POST_PER_REQUEST = limit;
            GlobalVariable.FILTER_RATING.remove("s");
            GlobalVariable.FILTER_RATING.add("q");
        }
    }

    /** A pool whose posts the filter removes all of leaves the list: here every pool of landscape posts. */
    @Test
    public void poolWithoutPostsIsDropped() throws Exception {
        GlobalConstant.FILTER_TAG.add("landscape");
        try {
            FeedActivity feed = exploreTab(signIn(USER, PASSWORD));
            feedTab(feed, R.id.tab_pool);
            waitUntil(() -> count(feed.poolRV) > 2 && feed.listPools.subList(0, 2).stream().allMatch(pool -> pool.posts != null));
            assertTrue(feed.listPools.stream().noneMatch(pool -> pool.posts != null && pool.posts.isEmpty()));
            assertTrue(feed.listPools.size() < 20);
        } finally {
            GlobalConstant.FILTER_TAG.remove("landscape");
        }
    }

    /** Jumping to the page already shown (or below 1) only tells so. */
    @Test
    public void invalidPageIsRefused() throws Exception {
        FeedActivity feed = explore();
        jumpToPage(feed, "1");
        waitUntil(() -> AppHost.texts(feed.getWindow().getDecorView()).contains("Invalid page index"));
        assertEquals(1, feed.currentPostPage);
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the Explore tab once the feed's pages are laid out. */
    static FeedActivity exploreTab(FeedActivity feed) {
        waitUntil(() -> feed.feedGridRV != null);
        feed.tabLayout.getTabAt(GlobalConstant.FEED_INDEX - 1).select();
        return feed;
    }

    /** Taps a tab of the Explore tab's bottom bar. */
    static void feedTab(FeedActivity feed, int tab) {
        feed.findViewById(R.id.feedBottomBar).findViewById(tab).performClick();
    }

    /** The signed-in feed on its Explore tab, with the post grid loaded. */
    static FeedActivity explore() throws Exception {
        FeedActivity feed = exploreTab(signIn(USER, PASSWORD));
        waitUntil(() -> count(feed.feedGridRV) > 1);
        return feed;
    }

    /** Runs the main looper for a frame, leaving the held background tasks queued. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Posts of the board shown as the app's filter allows: safe, active, no filtered tag. */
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
}
