/*
 * Sends every network request of the app through one shared OkHttpClient and turns JSON answers
 * into the pojo types with one Gson. The blocking methods build a URL, run it through execute or
 * appApiCall, parse the body and return null when any step fails. getTenorGif and editPixivAccount
 * instead pass the answer to an OkHttp Callback. App API calls get their bearer token from
 * requestPixivAccessToken, which reuses the cached static token until it expires and otherwise
 * logs in with stored credentials; appApiCall drops a refused token and tries once more. The
 * Picasso getters store the application Context that the token refresh prefers over
 * GlobalVariable.mainContext for reading saved credentials.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import global.GlobalConstant;
import global.GlobalVariable;
import global.NetworkHost;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import pojo.Pixiv;
import pojo.PixivAccessToken;
import pojo.PixivAppApi;
import pojo.Pool;
import pojo.Post;
import pojo.Tag;

/**
 * Every request of the app: Pixiv OAuth, accounts and App API, the Moebooru boards and Tenor.
 * The sync members block (call them from doInBackground), never throw and return null on any
 * failure.
 */
public class RestApiManager {
    /**
     * The instance bookmarkStateTask posts through. Every field of the class is static, so every
     * instance shares the same token, client and Picasso objects.
     */
    public static RestApiManager sharedInstance = new RestApiManager();
    public static Gson _gson = new Gson();

    private static final String PIXIV_OAUTH_HOST = "https://oauth.secure.pixiv.net";
    private static final String PIXIV_ACCOUNTS_HOST = "https://accounts.pixiv.net";
    private static final String PIXIV_APP_API_HOST = "https://app-api.pixiv.net";
    private static final String TENOR_HOST = "https://api.tenor.com";
    // Placeholders: the project holds no real client id, secret or key.
    private static final String PIXIV_CLIENT_ID = "app-client-id";
    private static final String PIXIV_CLIENT_SECRET = "app-client-secret";
    private static final String TENOR_API_KEY = "app-tenor-key";

    /**
     * System property standin.server (e.g. http://127.0.0.1:18080): when set, every request goes
     * to that server with the original host as the first path segment; unset, hosts are untouched.
     */
    private static final HttpUrl STANDIN_SERVER = System.getProperty("standin.server") == null ? null : HttpUrl.parse(System.getProperty("standin.server"));

