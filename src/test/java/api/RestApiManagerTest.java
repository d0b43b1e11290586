package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import global.GlobalVariable;
import global.Network;
import pojo.PixivAccessToken;
import pojo.PixivAppApi;
import pojo.Post;
import start.AppHost;

/** RestApiManager against the stand-in server (test account from its data set). */
@RunWith(RobolectricTestRunner.class)
public class RestApiManagerTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        GlobalVariable._pixivUsername = "standin_user";
        GlobalVariable._pixivPassword = "standin-pass";
    }

    @Test
    public void signInWithGoodPasswordGivesTheAccountsToken() {
        PixivAccessToken token = RestApiManager.sharedInstance.requestNewPixivAccessToken("standin_user", "standin-pass", true);
        assertNotNull(token);
        assertEquals("standin_user", token.user.account);
        assertNotNull(token.device_token);
    }

    @Test
    public void signInWithWrongPasswordGivesNull() {
        assertNull(RestApiManager.sharedInstance.requestNewPixivAccessToken("standin_user", "wrong-pass", true));
    }

    @Test
    public void rankingPagesUntilNextUrlEnds() {
        Set<Integer> ids = new HashSet<>();
        int pages = 0;
        String next = null;
        do {
            PixivAppApi.PixivAAResponse page = RestApiManager.sharedInstance.getPixivAARanking(PixivAppApi.PixivAARankingMode.DAILY, null, next);
            assertNotNull(page);
            for (PixivAppApi.PixivAAWork work : page.illusts)
                assertTrue("repeated work " + work.id, ids.add(work.id));
            next = page.next_url;
            pages++;
        } while (next != null && pages < 100);
        assertNull(next);
        assertTrue(pages > 2);
    }

    @Test
    public void booruPostPageHoldsOnlyTheTagsPosts() {
        Post.FeedResponse response = RestApiManager.sharedInstance.getPost(Network.KONACHAN, 2, 100, new ArrayList<String>() {{
            add("landscape");
        }});
        assertNotNull(response);
        assertEquals(100, response.listPosts.size());
        for (Post.MoebooruPost post : response.listPosts)
            assertTrue(post.tags, (" " + post.tags + " ").contains(" landscape "));
        response.filterPost();
        assertFalse(response.listPosts.isEmpty());
    }

    @Test
    public void bookmarkedWorkShowsFirstInBookmarksUntilUnbookmarked() throws Exception {
        PixivAppApi.PixivAAWork work = null;
        for (PixivAppApi.PixivAAWork w : RestApiManager.sharedInstance.getPixivAARanking(PixivAppApi.PixivAARankingMode.WEEKLY, null, null).illusts)
            if (!w.is_bookmarked)
                work = w;
        assertNotNull(work);

        new RestApiManager.bookmarkIllustTask(work.id, work).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(work.is_bookmarked);
        assertEquals(work.id, RestApiManager.sharedInstance.getPixivAABookmarkedWork(null, null).illusts.get(0).id);

        new RestApiManager.unbookmarkIllustTask(work.id, work).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(work.is_bookmarked);
        assertFalse(work.id == RestApiManager.sharedInstance.getPixivAABookmarkedWork(null, null).illusts.get(0).id);
    }
}
