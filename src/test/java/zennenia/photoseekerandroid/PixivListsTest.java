package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zennenia.photoseekerandroid.Screens.*;
import static zennenia.photoseekerandroid.PixivFeedTabsTest.ids;
import static zennenia.photoseekerandroid.PixivFeedTabsTest.assertDistinct;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import global.GlobalVariable;
import pojo.Pixiv;
import pojo.PixivAppApi;
import start.AppHost;

/** Job 14 (bookmarked works, following artists) and the ranking collections' threshold ladder. */
@RunWith(RobolectricTestRunner.class)
public class PixivListsTest {

    /** Job 14: both lists page to their last page and no further, and a refresh shows the first page again. */
    @Test
    public void bookmarksAndFollowingArtists() throws Exception {
        signIn(USER, PASSWORD);
        BookmarkedWorkActivity bookmarks = Robolectric.buildActivity(BookmarkedWorkActivity.class).setup().get();
        waitUntil(() -> count(bookmarks.bookmarkedWorkRV) == 30);
        loadAll(bookmarks.bookmarkedWorkRV, () -> bookmarks.bookmarkedWork.next_url == null);
        int all = count(bookmarks.bookmarkedWorkRV);
        assertTrue(all > 60);
        assertDistinct(ids(bookmarks.bookmarkedWork));
        scrollToEndAndSettle(bookmarks.bookmarkedWorkRV);
        assertEquals(all, count(bookmarks.bookmarkedWorkRV));
        refresh(bookmarks.bookmarkedWorkSwipeContainer);
        waitUntil(() -> count(bookmarks.bookmarkedWorkRV) == 30);

        FollowingArtistActivity following = Robolectric.buildActivity(FollowingArtistActivity.class).setup().get();
        waitUntil(() -> count(following.followingArtistRV) == 30);
        loadAll(following.followingArtistRV, () -> following.pixivAAUserPreviewResponse.next_url == null);
        List<Integer> artists = new ArrayList<>();
        for (PixivAppApi.PixivAAUserPreview preview : following.pixivAAUserPreviewResponse.user_previews)
            artists.add((int) preview.user.id);
        assertTrue(artists.size() > 60);
        assertDistinct(artists);
        scrollToEndAndSettle(following.followingArtistRV);
        assertEquals(artists.size(), count(following.followingArtistRV));
        refresh(following.followingArtistSwipeContainer);
        waitUntil(() -> count(following.followingArtistRV) == 30);
    }

    /** Job 14: a page that failed to load loads on a later scroll to the end (paging had stopped until a refresh). */
    @Test
    public void bookmarksPageAfterAFailure() throws Exception {
        session(USER, PASSWORD);
        BookmarkedWorkActivity bookmarks = Robolectric.buildActivity(BookmarkedWorkActivity.class).setup().get();
        waitUntil(() -> count(bookmarks.bookmarkedWorkRV) == 30);
        scrollToEndOffline(bookmarks.bookmarkedWorkRV);
        loadMoreAgain(bookmarks.bookmarkedWorkRV);
    }

    static PixivRankingCollectionDetail openCollection() {
        Pixiv.RankingCollection collection = new Pixiv.RankingCollection();
        collection.title = "Cats by the sea";
        collection.tag = "猫 海";
        return Robolectric.buildActivity(PixivRankingCollectionDetail.class,
                new Intent(RuntimeEnvironment.getApplication(), PixivRankingCollectionDetail.class).putExtra("feedCollection", collection)).setup().get();
    }

    static int band(PixivAppApi.PixivAAWork work) {
        for (int band : new int[]{10000, 5000, 3000, 1000, 500})
            if (work.total_bookmarks >= band)
                return band;
        return 0;
    }

    /**
     * A ranking collection lists its tag's works of 10000+ bookmarks, then, each time a band runs
     * out of pages, those of 5000, 3000, 1000 and 500, and ends after the last.
     */
    @Test
    public void collectionStepsTheThresholdDown() throws Exception {
        signIn(USER, PASSWORD);
        PixivRankingCollectionDetail detail = openCollection();
        waitUntil(() -> count(detail.rankingCollectionDetailRV) > 1);
        loadAll(detail.rankingCollectionDetailRV, () -> detail.reachedEnd);

        assertEquals(500, detail.currentThreshold);
        assertDistinct(ids(detail.pixivAAResponse));
        List<Integer> bands = new ArrayList<>();
        for (PixivAppApi.PixivAAWork work : detail.pixivAAResponse.illusts)
            if (bands.isEmpty() || bands.get(bands.size() - 1) != band(work))
                bands.add(band(work));
        assertEquals(List.of(10000, 5000, 3000, 1000, 500), bands);
    }

    /**
     * A collection whose first request fails asks again only after a pause (it asked again at
     * once, for ever), and loads once the server answers; a failed next page is asked again the
     * same way (it was dropped, and paging stalled).
     */
    @Test
    public void collectionAfterFailures() throws Exception {
        session(USER, PASSWORD);
        AppHost.serverDown();
        PixivRankingCollectionDetail detail;
        try {
            detail = openCollection();
            settle();
            assertEquals(1, ShadowLog.getLogsForTag("RestApiManager").size());
        } finally {
            AppHost.serverUp();
        }
        pastRetryDelay();
        waitUntil(() -> count(detail.rankingCollectionDetailRV) > 1);
        int shown = count(detail.rankingCollectionDetailRV);
        scrollToEndOffline(detail.rankingCollectionDetailRV);
        pastRetryDelay();
        waitUntil(() -> count(detail.rankingCollectionDetailRV) > shown);
    }
}
