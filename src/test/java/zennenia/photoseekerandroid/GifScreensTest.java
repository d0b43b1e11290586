package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennenia.photoseekerandroid.Screens.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import global.GlobalConstant;
import pojo.Tenor;
import start.AppHost;
import zennenia.animeillustfree.R;

/** Jobs 23-25: the GIF grid, GIF search and the GIF pager, driven the way a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GifScreensTest {

    /** The signed-in feed on its Explore tab's GIF grid, with the first page shown. */
    static FeedActivity gifTab() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        feed.mViewPager.setCurrentItem(GlobalConstant.FEED_INDEX - 1);
        feed.findViewById(R.id.tab_gif).performClick();
        waitUntil(() -> count(feed.giphyRV) > 0);
        return feed;
    }

    /**
     * Job 23: the GIF grid, load more (after a page that failed, the next scroll to the end asks
     * again; the next page, no GIF twice, comes into the grid's list on the UI thread only) and
     * refresh (the first page again).
     */
    @Test
    public void gifGrid() throws Exception {
        FeedActivity feed = gifTab();
        assertEquals(GlobalConstant.TENOR_LIMIT, count(feed.giphyRV));
        long firstId = feed.tenorSearchResponse.results.get(0).id;
        failPageAndScrollBack(feed.giphyRV);

        feed.giphyRV.getRecyclerView().scrollToPosition(GlobalConstant.TENOR_LIMIT - 1);
        waitUntil(() -> feed.giphyRV.isLoadingMore() || count(feed.giphyRV) > GlobalConstant.TENOR_LIMIT);
        // The page asked for may come meanwhile, but not into the list while the UI thread is busy.
        int listed = feed.tenorSearchResponse.results.size();
        Thread.sleep(1000);
        assertEquals(listed, feed.tenorSearchResponse.results.size());
        waitUntil(() -> count(feed.giphyRV) > GlobalConstant.TENOR_LIMIT);
        assertDistinct(feed.tenorSearchResponse.results, 2 * GlobalConstant.TENOR_LIMIT);

        refresh(feed.gifSwipeContainer);
        waitUntil(() -> count(feed.giphyRV) == GlobalConstant.TENOR_LIMIT);
        assertEquals(firstId, feed.tenorSearchResponse.results.get(0).id);
    }

    /** Job 24: search from the GIF tab, load more page after page, a word submitted while another loads with its own pages, and "No results". */
    @Test
    public void gifSearch() throws Exception {
        FeedActivity feed = gifTab();
        feed.findViewById(R.id.action_search).performClick();
        GifSearchActivity search = shown(next(feed, GifSearchActivity.class), "anime");
        loadMore(search.giphySearchRV);
        loadMore(search.giphySearchRV);
        assertDistinct(search.searchResponse.results, 3 * GlobalConstant.TENOR_LIMIT);

        submit(search, "happy");
        submit(search, "wave");
        waitUntil(() -> !search.fetchingData);
        assertEquals("wave", search.word);
        loadMore(search.giphySearchRV);
        for (Tenor.TenorSearchModel gif : search.searchResponse.results)
            assertTrue(gif.title, gif.title.contains("wave"));
        assertDistinct(search.searchResponse.results, search.searchResponse.results.size());

        submit(search, "nothingmatches");
        waitUntil(() -> search.emptyView.getVisibility() == View.VISIBLE);
        assertEquals("No results for keyword nothingmatches", search.emptyView.getText().toString());
        assertEquals(0, count(search.giphySearchRV));
    }

    /** A search or a next page that fails (no connection) ends its loading: the next search and load more are made. */
    @Test
    public void failedRequestsEndTheirLoading() throws Exception {
        GifSearchActivity search = search("anime");
        AppHost.serverDown();
        try {
            submit(search, "happy");
            waitUntil(() -> !search.fetchingData && !search.loadingSnackbar.isShownOrQueued());
        } finally {
            AppHost.serverUp();
        }
        shown(search, "wave");
        assertTrue(search.searchResponse.results.get(0).title.contains("wave"));

        failPageAndScrollBack(search.giphySearchRV);
        loadMore(search.giphySearchRV);
        assertDistinct(search.searchResponse.results, search.searchResponse.results.size());
    }

    /** A page shorter than the limit is the end: scrolling to the bottom asks for nothing more. */
    @Test
    public void shortPageEndsTheResults() throws Exception {
        GifSearchActivity search = search("anime sky");
        int shown = count(search.giphySearchRV);
        assertTrue(shown > 1 && shown < GlobalConstant.TENOR_LIMIT);
        assertTrue(search.reachedEnd);

        scrollToEndAndSettle(search.giphySearchRV);
        assertFalse(search.fetchingData);
        assertEquals(shown, count(search.giphySearchRV));
    }

    /** A next page that starts with a GIF already shown adds nothing and ends the results. */
    @Test
    public void repeatedGifEndsTheResults() throws Exception {
        GifSearchActivity search = search("anime");
        // The server's next page overlaps the shown one.
        search.searchResponse.next = "40";
        search.giphySearchRV.getRecyclerView().scrollToPosition(GlobalConstant.TENOR_LIMIT - 1);
        waitUntil(() -> search.reachedEnd && !search.fetchingData);
        assertDistinct(search.searchResponse.results, GlobalConstant.TENOR_LIMIT);
    }

    /** Job 25: a GIF of the grid in the pager: related GIFs with load more (asked again after a page that failed), copy link, share (other apps, Facebook), download, open source. */
    @Test
    public void gifPager() throws Exception {
        FeedActivity feed = gifTab();
        cell(feed.giphyRV, 3).performClick();
        GifPager pager = next(feed, GifPager.class);
        Tenor.TenorSearchModel gif = feed.tenorSearchResponse.results.get(3);
        assertEquals(gif.id, pager.gifSearchResponse.results.get(pager.giphyViewPager.getCurrentItem()).id);

        View page = currentPage(pager.giphyViewPager);
        SuperRecyclerView viewer = (SuperRecyclerView) page.findViewById(R.id.giphyRV);
        TextView source = (TextView) page.findViewById(R.id.txt_source);
        assertEquals("Source: " + gif.url, source.getText().toString());

        page.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) pager.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(gif.media.get(0).gif.url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.findViewById(R.id.otherButton).performClick();
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(gif.media.get(0).gif.url, send.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.facebookShareButton).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        source.performClick();
        Intent view = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(gif.url), view.getData());

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIF_" + gif.id + ".gif");
        page.findViewById(R.id.downloadButton).performClick();
        waitUntil(() -> file.length() > 0);

        // Related GIFs start at a random place of the server's list; a page whose first related
        // page is full has a next page to load.
        while (related(viewer) < GlobalConstant.TENOR_LIMIT / 2) {
            pager.giphyViewPager.setCurrentItem(pager.giphyViewPager.getCurrentItem() + 1, false);
            waitUntil(() -> true);
            viewer = (SuperRecyclerView) currentPage(pager.giphyViewPager).findViewById(R.id.giphyRV);
        }
        failPageAndScrollBack(viewer);
        loadMore(viewer);

        cell(viewer, 1).findViewById(R.id.giphy_layout1).performClick();
        assertNotNull(nextIntent(pager, GifPager.class));
    }

    /** The search screen as the GIF tab opens it (no extras), with the word's first page shown. */
    static GifSearchActivity search(String word) throws Exception {
        AppHost.setUp();
        return shown(Robolectric.buildActivity(GifSearchActivity.class).setup().get(), word);
    }

    static GifSearchActivity shown(GifSearchActivity search, String word) {
        submit(search, word);
        waitUntil(() -> !search.fetchingData && count(search.giphySearchRV) > 0);
        return search;
    }

    static void submit(GifSearchActivity search, String word) {
        search.searchET.setText(word);
        search.searchET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static void assertDistinct(List<Tenor.TenorSearchModel> gifs, int size) {
        Set<Long> ids = new HashSet<>();
        for (Tenor.TenorSearchModel gif : gifs)
            ids.add(gif.id);
        assertEquals(size, gifs.size());
        assertEquals(size, ids.size());
    }

    /** With no connection, scrolls to the end (the next page fails), then back to the top. */
    static void failPageAndScrollBack(SuperRecyclerView list) throws Exception {
        int shown = count(list);
        scrollToEndOffline(list);
        assertEquals(shown, count(list));
        cell(list, 0);
    }

    /** The rows of related GIFs once they have come. */
    static int related(SuperRecyclerView viewer) {
        waitUntil(() -> count(viewer) > 1);
        return count(viewer) - 1;
    }

    /** The page the pager shows, once it is laid out. */
    static View currentPage(ViewPager pager) {
        View[] shown = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).getWidth() > 0 && pager.getChildAt(i).getLeft() == pager.getScrollX())
                    shown[0] = pager.getChildAt(i);
            return shown[0] != null;
        });
        return shown[0];
    }
}