    /**
     * Every request of the class goes through this client, and so do both Picasso downloaders.
     * Connecting uses REQUEST_API_CONNECTION_TIMEOUT as is, while reads may take five times
     * REQUEST_API_SOCKET_TIMEOUT.
     */
    private static final OkHttpClient _client = new OkHttpClient.Builder()
            .connectTimeout(GlobalConstant.REQUEST_API_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(GlobalConstant.REQUEST_API_SOCKET_TIMEOUT * 5, TimeUnit.MILLISECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl url = request.url();
                    // Without STANDIN_SERVER, or for a URL that already targets its host and port,
                    // the request goes out unchanged, so a URL is never prefixed twice.
                    if (STANDIN_SERVER == null || (url.host().equals(STANDIN_SERVER.host()) && url.port() == STANDIN_SERVER.port()))
                        return chain.proceed(request);
                    HttpUrl standinUrl = STANDIN_SERVER.newBuilder()
                            .addPathSegment(url.host())
                            .addEncodedPathSegments(url.encodedPath().substring(1))
                            .encodedQuery(url.encodedQuery())
                            .build();
                    return chain.proceed(request.newBuilder().url(standinUrl).build());
                }
            })
            .build();

    /**
     * The token and its expiry are shared by all threads and are read and written only under the
     * lock on RestApiManager.class. An expiry of 0 makes any cached token count as expired.
     */
    private static PixivAccessToken _pixivAccessToken;
    private static long _pixivAccessTokenExpiry;
    /**
     * Set by the first getPixivPicasso or getFeedPicasso call; requestPixivAccessToken reads saved
     * credentials through it.
     */
    private static Context _context;

    private static Picasso _pixivPicasso;
    private static Picasso _feedPicasso;

    // ---------------------------------------------------------------- Pixiv OAuth and accounts

    /**
     * Logs in with username and password; the token becomes the cached one.
     */
    public PixivAccessToken requestNewPixivAccessToken(String username, String password, boolean getSecureUrl) {
        try {
            // A password grant. The device token is sent only once GlobalVariable knows it.
            FormBody.Builder form = new FormBody.Builder()
                    .add("client_id", PIXIV_CLIENT_ID)
                    .add("client_secret", PIXIV_CLIENT_SECRET)
                    .add("grant_type", "password")
                    .add("username", username)
                    .add("password", password)
                    .add("get_secure_url", getSecureUrl ? "true" : "false");
            if (GlobalVariable._pixivDeviceToken != null)
                form.add("device_token", GlobalVariable._pixivDeviceToken);
            Request request = new Request.Builder().url(PIXIV_OAUTH_HOST + "/auth/token").post(form.build()).build();
            // The token arrives wrapped under a "response" key. A failed call, a non-2xx status,
            // or an answer without an access_token all end in null, and the cache stays as it was.
            PixivAuthResponse authResponse = _gson.fromJson(execute(request), PixivAuthResponse.class);
            if (authResponse == null || authResponse.response == null || authResponse.response.access_token == null)
                return null;
            // Token and expiry change together under the lock, so a reader never sees a new token
            // paired with an old expiry.
            synchronized (RestApiManager.class) {
                _pixivAccessToken = authResponse.response;
                // expires_in is in seconds. For example, 3600 sets the expiry 3,600,000 ms from
                // now.
                _pixivAccessTokenExpiry = System.currentTimeMillis() + authResponse.response.expires_in * 1000L;
            }
            return authResponse.response;
        } catch (Exception e) {
            Log.e("RestApiManager", "requestNewPixivAccessToken: " + e);
            return null;
        }
    }

    /**
     * The cached token while it is valid, else a new one from the saved credentials.
     */
    public PixivAccessToken requestPixivAccessToken() {
        // The lock covers only this check. A login below runs outside it and can block on the
        // network.
        synchronized (RestApiManager.class) {
            if (_pixivAccessToken != null && System.currentTimeMillis() < _pixivAccessTokenExpiry)
                return _pixivAccessToken;
        }
        String username = GlobalVariable._pixivUsername;
        String password = GlobalVariable._pixivPassword;
        Context context = _context != null ? _context : GlobalVariable.mainContext;
        // If either value is missing, both are read again from preferences, so the pair comes from
        // one source. With no context at all, the login is skipped and null is returned.
        if ((username == null || password == null) && context != null) {
            SharedPreferences settings = context.getSharedPreferences(GlobalConstant.PREFS_NAME, Context.MODE_PRIVATE);
            username = settings.getString(GlobalConstant.SETTING_PIXIV_ACCOUNT_ID, null);
            password = settings.getString(GlobalConstant.SETTING_PIXIV_PASSWORD, null);
        }
        if (username == null || password == null)
            return null;
        // Asks for secure URLs, and a successful login replaces the cached token.
        return requestNewPixivAccessToken(username, password, true);
    }

    /**
     * Forces the next requestPixivAccessToken to log in again. appApiCall calls this when the
     * server refuses a token.
     */
    public static void removePixivAccessToken() {
        synchronized (RestApiManager.class) {
            _pixivAccessToken = null;
            _pixivAccessTokenExpiry = 0;
        }
    }

    public Pixiv.PixivProvisionalAccount createNewPixivProvisionalAccount(String nickname) {
        try {
            Request request = new Request.Builder().url(PIXIV_ACCOUNTS_HOST + "/api/provisional-accounts/create")
                    .post(new FormBody.Builder().add("user_name", nickname).add("ref", "android_app").build())
                    .build();
            // Null when the body is missing or unparsable, the error flag is set, or there is no
            // body field.
            Pixiv.PixivProvisionalAccount account = _gson.fromJson(execute(request), Pixiv.PixivProvisionalAccount.class);
            if (account == null || account.error || account.body == null)
                return null;
            return account;
        } catch (Exception e) {
            Log.e("RestApiManager", "createNewPixivProvisionalAccount: " + e);
            return null;
        }
    }

    /**
     * Asynchronous; null values are left unchanged. The callback gets the server's answer.
     */
    public void editPixivAccount(final String password, final String email, final String account, final Callback callback) {
        // Runs on its own thread because the token lookup and the call both block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder form = new FormBody.Builder();
                // The current password comes only from GlobalVariable, never from saved
                // preferences.
                if (GlobalVariable._pixivPassword != null)
                    form.add("current_password", GlobalVariable._pixivPassword);
                if (password != null)
                    form.add("new_password", password);
                if (email != null)
                    form.add("new_mail_address", email);
                if (account != null)
                    form.add("new_user_account", account);
                Request.Builder builder = new Request.Builder().url(PIXIV_ACCOUNTS_HOST + "/api/account/edit").post(form.build());
                PixivAccessToken token = requestPixivAccessToken();
                // Without a token, the edit is still sent, but with no Authorization header.
                if (token != null)
                    builder.header("Authorization", "Bearer " + token.access_token);
                Call call = _client.newCall(builder.build());
                Response response;
                try {
                    response = call.execute();
                } catch (IOException e) {
                    // A network failure goes to onFailure on this background thread, and nothing
                    // else follows.
                    callback.onFailure(call, e);
                    return;
                }
                try {
                    // onResponse also gets non-2xx answers. The response is closed once onResponse
                    // returns, so the callback must read the body inside it.
                    callback.onResponse(call, response);
                } catch (IOException e) {
                    Log.e("RestApiManager", "editPixivAccount: " + e);
                } finally {
                    response.close();
                }
            }
        }).start();
    }

    // ---------------------------------------------------------------- Pixiv App API

    public PixivAppApi.PixivAAResponse getPixivAARanking(String mode, String date, String nextUrl) {
        // A nextUrl from the previous page already carries mode and date. When it is given, it is
        // fetched as is and the other arguments are ignored; every paging getter here follows this
        // rule.
        HttpUrl.Builder url = appApiUrl("v1/illust/ranking").addQueryParameter("mode", mode);
        if (date != null)
            url.addQueryParameter("date", date);
        return appApiGet(nextUrl != null ? nextUrl : url.build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    public PixivAppApi.PixivAAResponse getPixivAARecommendedWork(String nextUrl) {
        return appApiGet(nextUrl != null ? nextUrl : appApiUrl("v1/illust/recommended").build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    public PixivAppApi.PixivAAResponse getPixivAAWorkFromFollowing(String nextUrl) {
        return appApiGet(nextUrl != null ? nextUrl : appApiUrl("v2/illust/follow").addQueryParameter("restrict", "public").build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    /**
     * restrict: "public" or "private"; null means public.
     */
    public PixivAppApi.PixivAAResponse getPixivAABookmarkedWork(String nextUrl, String restrict) {
        // Without a token, ownListUrl yields null and no request is made.
        String url = nextUrl != null ? nextUrl : ownListUrl("v1/user/bookmarks/illust", restrict);
        return url == null ? null : appApiGet(url, PixivAppApi.PixivAAResponse.class);
    }

    public PixivAppApi.PixivAAResponse getPixivAASearchResult(String word, String searchTarget, String sort, String duration, String nextUrl) {
        HttpUrl.Builder url = appApiUrl("v1/search/illust").addQueryParameter("word", word)
                .addQueryParameter("search_target", searchTarget).addQueryParameter("sort", sort);
        if (duration != null)
            url.addQueryParameter("duration", duration);
        return appApiGet(nextUrl != null ? nextUrl : url.build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    public PixivAppApi.PixivAAUserDetail getPixivAAUserDetail(long userId) {
        return appApiGet(appApiUrl("v1/user/detail").addQueryParameter("user_id", String.valueOf(userId)).build().toString(), PixivAppApi.PixivAAUserDetail.class);
    }

    public PixivAppApi.PixivAAResponse getPixivAAUserWork(long userId, String type, String nextUrl) {
        return appApiGet(nextUrl != null ? nextUrl : appApiUrl("v1/user/illusts").addQueryParameter("user_id", String.valueOf(userId))
                .addQueryParameter("type", type).build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    public PixivAppApi.PixivAAResponse getPixivAARelatedWork(int illustId, String nextUrl) {
        return appApiGet(nextUrl != null ? nextUrl : appApiUrl("v2/illust/related").addQueryParameter("illust_id", String.valueOf(illustId)).build().toString(), PixivAppApi.PixivAAResponse.class);
    }

    /**
     * restrict: "public" or "private"; null means public.
     */
    public PixivAppApi.PixivAAUserPreviewResponse getPixivAAFollowingArtist(String nextUrl, String restrict) {
        String url = nextUrl != null ? nextUrl : ownListUrl("v1/user/following", restrict);
        return url == null ? null : appApiGet(url, PixivAppApi.PixivAAUserPreviewResponse.class);
    }

    /**
     * The first page of one of the signed-in user's own lists; null without a token.
     */
    private String ownListUrl(String path, String restrict) {
        PixivAccessToken token = requestPixivAccessToken();
        if (token == null || token.user == null)
            return null;
        // The user id comes from the token's user, so the list is always the signed-in user's.
        return appApiUrl(path).addQueryParameter("user_id", token.user.id)
                .addQueryParameter("restrict", restrict != null ? restrict : "public").build().toString();
    }

    /**
     * True when the server took the follow.
     */
    public boolean followArtist(long userId) {
        // True only for a 2xx answer with a body. Having no token, a refusal and a network failure
        // all give false.
        return appApiPost("v1/user/follow/add", new FormBody.Builder().add("user_id", String.valueOf(userId)).add("restrict", "public").build()) != null;
    }

    public boolean unfollowArtist(long userId) {
        return appApiPost("v1/user/follow/delete", new FormBody.Builder().add("user_id", String.valueOf(userId)).build()) != null;
    }

    /**
     * Bookmarks the work; on success work.is_bookmarked becomes true.
     */
    public static class bookmarkIllustTask extends bookmarkStateTask {
        public bookmarkIllustTask(int illustId, PixivAppApi.PixivAAWork work) {
            super("v2/illust/bookmark/add", new FormBody.Builder().add("illust_id", String.valueOf(illustId)).add("restrict", "public").build(), work, true);
        }
    }

    /**
     * Removes the bookmark; on success work.is_bookmarked becomes false.
     */
    public static class unbookmarkIllustTask extends bookmarkStateTask {
        public unbookmarkIllustTask(int illustId, PixivAppApi.PixivAAWork work) {
            super("v1/illust/bookmark/delete", new FormBody.Builder().add("illust_id", String.valueOf(illustId)).build(), work, false);
        }
    }

    /**
     * Posts the bookmark change; on success the work takes the new state.
     */
    static class bookmarkStateTask extends AsyncTask<Void, Void, Boolean> {
        final String path;
        final FormBody body;
        final PixivAppApi.PixivAAWork work;
        final boolean bookmarked;

        bookmarkStateTask(String path, FormBody body, PixivAppApi.PixivAAWork work, boolean bookmarked) {
            this.path = path;
            this.body = body;
            this.work = work;
            this.bookmarked = bookmarked;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread, through the shared instance.
            return sharedInstance.appApiPost(path, body) != null;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Runs on the main thread. The work keeps its old flag when the post fails, and a null
            // work is allowed.
            if (done && work != null)
                work.is_bookmarked = bookmarked;
        }
    }

    // ---------------------------------------------------------------- Moebooru boards

    public Post.FeedResponse getPost(String network, int page, int limit, List<String> tags) {
        try {
            // page and limit are sent as given.
            HttpUrl.Builder url = boardUrl(network, "post.json")
                    .addQueryParameter("page", String.valueOf(page)).addQueryParameter("limit", String.valueOf(limit));
            if (tags != null && tags.size() > 0)
                url.addQueryParameter("tags", TextUtils.join(" ", tags));
            Post.MoebooruPost[] posts = _gson.fromJson(execute(new Request.Builder().url(url.build()).build()), Post.MoebooruPost[].class);
            if (posts == null)
                return null;
            // Copied into an ArrayList because Arrays.asList has a fixed size, so the caller can
            // add and remove posts.
            return new Post.FeedResponse(new ArrayList<Post.MoebooruPost>(Arrays.asList(posts)), 0);
        } catch (Exception e) {
            Log.e("RestApiManager", "getPost: " + e);
            return null;
        }
    }

    public List<Pool.MoebooruPool> getPool(String network, int page, String query) {
        try {
            HttpUrl.Builder url = boardUrl(network, "pool.json")
                    .addQueryParameter("page", String.valueOf(page));
            if (query != null)
                url.addQueryParameter("query", query);
            Pool.MoebooruPool[] pools = _gson.fromJson(execute(new Request.Builder().url(url.build()).build()), Pool.MoebooruPool[].class);
            if (pools == null)
                return null;
            List<Pool.MoebooruPool> list = new ArrayList<Pool.MoebooruPool>();
            for (Pool.MoebooruPool pool : pools) {
                // Each pool records which board it came from, since the JSON does not carry it.
                pool.network = network;
                list.add(pool);
            }
            return list;
        } catch (Exception e) {
            Log.e("RestApiManager", "getPool: " + e);
            return null;
        }
    }

    public Pool.MoebooruPool getPoolDetail(String network, int poolId) {
        try {
            HttpUrl url = boardUrl(network, "pool/show.json")
                    .addQueryParameter("id", String.valueOf(poolId)).build();
            Pool.MoebooruPool pool = _gson.fromJson(execute(new Request.Builder().url(url).build()), Pool.MoebooruPool.class);
            if (pool == null)
                return null;
            pool.network = network;
            // Callers always get a list of posts, empty when the answer has none.
            if (pool.posts == null)
                pool.posts = new ArrayList<Post.MoebooruPost>();
            return pool;
        } catch (Exception e) {
            Log.e("RestApiManager", "getPoolDetail: " + e);
            return null;
        }
    }

    /**
     * Tags related to each word of query (space separated), each name once. type: a
     * Tag.TagType value, or null for every type.
     */
    public List<Tag> getRelatedTag(String network, String query, String type) {
        try {
            HttpUrl.Builder url = boardUrl(network, "tag/related.json")
                    .addQueryParameter("tags", query);
            if (type != null)
                url.addQueryParameter("type", type);
            String json = execute(new Request.Builder().url(url.build()).build());
            if (json == null)
                return null;
            // Each key of the answer holds an array of tag arrays, and Tag.parseTag reads each
            // inner array.
            JSONObject object = new JSONObject(json);
            List<Tag> tags = new ArrayList<Tag>();
            Set<String> names = new HashSet<String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                JSONArray array = object.getJSONArray(keys.next());
                for (int i = 0; i < array.length(); i++) {
                    Tag tag = Tag.parseTag(array.getJSONArray(i));
                    // names.add is false for a name seen before, so the first tag seen under a
                    // name wins across all keys. Tags without a name are dropped.
                    if (tag.name != null && names.add(tag.name))
                        tags.add(tag);
                }
            }
            return tags;
        } catch (Exception e) {
            Log.e("RestApiManager", "getRelatedTag: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- Tenor

    /**
     * The JSON text of a Tenor v1 search (random when random is true) for query, or the app's
     * default query when it is null; pos is the page cursor (null for the first page).
     */
    public String getTenorGifSync(String query, String pos, String filter, boolean random) {
        try {
            // The query, pos and filter defaults are applied in tenorRequest.
            return execute(tenorRequest(query, pos, filter, random));
        } catch (Exception e) {
            Log.e("RestApiManager", "getTenorGifSync: " + e);
            return null;
        }
    }

    public void getTenorGif(String query, String pos, String filter, Callback callback) {
        // Never random. The callback runs on an OkHttp thread, and non-2xx answers also arrive
        // through onResponse.
        _client.newCall(tenorRequest(query, pos, filter, false)).enqueue(callback);
    }

    private Request tenorRequest(String query, String pos, String filter, boolean random) {
        // With query and pos both null, this builds
        // /v1/search?key=…&q=TENOR_SEARCH_QUERY&limit=TENOR_LIMIT. safesearch is added only when
        // filter is set.
        HttpUrl.Builder url = HttpUrl.parse(TENOR_HOST).newBuilder().addPathSegment("v1").addPathSegment(random ? "random" : "search")
                .addQueryParameter("key", TENOR_API_KEY)
                .addQueryParameter("q", query != null ? query : GlobalConstant.TENOR_SEARCH_QUERY)
                .addQueryParameter("limit", String.valueOf(GlobalConstant.TENOR_LIMIT));
        if (pos != null)
            url.addQueryParameter("pos", pos);
        if (filter != null)
            url.addQueryParameter("safesearch", filter);
        return new Request.Builder().url(url.build()).build();
    }

    // ---------------------------------------------------------------- Picasso

    /**
     * One Picasso for Pixiv images: they are served only with the Pixiv referer.
     */
    public static synchronized Picasso getPixivPicasso(Context ctx) {
        // ctx is used only on the first call, and later calls return the same Picasso. The
        // application context is kept so no Activity is held.
        if (_pixivPicasso == null) {
            _context = ctx.getApplicationContext();
            // newBuilder shares the base client's connection pool and keeps its URL rewrite, then
            // adds the Referer on every image request.
            OkHttpClient client = _client.newBuilder().addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    return chain.proceed(chain.request().newBuilder().header("Referer", Pixiv.PixivReferer()).build());
                }
            }).build();
            _pixivPicasso = new Picasso.Builder(_context).downloader(new OkHttp3Downloader(client)).build();
        }
        return _pixivPicasso;
    }

    public static synchronized Picasso getFeedPicasso(Context ctx) {
        if (_feedPicasso == null) {
            // Also sets _context, so either getter gives the token refresh a context.
            _context = ctx.getApplicationContext();
            _feedPicasso = new Picasso.Builder(_context).downloader(new OkHttp3Downloader(_client)).build();
        }
        return _feedPicasso;
    }

    // ---------------------------------------------------------------- helpers

    private static class PixivAuthResponse {
        /**
         * Gson maps the "response" object of the token answer to this field.
         */
        PixivAccessToken response;
    }

    private static HttpUrl.Builder boardUrl(String network, String path) {
        // If the host for network does not parse, HttpUrl.parse returns null. The resulting
        // NullPointerException lands in the board methods' catch, and they return null.
        return HttpUrl.parse(NetworkHost.getNetworkHost(network)).newBuilder().addPathSegments(path);
    }

    private static HttpUrl.Builder appApiUrl(String path) {
        return HttpUrl.parse(PIXIV_APP_API_HOST).newBuilder().addPathSegments(path);
    }

    /**
     * The body of a 2xx answer, else null. Throws IOException when the call fails.
     */
    private static String execute(Request request) throws IOException {
        // An IOException from the call reaches the caller. The body is read before the finally
        // block closes the response.
        Response response = _client.newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null)
                return null;
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * An App API call with the bearer token. When the server refuses the token (400/401), the
     * token is dropped and the call is made once more with a new one. Null on any failure.
     */
    private String appApiCall(String url, FormBody body) {
        try {
            // At most two tries. For example, a 401 on the first try drops the token, and the
            // second try logs in afresh; a second 401 drops that token too, and the method returns
            // null.
            for (int attempt = 0; attempt < 2; attempt++) {
                PixivAccessToken token = requestPixivAccessToken();
                // Without credentials or a successful login, nothing is sent.
                if (token == null)
                    return null;
                Request.Builder builder = new Request.Builder().url(url)
                        .header("Authorization", "Bearer " + token.access_token)
                        .header("Referer", Pixiv.PixivReferer());
                // Without a body the request stays a GET.
                if (body != null)
                    builder.post(body);
                Response response = _client.newCall(builder.build()).execute();
                try {
                    if (response.isSuccessful() && response.body() != null)
                        return response.body().string();
                    // Any other failing status returns null at once and keeps the cached token.
                    if (response.code() != 400 && response.code() != 401)
                        return null;
                } finally {
                    response.close();
                }
                // Reached only after a 400 or 401.
                removePixivAccessToken();
            }
        } catch (Exception e) {
            Log.e("RestApiManager", "appApiCall: " + e);
        }
        return null;
    }

    private <T> T appApiGet(String url, Class<T> type) {
        try {
            // Gson turns a null body into null, and a malformed body is caught here.
            return _gson.fromJson(appApiCall(url, null), type);
        } catch (Exception e) {
            Log.e("RestApiManager", "appApiGet: " + e);
            return null;
        }
    }

    private String appApiPost(String path, FormBody body) {
        // path is relative to the App API host, e.g. "v1/user/follow/add".
        return appApiCall(appApiUrl(path).build().toString(), body);
    }
}
