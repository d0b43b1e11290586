package api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import global.GlobalVariable;
import pojo.PixivAccessToken;
import pojo.PixivAppApi;
import start.AppHost;

/** The token rule every Pixiv screen rests on, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RestApiManagerTest {

    /** A token the server refuses is dropped and replaced by signing in with the saved credentials; with none saved the call gives null. */
    @Test
    public void refusedTokenSignsInAgainWithTheSavedCredentials() throws Exception {
        AppHost.setUp();
        PixivAccessToken refused = new PixivAccessToken();
        refused.access_token = "not-issued";
        Field token = RestApiManager.class.getDeclaredField("_pixivAccessToken");
        Field expiry = RestApiManager.class.getDeclaredField("_pixivAccessTokenExpiry");
        token.setAccessible(true);
        expiry.setAccessible(true);
        token.set(null, refused);
        expiry.set(null, Long.MAX_VALUE);

        assertNull(RestApiManager.sharedInstance.getPixivAARanking(PixivAppApi.PixivAARankingMode.DAILY, null, null));

        token.set(null, refused);
        expiry.set(null, Long.MAX_VALUE);
        GlobalVariable._pixivUsername = "standin_user";
        GlobalVariable._pixivPassword = "standin-pass";
        assertNotNull(RestApiManager.sharedInstance.getPixivAARanking(PixivAppApi.PixivAARankingMode.DAILY, null, null));
    }
}
