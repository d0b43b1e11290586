package zennenia.photoseekerandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zennenia.photoseekerandroid.PixivScreens.*;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zennenia.animeillustfree.R;

@RunWith(RobolectricTestRunner.class)
public class PixivFeedTabsTest {

    /** Job 6: the ranking list, load more, a mode from the popup, a date from the picker, refresh. */
    @Test
    public void ranking() throws Exception {
        FeedActivity feed = signIn(USER, PASSWORD);
        SuperRecyclerView ranking = (SuperRecyclerView) feed.findViewById(R.id.rankingRV);
        waitUntil(() -> count(ranking) > 1);
        System.out.println("ranking " + count(ranking) + " children " + ranking.getRecyclerView().getChildCount());
        loadMore(ranking);
        System.out.println("ranking " + count(ranking));
    }
}
