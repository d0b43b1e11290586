/*
 * Robolectric tests that sign in with Screens.signIn and use the feed's Ranking, Collection, New
 * and Profile views. Lists load asynchronously, so each step polls with waitUntil on a recycler's
 * row count or on a response field before it asserts. What the screens show is checked against
 * responses fetched directly from RestApiManager.sharedInstance. The ids and assertDistinct
 * helpers check that paging never added a work twice.
 */
package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zennenia.photoseekerandroid.Screens.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import api.RestApiManager;
import global.GlobalConstant;
import pojo.PixivAppApi;
import zennenia.animeillustfree.R;

/** Jobs 6-9: the Pixiv parts of the feed's tabs (Ranking, its collections, New, Profile), used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PixivFeedTabsTest {

    /**
     * Keeps the response's order, so comparing two results with equals checks both which works
     * came and their order.
     */
    static List<Integer> ids(PixivAppApi.PixivAAResponse response) {
        List<Integer> ids = new ArrayList<>();
        for (PixivAppApi.PixivAAWork work : response.illusts)
            ids.add(work.id);
        return ids;
    }

    /**
     * A HashSet drops repeats, so the sizes differ only when an id occurs twice. For example, [1,
     * 2, 2] gives 3 against 2 and fails, and an empty list passes.
     */
    static void assertDistinct(List<Integer> ids) {
        assertEquals(ids.size(), new HashSet<>(ids).size());
    }

    /** Job 6: the ranking, load more to its last page, refresh, a mode from the popup and a date from the picker. */
    @Test
    public void ranking() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        // The first ranking page holds 30 works.
        waitUntil(() -> count(feed.rankingRV) == 30);
        // The daily ids are kept so the test can tell when the mode switch has replaced the list.
        List<Integer> daily = ids(feed.rankingResponse);

        loadAll(feed.rankingRV, () -> feed.rankingResponse.next_url == null);
        int all = count(feed.rankingRV);
        // More than 60 rows means at least three pages of 30 were loaded before next_url became
        // null.
        assertTrue(all > 60);
        assertDistinct(ids(feed.rankingResponse));
        // After the last page, a scroll to the end must add no rows.
        scrollToEndAndSettle(feed.rankingRV);
        assertEquals(all, count(feed.rankingRV));

        refresh(feed.rankingSwipeContainer);
        waitUntil(() -> count(feed.rankingRV) == 30);

        feed.findViewById(R.id.rankingmode_button).performClick();
        // Runs the weekly menu item as a tap on it would.
        feed.pixivMode_popup.getMenu().performIdentifierAction(R.id.weekly_mode, 0);
        waitUntil(() -> !ids(feed.rankingResponse).equals(daily));
        // The expected list is the week ranking fetched with no date and a null third argument.
        assertEquals(ids(RestApiManager.sharedInstance.getPixivAARanking("week", null, null)), ids(feed.rankingResponse));

        List<Integer> weekly = ids(feed.rankingResponse);
        feed.findViewById(R.id.rankingdate_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int day = picker.getDatePicker().getDayOfMonth();
        // Moves three days within the same month, so the day is always valid and always differs
        // from the current one: day 20 becomes 17, and day 2 becomes 5.
        picker.updateDate(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), day > 3 ? day - 3 : day + 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: a set date alone could be read before the new page arrives.
        waitUntil(() -> feed.currentPixivDate != null && !ids(feed.rankingResponse).equals(weekly));
        // The expected list keeps mode "week", so the picked date must not reset the mode chosen
        // from the popup.
        assertEquals(ids(RestApiManager.sharedInstance.getPixivAARanking("week", feed.currentPixivDate, null)), ids(feed.rankingResponse));
    }

    /** Job 6 after a failed page: a later scroll to the end loads it (paging had stopped until a refresh). */
    @Test
    public void rankingPageAfterAFailure() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        waitUntil(() -> count(feed.rankingRV) == 30);
        // The first page is shown, then the next page's request fails for lack of a connection.
        scrollToEndOffline(feed.rankingRV);
        // The next scroll to the end must load that page.
        loadMoreAgain(feed.rankingRV);
    }

    /** Job 7: the collections from the remote config, and a collection's grid of the tag's best works. */
    @Test
    public void rankingCollections() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        feed.rankingBottomBar.findViewById(R.id.tab_collection).performClick();
        // The remote config gives three collections.
        waitUntil(() -> count(feed.rankingCollectionRV) == 3);

        cell(feed.rankingCollectionRV, 0).findViewById(R.id.content_image).performClick();
        PixivRankingCollectionDetail detail = next(feed, PixivRankingCollectionDetail.class);
        assertEquals(detail.rankingCollection.title, detail.overlayTitleLabel.getText().toString());
        waitUntil(() -> count(detail.rankingCollectionDetailRV) > 2);
        for (PixivAppApi.PixivAAWork work : detail.pixivAAResponse.illusts)
            assertTrue(work.total_bookmarks >= 10000);
        loadMore(detail.rankingCollectionDetailRV);
    }

    /** Job 8: works of the followed artists and recommended works, each with load more. */
    @Test
    public void newWorks() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        // The pager position is the index constant minus one, as with the other tabs.
        feed.mViewPager.setCurrentItem(GlobalConstant.NEW_INDEX - 1);
        waitUntil(() -> count(feed.followingWorkRV) == 30);
        loadMore(feed.followingWorkRV);
        assertDistinct(ids(feed.followingWorkResponse));

        feed.newBottomBar.findViewById(R.id.tab_recommended_work).performClick();
        waitUntil(() -> count(feed.recommendedWorkRV) == 30);
        loadMore(feed.recommendedWorkRV);
        assertDistinct(ids(feed.recommendedWorkResponse));
    }

    /** Job 9: the Profile tab shows the signed-in user and links to following artists, bookmarks and settings. */
    @Test
    public void profileTab() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        feed.mViewPager.setCurrentItem(GlobalConstant.PROFILE_INDEX - 1);
        // The account text is filled only after the tab shows, so waiting for non-empty text
        // avoids reading it too early.
        waitUntil(() -> feed.profileAccount.getText().length() > 0);
        assertEquals(USER, feed.profileAccount.getText().toString());
        // The display name must match the user returned by a fresh access-token request.
        assertEquals(RestApiManager.sharedInstance.requestPixivAccessToken().user.name, feed.profileName.getText().toString());

        // Each link must start its own activity; only the recorded intent is checked, not the
        // opened screen.
        feed.findViewById(R.id.artistTextView).performClick();
        assertNotNull(nextIntent(feed, FollowingArtistActivity.class));
        feed.findViewById(R.id.bookmarkTextView).performClick();
        assertNotNull(nextIntent(feed, BookmarkedWorkActivity.class));
        feed.findViewById(R.id.settingTextView).performClick();
        assertNotNull(nextIntent(feed, AccountSettingActivity.class));
    }
}
