/*
 * Robolectric tests that drive the work pager, bookmark buttons, artist profile, search and zoom
 * screens through clicks, scrolls and tab switches, then compare what the views show with answers
 * fetched straight from RestApiManager. Every test begins with Screens' session or signIn, which
 * start the server host and hold background tasks, so app requests run only inside waitUntil and
 * each screen is laid out before its data arrives. The small static helpers locate things: a
 * TextView's text, the pager opened from a ranking cell, a pager page's view and the work the
 * pager currently shows. The failure tests wrap AppHost.serverDown in try/finally so the server
 * comes back up even if a step throws.
 */
package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zennenia.photoseekerandroid.Screens.*;
import static zennenia.photoseekerandroid.PixivFeedTabsTest.ids;
import static zennenia.photoseekerandroid.PixivFeedTabsTest.assertDistinct;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import api.RestApiManager;
import pojo.PixivAppApi;
import start.AppHost;
import zennenia.animeillustfree.R;

/** Jobs 10-13 and 15: a work's pager, bookmarks, the artist's profile, search and zoom, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PixivWorkScreensTest {

    /**
     * The cast is unchecked, so the id must name a TextView under root; the text as displayed is
     * what the tests compare with model fields.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The signed-in feed's ranking, its cell at the position clicked, and the pager that opens. */
    static PixivIllustPager openPager(FeedActivity feed, int position) {
        // The first ranking page holds 30 rows, so the position must be below 30 for the cell to
        // exist.
        waitUntil(() -> count(feed.rankingRV) == 30);
        // The click goes to the row's image, which is what starts the pager; cell scrolls the row
        // into sight first.
        cell(feed.rankingRV, position).findViewById(R.id.content_image).performClick();
        return next(feed, PixivIllustPager.class);
    }

    /** The view of the pager's page at the position, once created. */
    static View page(PixivIllustPager pager, int position) {
        // FragmentPagerAdapter tags each page fragment it adds as "android:switcher:" plus the
        // container id plus the position, so the page fragment can be found without reaching into
        // the adapter.
        String tag = "android:switcher:" + R.id.container + ":" + position;
        // Both checks are needed because the fragment can be registered before its view has been
        // created.
        waitUntil(() -> pager.getSupportFragmentManager().findFragmentByTag(tag) != null
                && pager.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return pager.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static PixivAppApi.PixivAAWork shownWork(PixivIllustPager pager) {
        // The current item is used as an index into the response's illusts, so this holds only
        // while the pager shows that list in its order.
        return pager.pixivAAResponse.illusts.get(pager.pixivIllustViewPager.getCurrentItem());
    }

    /** Job 11: a work's pages, title, counts, tags, caption, the artist's works, all related works, and where its parts lead. */
    @Test
    public void illustPager() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        waitUntil(() -> count(feed.rankingRV) == 30);
        // Walks the ranking to the first work of two or more pages: if items 0 and 1 have one page
        // and item 2 has three, multiPage ends at 2.
        int multiPage = 0;
        while (feed.rankingResponse.illusts.get(multiPage).page_count < 2)
            multiPage++;
        PixivIllustPager pager = openPager(feed, multiPage);
        PixivAppApi.PixivAAWork work = shownWork(pager);
        assertEquals(feed.rankingResponse.illusts.get(multiPage).id, work.id);
        View page = page(pager, pager.pixivIllustViewPager.getCurrentItem());
        assertEquals(work.user.name, text(page, R.id.headerUsername));
        SuperRecyclerView rows = (SuperRecyclerView) page.findViewById(R.id.pixivIllustViewerRV);

        // Rows 0 to page_count - 1 are page images, so row page_count is the details row; with
        // three pages it is row 3.
        View bottom = cell(rows, work.page_count);
        assertEquals(work.title, text(bottom, R.id.illust_title));
        assertEquals("" + work.total_bookmarks, text(bottom, R.id.totalscore_label));
        assertEquals("" + work.total_view, text(bottom, R.id.viewcount_label));
        assertEquals("Tags (" + work.tags.length + "): ", text(bottom, R.id.tag_label));
        assertEquals(work.caption, text(bottom, R.id.caption_text));
        TwoWayView artistWorks = (TwoWayView) bottom.findViewById(R.id.related_collection_view);
        // The artist's other works arrive by a separate request; more than one entry shows it has
        // answered.
        waitUntil(() -> artistWorks.getAdapter() != null && artistWorks.getAdapter().getCount() > 1);

        // Every related work gets a row of its own, page after page.
        int related = 0;
        // Follows next_url until it is null to total every related work; pages of 30, 30 and 12
        // give 72.
        for (PixivAppApi.PixivAAResponse r = RestApiManager.sharedInstance.getPixivAARelatedWork(work.id, null); r != null;
             r = r.next_url == null ? null : RestApiManager.sharedInstance.getPixivAARelatedWork(work.id, r.next_url))
            related += r.illusts.size();
        assertTrue(related > 60);
        // Page images, one details row, then one row per related work: three pages and 72 related
        // works make 76 rows.
        int rowCount = work.page_count + 1 + related;
        loadAll(rows, () -> count(rows) == rowCount);
        // The last row's tag is the index of its related work, which must be related - 1, 71 in
        // that example.
        assertEquals(related - 1, cell(rows, rowCount - 1).getTag());

        // Row 1 is the second page image, so the zoom screen must start at position 1 with this
        // same work.
        cell(rows, 1).findViewById(R.id.content_image).performClick();
        Intent zoom = nextIntent(pager, ZoomPixivPhotoActivity.class);
        assertEquals(1, zoom.getIntExtra("position", -1));
        assertEquals(work.id, ((PixivAppApi.PixivAAWork) zoom.getSerializableExtra("pixivAAWork")).id);

        page.findViewById(R.id.profileView).performClick();
        assertEquals(work.user.id, ((PixivAppApi.PixivAAUser) nextIntent(pager, PixivProfileActivity.class).getSerializableExtra("pixivAAUser")).id);

        // The details row is looked up again because the scrolling above may have recycled the
        // earlier view.
        View tagRow = cell(rows, work.page_count);
        TwoWayView tags = (TwoWayView) tagRow.findViewById(R.id.tag_collection_view);
        waitUntil(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        PixivSearchResult byTag = next(pager, PixivSearchResult.class);
        assertEquals(work.tags[0].name, byTag.word);
        waitUntil(() -> count(byTag.pixivSearchRV) > 1);
        // Each result must carry the clicked tag in its formatted tags, written as "#" and the
        // name.
        for (PixivAppApi.PixivAAWork found : byTag.searchResults.illusts)
            assertTrue(found.formatted_tags().contains("#" + work.tags[0].name));

        // The next work is the next page of the pager.
        pager.pixivIllustViewPager.setCurrentItem(pager.pixivIllustViewPager.getCurrentItem() + 1);
        // page waits for the neighbouring fragment to build; the checks show it is bound to its
        // own work, not the previous one.
        View nextPage = page(pager, pager.pixivIllustViewPager.getCurrentItem());
        assertEquals(shownWork(pager).user.name, text(nextPage, R.id.headerUsername));
        SuperRecyclerView nextRows = (SuperRecyclerView) nextPage.findViewById(R.id.pixivIllustViewerRV);
        assertEquals(shownWork(pager).title, text(cell(nextRows, shownWork(pager).page_count), R.id.illust_title));
    }

    /** Job 11 after a rotation: the recreated pager's page shows its work again (it showed the bare layout). */
    @Test
    public void illustPagerAfterRotation() throws Exception {
        session(USER, PASSWORD);
        // The ranking is fetched directly and handed over with position 1, the extras the pager
        // would get from the feed.
        PixivAppApi.PixivAAResponse ranking = RestApiManager.sharedInstance.getPixivAARanking("day", null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PixivIllustPager.class).putExtra("pixivAAResponse", ranking).putExtra("illustPosition", 1);
        ActivityController<PixivIllustPager> controller = Robolectric.buildActivity(PixivIllustPager.class, intent).setup();
        // Page 1 must be built before state is saved so the saved state includes its fragment.
        page(controller.get(), 1);
        Bundle state = new Bundle();
        // Pausing, saving, stopping and destroying matches a configuration change; the saved
        // bundle then goes to a new activity built from the same intent.
        controller.pause().saveInstanceState(state).stop().destroy();
        PixivIllustPager pager = Robolectric.buildActivity(PixivIllustPager.class, intent).setup(state).get();
        View page = page(pager, 1);
        PixivAppApi.PixivAAWork work = ranking.illusts.get(1);
        assertEquals(work.user.name, text(page, R.id.headerUsername));
        SuperRecyclerView rows = (SuperRecyclerView) page.findViewById(R.id.pixivIllustViewerRV);
        // Waiting for more rows than page images makes sure the details row at index page_count
        // exists.
        waitUntil(() -> count(rows) > work.page_count);
        assertEquals(work.title, text(cell(rows, work.page_count), R.id.illust_title));
    }

    /**
     * Job 10, and bookmark state surviving a reload: a work liked in the pager is in the
     * bookmarks list as bookmarked; unliked in the list's cell, a refresh of the list drops it.
     */
    @Test
    public void bookmarkAndUnbookmark() throws Exception {
        FeedActivity feed = signIn(OTHER_USER, OTHER_PASSWORD);
        PixivIllustPager pager = openPager(feed, 0);
        PixivAppApi.PixivAAWork work = shownWork(pager);
        // The first ranking work must start unbookmarked for this account, or the click would
        // unlike it.
        assertFalse(work.is_bookmarked);
        page(pager, pager.pixivIllustViewPager.getCurrentItem()).findViewById(R.id.favorite_button).performClick();
        // The wait reads the work object itself, so the app has to update this same instance when
        // the bookmark request succeeds.
        waitUntil(() -> work.is_bookmarked);

        BookmarkedWorkActivity bookmarks = Robolectric.buildActivity(BookmarkedWorkActivity.class).setup().get();
        // Exactly one row means this account must have no other bookmarks when the test starts.
        waitUntil(() -> count(bookmarks.bookmarkedWorkRV) == 1);
        PixivAppApi.PixivAAWork listed = bookmarks.bookmarkedWork.illusts.get(0);
        assertEquals(work.id, listed.id);
        assertTrue(listed.is_bookmarked);

        cell(bookmarks.bookmarkedWorkRV, 0).findViewById(R.id.favorite_button).performClick();
        // Unliking in the list changes only the model; the row stays until the refresh below
        // reloads the list without it.
        waitUntil(() -> !listed.is_bookmarked);
        refresh(bookmarks.bookmarkedWorkSwipeContainer);
        waitUntil(() -> count(bookmarks.bookmarkedWorkRV) == 0);
        assertEquals(View.VISIBLE, bookmarks.bookmarkWorkEmptyMessage.getVisibility());
    }

    /** Job 12: an artist's profile from a ranking row, the illust and manga tabs with load more, follow and unfollow. */
    @Test
    public void artistProfile() throws Exception {
        FeedActivity feed = signIn(OTHER_USER, OTHER_PASSWORD);
        waitUntil(() -> count(feed.rankingRV) == 30);
        // The username in a ranking row, not its image, is what opens the artist's profile.
        cell(feed.rankingRV, 0).findViewById(R.id.header_user_name).performClick();
        PixivProfileActivity profile = next(feed, PixivProfileActivity.class);
        PixivAppApi.PixivAAUser artist = profile.pixivAAUser;
        assertEquals(feed.rankingResponse.illusts.get(0).user.id, artist.id);
        // The title is searched in the whole window because it lies outside profileView.
        assertEquals(artist.name, text(profile.getWindow().getDecorView(), R.id.title_label));
        // genderText stays empty until the user detail request answers, so any text means it has
        // loaded.
        waitUntil(() -> text(profile.profileView, R.id.genderText).length() > 0);
        PixivAppApi.PixivAAUserDetail detail = RestApiManager.sharedInstance.getPixivAAUserDetail(artist.id);
        // An empty gender or region in the detail is shown as "N/A".
        assertEquals("Gender : " + (detail.profile.gender.isEmpty() ? "N/A" : detail.profile.gender), text(profile.profileView, R.id.genderText));
        assertEquals("Location : " + (detail.profile.region.isEmpty() ? "N/A" : detail.profile.region), text(profile.profileView, R.id.locationText));

        ViewPager tabs = (ViewPager) profile.findViewById(R.id.container);
        // Tab 1 holds the illust list and tab 2 the manga list; tab 0 holds profileView with the
        // follow button.
        tabs.setCurrentItem(1);
        waitUntil(() -> count(profile.illustRV) == 30);
        loadMore(profile.illustRV);
        assertDistinct(ids(profile.userIllusts));
        tabs.setCurrentItem(2);
        waitUntil(() -> count(profile.mangaRV) > 1);
        for (PixivAppApi.PixivAAWork work : profile.userIllusts.illusts)
            assertEquals("illust", work.type);
        for (PixivAppApi.PixivAAWork work : profile.userManga.illusts)
            assertEquals("manga", work.type);

        tabs.setCurrentItem(0);
        View follow = profile.profileView.findViewById(R.id.favoriteButton);
        follow.performClick();
        // follows reads the following list from the server, so this checks the request went
        // through, not just the button state.
        waitUntil(() -> follows(artist.id));
        follow.performClick();
        waitUntil(() -> !follows(artist.id));
    }

    /** Job 12 after failed requests: the illust tab loads when shown again, and a failed next page on a later scroll (both had stopped for good). */
    @Test
    public void artistProfileAfterFailures() throws Exception {
        session(OTHER_USER, OTHER_PASSWORD);
        PixivAppApi.PixivAAUser artist = RestApiManager.sharedInstance.getPixivAARanking("day", null, null).illusts.get(0).user;
        PixivProfileActivity profile = Robolectric.buildActivity(PixivProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PixivProfileActivity.class).putExtra("pixivAAUser", artist)).setup().get();
        waitUntil(() -> text(profile.profileView, R.id.genderText).length() > 0);
        ViewPager tabs = (ViewPager) profile.findViewById(R.id.container);
        // The illust tab's first load is made to fail with the server down.
        AppHost.serverDown();
        try {
            tabs.setCurrentItem(1);
            settle();
        } finally {
            AppHost.serverUp();
        }
        // Leaving the tab and showing it again must ask for the list once more.
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(1);
        waitUntil(() -> count(profile.illustRV) == 30);
        scrollToEndOffline(profile.illustRV);
        loadMoreAgain(profile.illustRV);
    }

    /**
     * Reads only the first page of followed artists, since the next url passed is null; a match
     * there returns true.
     */
    static boolean follows(long artistId) {
        for (PixivAppApi.PixivAAUserPreview preview : RestApiManager.sharedInstance.getPixivAAFollowingArtist(null, null).user_previews)
            if (preview.user.id == artistId)
                return true;
        return false;
    }

    static void type(PixivSearchResult search, String word) {
        // Setting the text and then firing the search action is what pressing the keyboard's
        // search key does.
        search.searchET.setText(word);
        search.searchET.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Job 13: the ranking handed to search, a typed word, a word typed while it runs, load more, and a word with no results before one with results. */
    @Test
    public void search() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        waitUntil(() -> count(feed.rankingRV) == 30);
        feed.findViewById(R.id.action_search).performClick();
        PixivSearchResult search = next(feed, PixivSearchResult.class);
        // A search screen opened from the feed starts with the ranking's works, same ids in the
        // same order.
        assertEquals(ids(feed.rankingResponse), ids(search.searchResults));

        // The second word is typed before the first search can answer, because background tasks
        // run only inside waitUntil; the later word must be the one searched.
        type(search, "猫");
        type(search, "海");
        waitUntil(() -> !search.fetchingData);
        assertEquals("海", search.word);
        loadMore(search.pixivSearchRV);
        assertDistinct(ids(search.searchResults));
        for (PixivAppApi.PixivAAWork work : search.searchResults.illusts)
            assertTrue(work.formatted_tags(), work.formatted_tags().contains("海"));
        // A word typed while the next page loads is searched after it.
        search.pixivSearchRV.getRecyclerView().scrollToPosition(count(search.pixivSearchRV) - 1);
        // Waits until the next page request is running, so the word below is typed during it.
        waitUntil(() -> search.fetchingData);
        type(search, "花");
        waitUntil(() -> !search.fetchingData);
        assertEquals("花", search.word);
        assertTrue(search.searchResults.illusts.get(0).formatted_tags().contains("花"));

        // A word with no matches must fill the empty message with the word itself.
        type(search, "qqxz");
        waitUntil(() -> !search.fetchingData);
        assertEquals("No results for keyword qqxz", search.emptyView.getText().toString());
        type(search, "空");
        waitUntil(() -> !search.fetchingData);
        // A later search with results must hide the empty message again.
        assertEquals(View.GONE, search.emptyView.getVisibility());
        waitUntil(() -> search.pixivSearchRV.getRecyclerView().getChildCount() > 0);
    }

    /** Job 13 after failed requests: a failed next page and a failed search leave later searches free (they stayed blocked for good). */
    @Test
    public void searchAfterFailures() throws Exception {
        session(USER, PASSWORD);
        PixivSearchResult search = Robolectric.buildActivity(PixivSearchResult.class,
                new Intent(RuntimeEnvironment.getApplication(), PixivSearchResult.class).putExtra("word", "海")).setup().get();
        waitUntil(() -> count(search.pixivSearchRV) == 30);
        AppHost.serverDown();
        try {
            // With the server down, both the next-page request and the new search fail.
            scrollToEndAndSettle(search.pixivSearchRV);
            type(search, "猫");
            settle();
        } finally {
            AppHost.serverUp();
        }
        // A failed request must clear fetchingData, or the later requests would not be sent.
        assertFalse(search.fetchingData);
        loadMoreAgain(search.pixivSearchRV);
        type(search, "空");
        waitUntil(() -> !search.fetchingData);
        assertTrue(search.searchResults.illusts.get(0).formatted_tags().contains("空"));
    }

    /** Job 15: zoom into a tall work's second page (it scrolls vertically), save the original, crop it to the wallpaper, share it. */
    @Test
    public void zoomWork() throws Exception {
        signIn(USER, PASSWORD);
        PixivAppApi.PixivAAWork work = null;
        // Takes the first ranking work with several pages that is taller than wide; position 1
        // below needs at least two pages.
        for (PixivAppApi.PixivAAWork w : RestApiManager.sharedInstance.getPixivAARanking("day", null, null).illusts)
            if (work == null && w.page_count > 1 && w.width < w.height)
                work = w;
        ZoomPixivPhotoActivity zoom = Robolectric.buildActivity(ZoomPixivPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ZoomPixivPhotoActivity.class).putExtra("pixivAAWork", work).putExtra("position", 1)).setup().get();
        // The indicator disappears once the picture has loaded, after which the action menu must
        // be visible.
        waitUntil(() -> zoom.findViewById(R.id.loading_indicator).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.multiple_actions).getVisibility());

        // saveCropAndShare returns the saved file; a non-null bitmap means it decodes as an image.
        assertNotNull(BitmapFactory.decodeFile(saveCropAndShare(zoom).getPath()));
    }
}
