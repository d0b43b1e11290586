/*
 * Stand-in server: a small local replacement for Pixiv's OAuth, accounts and App API, the Moebooru
 * boards (yande.re, konachan) and Tenor v1 search/random, for runs and tests where the real services
 * can't be reached. Made-up data (data.json next to this file), real rules: passwords checked, tokens
 * issued and expiring, bookmarks and follows stored per user, paging that ends, generated images.
 * RestApiManager sends requests here when the system property standin.server is set, with the
 * original host as the first path segment: http://127.0.0.1:18080/<host>/<path>?<query>.
 * Run alone (after mvn test-compile, with Gson on the class path; README.md gives the command):
 * java -cp target/classes:<gson-2.8.5.jar> standin.StandInServer 18080
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
    static final String PIXIV_REFERER = "https://app-api.pixiv.net/";
    static final int PIXIV_PAGE = 30;
    static final long TOKEN_SECONDS = 3600;
    static final Pattern USERS_TAG = Pattern.compile("^(.*?)(\\d+)users\u5165\u308a$");

    private static HttpServer server;
    private static StandInServer instance;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        if (server != null)
            System.out.println("Stand-in server on http://127.0.0.1:" + port);
    }

    /** Starts the server once (again after stop, with the data it held); a port already taken by a running stand-in is left to it. */
    public static synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        if (instance == null)
            instance = new StandInServer();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            System.err.println("Stand-in server: port " + port + " in use, assuming a stand-in runs there");
            return;
        }
        server.createContext("/", exchange -> instance.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    // ------------------------------------------------------------------ data

    static class User {
        long id; String account, name, password, mail, deviceToken; boolean provisional;
        Map<Integer, String> bookmarks = new LinkedHashMap<>();   // illust id -> restrict, oldest first
        Set<Long> following = new LinkedHashSet<>();                // artist ids, oldest first
    }
    static class Artist { long id; String account, name, gender, region, birth, comment; boolean rookie; }
    static class Work { int id, width, height, pages, bookmarks, views; String title, type, caption; Artist artist; List<String> tags = new ArrayList<>(); List<String> tools; LocalDate date; }
    static class BooruPost { int id, score, width, height; String tags, author, rating, status, board; }
    static class BooruPool { int id, userId; String name, description; List<BooruPost> posts = new ArrayList<>(); }
    static class Board { List<BooruPost> posts = new ArrayList<>(); List<BooruPool> pools = new ArrayList<>(); }
    static class Gif { long id; String title; List<String> words = new ArrayList<>(); int w, h; int shared; }
    static class Session { User user; long expiresAt; }

    final JsonObject data;
    final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    final LocalDate today = LocalDate.now();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Artist> artists = new ArrayList<>();
    final Map<Long, Artist> artistById = new HashMap<>();
    final List<Work> works = new ArrayList<>();           // newest first
    final Map<Integer, Work> workById = new HashMap<>();
    final Map<Integer, Integer> extraBookmarks = new HashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final List<Gif> gifs = new ArrayList<>();
    final int[] usersBands;
    final Map<String, String> tagTypes = new HashMap<>();
    final Random random = new Random();

    StandInServer() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            if (in == null)
                throw new IOException("standin/data.json not on the class path");
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject px = data.getAsJsonObject("pixiv");
        usersBands = ints(px.getAsJsonArray("users_bands"));
        buildPixiv(px);
        buildBoorus(data.getAsJsonObject("boorus"));
        buildGifs(data.getAsJsonObject("tenor"));
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            User u = new User();
            u.id = a.get("id").getAsLong();
            u.account = a.get("account").getAsString();
            u.name = a.get("name").getAsString();
            u.password = a.get("password").getAsString();
            u.mail = a.get("mail").getAsString();
            for (int i = 0; i < a.get("follow_artists").getAsInt(); i++)
                u.following.add(artists.get(i).id);
            int seeded = a.get("seed_bookmarks").getAsInt();
            String miku = strings(px.getAsJsonArray("main_tags")).get(2);
            for (int i = works.size() - 1; i >= 0 && u.bookmarks.size() < seeded; i--)
                if (works.get(i).tags.contains(miku))
                    u.bookmarks.put(works.get(i).id, "public");
            users.put(u.account, u);
        }
    }

    void buildPixiv(JsonObject px) {
        Random r = new Random(7);
        List<String> names = strings(px.getAsJsonArray("artist_names"));
        List<String> genders = strings(px.getAsJsonArray("genders"));
        List<String> regions = strings(px.getAsJsonArray("regions"));
        List<String> births = strings(px.getAsJsonArray("births"));
        List<String> comments = strings(px.getAsJsonArray("comments"));
        int artistCount = px.get("artists").getAsInt();
        for (int i = 0; i < artistCount; i++) {
            Artist a = new Artist();
            a.id = px.get("first_artist_id").getAsLong() + i;
            a.name = names.get(i % names.size()) + " " + (i / names.size() + 1);
            a.account = names.get(i % names.size()).toLowerCase(Locale.ROOT) + "_" + (i + 1);
            a.gender = genders.get(i % genders.size());
            a.region = regions.get(i % regions.size());
            a.birth = births.get(i % births.size());
            a.comment = comments.get(i % comments.size());
            a.rookie = i % 4 == 3;
            artists.add(a);
            artistById.put(a.id, a);
        }
        int prolific = px.get("prolific_artists").getAsInt();
        List<String> mainTags = strings(px.getAsJsonArray("main_tags"));
        List<String> extraTags = strings(px.getAsJsonArray("extra_tags"));
        List<String> titleWords = strings(px.getAsJsonArray("title_words"));
        List<String> tools = strings(px.getAsJsonArray("tools"));
        int[] bookmarks = ints(px.getAsJsonArray("bookmarks"));
        JsonArray sizes = px.getAsJsonArray("sizes");
        int perDay = px.get("works_per_day").getAsInt();
        int total = perDay * px.get("days").getAsInt();
        for (int i = 0; i < total; i++) {
            Work w = new Work();
            w.id = px.get("first_work_id").getAsInt() + total - 1 - i;
            w.date = today.minusDays(1 + i / perDay);
            w.artist = artists.get(i % 2 == 0 ? r.nextInt(prolific) : prolific + r.nextInt(artistCount - prolific));
            w.type = i % 3 == 0 ? "manga" : "illust";
            w.tags.add(mainTags.get(i % mainTags.size()));
            for (int k = 1 + r.nextInt(3); k > 0; k--) {
                String t = extraTags.get(r.nextInt(extraTags.size()));
                if (!w.tags.contains(t))
                    w.tags.add(t);
            }
            w.title = titleWords.get(r.nextInt(titleWords.size())) + " " + titleWords.get(r.nextInt(titleWords.size()));
            w.caption = "A made-up work about " + w.tags.get(0) + ".";
            w.bookmarks = bookmarks[(i / mainTags.size()) % bookmarks.length] + r.nextInt(300);
            w.views = w.bookmarks * 8 + r.nextInt(1000);
            JsonArray size = sizes.get(r.nextInt(sizes.size())).getAsJsonArray();
            w.width = size.get(0).getAsInt();
            w.height = size.get(1).getAsInt();
            w.pages = i % 5 == 0 ? 3 : 1;
            w.tools = new ArrayList<>(Arrays.asList(tools.get(r.nextInt(tools.size()))));
            works.add(w);
            workById.put(w.id, w);
        }
    }

    void buildBoorus(JsonObject bj) {
        List<String> mainTags = strings(bj.getAsJsonArray("main_tags"));
        List<String> extraTags = strings(bj.getAsJsonArray("extra_tags"));
        List<String> filterTags = strings(bj.getAsJsonArray("filter_tags"));
        List<String> authors = strings(bj.getAsJsonArray("authors"));
        List<String> poolNames = strings(bj.getAsJsonArray("pool_names"));
        String ratings = bj.get("ratings").getAsString();
        for (Map.Entry<String, JsonElement> t : bj.getAsJsonObject("tag_types").entrySet())
            tagTypes.put(t.getKey(), t.getValue().getAsString());
        int count = bj.get("posts").getAsInt();
        for (Map.Entry<String, JsonElement> e : bj.getAsJsonObject("boards").entrySet()) {
            JsonObject cfg = e.getValue().getAsJsonObject();
            Random r = new Random(cfg.get("seed").getAsLong());
            Board board = new Board();
            for (int i = 0; i < count; i++) {
                BooruPost p = new BooruPost();
                p.board = e.getKey();
                p.id = cfg.get("first_post_id").getAsInt() + count - 1 - i;
                List<String> tags = new ArrayList<>();
                tags.add(mainTags.get(i % mainTags.size()));
                for (int k = 1 + r.nextInt(3); k > 0; k--) {
                    String t = extraTags.get(r.nextInt(extraTags.size()));
                    if (!tags.contains(t))
                        tags.add(t);
                }
                if (i % 17 == 5)
                    tags.add(filterTags.get(i % filterTags.size()));
                Collections.sort(tags);
                p.tags = String.join(" ", tags);
                p.author = authors.get(r.nextInt(authors.size()));
                p.score = r.nextInt(200);
                p.rating = String.valueOf(ratings.charAt(i % ratings.length()));
                p.status = i % 13 == 4 ? "pending" : "active";
                p.width = r.nextBoolean() ? 1600 : 1000;
                p.height = r.nextBoolean() ? 1000 : 1400;
                board.posts.add(p);
            }
            int pools = bj.get("pools").getAsInt();
            for (int i = 0; i < pools; i++) {
                BooruPool pool = new BooruPool();
                pool.id = 3000 + pools - i + (int) cfg.get("seed").getAsLong() * 1000;
                pool.name = poolNames.get(i % poolNames.size()) + "_" + (i / poolNames.size() + 1);
                pool.description = "Made-up pool " + pool.name.replace('_', ' ');
                pool.userId = 100 + i % 7;
                for (int k = 0, n = 8 + r.nextInt(13); k < n; k++)
                    pool.posts.add(board.posts.get((i * 13 + k * 3) % board.posts.size()));
                board.pools.add(pool);
            }
            boards.put(e.getKey(), board);
        }
    }

    void buildGifs(JsonObject tj) {
        Random r = new Random(3);
        List<String> words = strings(tj.getAsJsonArray("words"));
        JsonArray dims = tj.getAsJsonArray("dims");
        for (int i = 0, n = tj.get("gifs").getAsInt(); i < n; i++) {
            Gif g = new Gif();
            g.id = tj.get("first_id").getAsLong() + i;
            if (i % 3 != 2)
                g.words.add("anime");
            for (int k = 1 + r.nextInt(2); k > 0; k--) {
                String w = words.get(r.nextInt(words.size()));
                if (!g.words.contains(w))
                    g.words.add(w);
            }
            g.title = String.join(" ", g.words);
            JsonArray d = dims.get(i % dims.size()).getAsJsonArray();
            g.w = d.get(0).getAsInt();
            g.h = d.get(1).getAsInt();
            g.shared = r.nextInt(5000);
            gifs.add(g);
        }
    }

    // ------------------------------------------------------------------ HTTP

    static class Reply {
        int code; String type; byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    /** One request: what it asked for, with the original host split off the path. */
    class Req {
        HttpExchange ex; String host, path, base; Map<String, String> query, form;
        String bearer() {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }
        String q(String name) { return query.get(name); }
        int qi(String name, int def) {
            try { return query.containsKey(name) ? Integer.parseInt(query.get(name)) : def; } catch (NumberFormatException e) { return def; }
        }
        String f(String name) { return form.get(name); }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.ex = ex;
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = raw.substring(1).split("/", 2);
            req.host = parts[0];
            req.path = "/" + (parts.length > 1 ? parts[1] : "");
            req.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            req.query = parseForm(ex.getRequestURI().getRawQuery());
            req.form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = route(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(500, error("server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    Reply route(Req req) {
        String p = req.path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif"))
            return image(req);
        synchronized (this) {
            if (req.host.contains("oauth"))
                return req.path.equals("/auth/token") ? token(req) : notFound();
            if (req.host.contains("accounts"))
                return accounts(req);
            if (req.host.contains("app-api"))
                return appApi(req);
            if (req.host.contains("tenor"))
                return tenor(req);
            if (req.host.contains("yande.re") || req.host.contains("konachan") || req.host.contains("donmai"))
                return booru(req);
            return notFound();
        }
    }

    // ------------------------------------------------------------------ Pixiv OAuth and accounts

    Reply token(Req req) {
        // Only the presence of the client fields is checked, and only the password grant is
        // accepted, so the refresh_token issued below can't be traded for a new access token here
        // as it can with the service's refresh_token grant.
        if (isEmpty(req.f("client_id")) || isEmpty(req.f("client_secret")))
            return json(400, pixivError("invalid_client"));
        if (!"password".equals(req.f("grant_type")))
            return json(400, pixivError("unsupported_grant_type"));
        User user = null;
        for (User u : users.values())
            if (u.account.equals(req.f("username")) || (u.mail != null && u.mail.equalsIgnoreCase(nz(req.f("username")))))
                user = u;
        if (user == null || !user.password.equals(req.f("password")))
            return json(400, pixivError("invalid_grant: check the username and password"));
        if (user.deviceToken == null)
            user.deviceToken = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session();
        s.user = user;
        s.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("access_token", token);
        t.put("expires_in", TOKEN_SECONDS);
        t.put("token_type", "bearer");
        t.put("scope", "");
        t.put("refresh_token", UUID.randomUUID().toString());
        Map<String, Object> u = new LinkedHashMap<>();
        Map<String, Object> img = new LinkedHashMap<>();
        for (String size : new String[]{"px_16x16", "px_50x50", "px_170x170"})
            img.put(size, avatar(req, user.id));
        u.put("profile_image_urls", img);
        u.put("id", String.valueOf(user.id));
        u.put("name", user.name);
        u.put("account", user.account);
        u.put("mail_address", user.mail);
        u.put("is_premium", false);
        u.put("x_restrict", 0);
        u.put("is_mail_authorized", user.mail != null);
        t.put("user", u);
        t.put("device_token", user.deviceToken);
        return json(200, map("response", t));
    }

    Reply accounts(Req req) {
        if (req.path.equals("/api/provisional-accounts/create")) {
            String nick = req.f("user_name");
            if (isEmpty(nick) || nick.length() > 15)
                return json(400, accountReply(true, "user_name must be 1 to 15 characters", null));
            User u = new User();
            u.id = 9100000 + users.size();
            do {
                u.account = "user_" + randomText(8);
            } while (users.containsKey(u.account));
            u.name = nick;
            u.password = randomText(10);
            u.provisional = true;
            u.deviceToken = UUID.randomUUID().toString().replace("-", "");
            users.put(u.account, u);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("user_account", u.account);
            body.put("password", u.password);
            body.put("device_token", u.deviceToken);
            return json(200, accountReply(false, "", body));
        }
        if (req.path.equals("/api/account/edit")) {
            User u = sessionUser(req);
            if (u == null)
                return json(401, accountReply(true, "invalid token", null));
            if (!u.password.equals(req.f("current_password")))
                return json(400, accountReply(true, "current_password is wrong", null));
            String mail = req.f("new_mail_address"), pass = req.f("new_password"), account = req.f("new_user_account");
            if (mail != null && !mail.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))
                return json(400, accountReply(true, "new_mail_address is not valid", null));
            if (pass != null && (pass.length() < 6 || pass.length() > 72))
                return json(400, accountReply(true, "new_password must be 6 to 72 characters", null));
            if (account != null && !account.equals(u.account)) {
                if (!account.matches("^[A-Za-z0-9_-]{3,64}$") || users.containsKey(account))
                    return json(400, accountReply(true, "new_user_account is not valid or taken", null));
                users.remove(u.account);
                u.account = account;
                u.provisional = false;
                users.put(account, u);
            }
            if (mail != null)
                u.mail = mail;
            if (pass != null)
                u.password = pass;
            return json(200, accountReply(false, "", map()));
        }
        return notFound();
    }

    // ------------------------------------------------------------------ Pixiv App API

    User sessionUser(Req req) {
        Session s = sessions.get(req.bearer());
        if (s == null)
            return null;
        if (System.currentTimeMillis() > s.expiresAt) {
            sessions.remove(req.bearer());
            return null;
        }
        return s.user;
    }

    Reply appApi(Req req) {
        User user = sessionUser(req);
        if (user == null)
            return json(400, pixivError("Error occurred at the OAuth process. Please check your Access Token."));
        switch (req.path) {
            case "/v1/illust/ranking": return illustPage(req, user, ranking(req.q("mode"), req.q("date")));
            case "/v1/illust/recommended": return illustPage(req, user, recommended(user));
            case "/v2/illust/follow": return illustPage(req, user, byFollowed(user));
            case "/v1/user/bookmarks/illust": {
                User owner = userById(parseLong(req.q("user_id")));
                if (owner == null)
                    return json(404, pixivError("user not found"));
                // Bookmark pages go through illustPage, so their next_url pages by offset, where
                // the service's bookmark listing pages by max_bookmark_id.
                return illustPage(req, user, bookmarked(owner, req.q("restrict") != null ? req.q("restrict") : "public"));
            }
            case "/v1/search/illust": return illustPage(req, user, search(req.q("word"), req.q("search_target"), req.q("sort"), req.q("duration")));
            case "/v1/user/illusts": {
                Artist a = artistById.get(parseLong(req.q("user_id")));
                if (a == null)
                    return json(404, pixivError("user not found"));
                List<Work> list = new ArrayList<>();
                for (Work w : works)
                    if (w.artist == a && (req.q("type") == null || w.type.equals(req.q("type"))))
                        list.add(w);
                return illustPage(req, user, list);
            }
            case "/v2/illust/related": {
                Work w = workById.get((int) parseLong(req.q("illust_id")));
                if (w == null)
                    return json(404, pixivError("illust not found"));
                return illustPage(req, user, related(w));
            }
            case "/v1/user/detail": return userDetail(req, user);
            case "/v1/user/following": return following(req, user);
            case "/v1/user/follow/add":
            case "/v1/user/follow/delete": {
                Artist a = artistById.get(parseLong(req.f("user_id")));
                if (a == null)
                    return json(404, pixivError("user not found"));
                // The restrict field is ignored, so every follow made here is public; the service
                // also takes private follows.
                if (req.path.endsWith("add"))
                    user.following.add(a.id);
                else
                    user.following.remove(a.id);
                return json(200, map());
            }
            case "/v2/illust/bookmark/add":
            case "/v1/illust/bookmark/delete": {
                Work w = workById.get((int) parseLong(req.f("illust_id")));
                if (w == null)
                    return json(404, pixivError("illust not found"));
                boolean had = user.bookmarks.containsKey(w.id);
                if (req.path.endsWith("add")) {
                    user.bookmarks.remove(w.id);
                    user.bookmarks.put(w.id, req.f("restrict") != null ? req.f("restrict") : "public");
                    if (!had)
                        extraBookmarks.merge(w.id, 1, Integer::sum);
                } else if (had) {
                    user.bookmarks.remove(w.id);
                    extraBookmarks.merge(w.id, -1, Integer::sum);
                }
                return json(200, map());
            }
        }
        return notFound();
    }

    /** Ranking of the works in the mode's window ending on date (default yesterday), most bookmarked first. */
    List<Work> ranking(String mode, String date) {
        mode = mode != null ? mode : "day";
        LocalDate end;
        try {
            end = date != null ? LocalDate.parse(date) : today.minusDays(1);
        } catch (Exception e) {
            end = today.minusDays(1);
        }
        int span = mode.startsWith("week") ? 7 : mode.startsWith("month") ? 30 : 1;
        LocalDate start = end.minusDays(span - 1);
        List<Work> list = new ArrayList<>();
        for (Work w : works) {
            if (w.date.isBefore(start) || w.date.isAfter(end))
                continue;
            if ((mode.equals("day_male") && !w.artist.gender.equals("male")) || (mode.equals("day_female") && !w.artist.gender.equals("female"))
                    || (mode.equals("week_original") && !w.tags.contains(mainTag(1))) || (mode.equals("week_rookie") && !w.artist.rookie))
                continue;
            list.add(w);
        }
        list.sort(Comparator.comparingInt((Work w) -> -bookmarks(w)).thenComparingInt(w -> -w.id));
        return list.size() > 500 ? new ArrayList<>(list.subList(0, 500)) : list;
    }

    /** Works sharing tags with the user's bookmarks (most shared first), else the most bookmarked. */
    List<Work> recommended(User user) {
        Map<String, Integer> liked = new HashMap<>();
        for (int id : user.bookmarks.keySet())
            for (String t : workById.get(id).tags)
                liked.merge(t, 1, Integer::sum);
        List<Work> list = new ArrayList<>();
        Map<Work, Integer> score = new HashMap<>();
        for (Work w : works) {
            if (user.bookmarks.containsKey(w.id))
                continue;
            int s = 0;
            for (String t : w.tags)
                s += liked.getOrDefault(t, 0);
            score.put(w, s);
            list.add(w);
        }
        list.sort(Comparator.comparingInt((Work w) -> -score.get(w)).thenComparingInt(w -> -bookmarks(w)));
        return list.size() > 300 ? new ArrayList<>(list.subList(0, 300)) : list;
    }

    List<Work> byFollowed(User user) {
        List<Work> list = new ArrayList<>();
        for (Work w : works)
            if (user.following.contains(w.artist.id))
                list.add(w);
        return list;
    }

    List<Work> bookmarked(User owner, String restrict) {
        List<Work> list = new ArrayList<>();
        for (Map.Entry<Integer, String> b : owner.bookmarks.entrySet())
            if (b.getValue().equals(restrict))
                list.add(0, workById.get(b.getKey()));
        return list;
    }

    /**
     * Every word must match. A word "<tag><N>users入り" matches works with that tag whose bookmark
     * count falls in the band starting at N (the highest band at or below the count).
     */
    List<Work> search(String word, String target, String sort, String duration) {
        List<Work> list = new ArrayList<>();
        if (isEmpty(word))
            return list;
        String[] terms = word.trim().split("[\\s\u3000]+");
        LocalDate after = "within_last_day".equals(duration) ? today.minusDays(2) : "within_last_week".equals(duration) ? today.minusDays(8)
                : "within_last_month".equals(duration) ? today.minusDays(31) : null;
        for (Work w : works) {
            if (after != null && !w.date.isAfter(after))
                continue;
            boolean all = true;
            for (String term : terms)
                all &= matches(w, term, target);
            if (all)
                list.add(w);
        }
        // Any sort other than date_asc, popular_desc included, keeps the newest-first order of
        // works, while the service can rank search results by popularity.
        if ("date_asc".equals(sort))
            Collections.reverse(list);
        return list;
    }

    boolean matches(Work w, String term, String target) {
        String t = term.toLowerCase(Locale.ROOT);
        if ("title_and_caption".equals(target))
            return w.title.toLowerCase(Locale.ROOT).contains(t) || w.caption.toLowerCase(Locale.ROOT).contains(t);
        Matcher m = USERS_TAG.matcher(term);
        if (m.matches()) {
            int band = 0;
            for (int b : usersBands)
                if (bookmarks(w) >= b) { band = b; break; }
            return band == Integer.parseInt(m.group(2)) && (m.group(1).isEmpty() || matches(w, m.group(1), target));
        }
        for (String tag : w.tags)
            if ("partial_match_for_tags".equals(target) ? tag.toLowerCase(Locale.ROOT).contains(t) : tag.equalsIgnoreCase(term))
                return true;
        return false;
    }

    /** Works sharing at least one tag, most shared tags first, at most 120. */
    List<Work> related(Work work) {
        List<Work> list = new ArrayList<>();
        Map<Work, Integer> shared = new HashMap<>();
        for (Work w : works) {
            if (w == work)
                continue;
            int n = 0;
            for (String t : w.tags)
                if (work.tags.contains(t))
                    n++;
            if (n > 0) {
                shared.put(w, n);
                list.add(w);
            }
        }
        list.sort(Comparator.comparingInt((Work w) -> -shared.get(w)).thenComparingInt(w -> -bookmarks(w)));
        return list.size() > 120 ? new ArrayList<>(list.subList(0, 120)) : list;
    }

    Reply userDetail(Req req, User viewer) {
        long id = parseLong(req.q("user_id"));
        Artist a = artistById.get(id);
        User u = a == null ? userById(id) : null;
        if (a == null && u == null)
            return json(404, pixivError("user not found"));
        Map<String, Object> user = a != null ? userJson(req, viewer, a) : new LinkedHashMap<>();
        if (a == null) {
            user.put("id", u.id);
            user.put("name", u.name);
            user.put("account", u.account);
            user.put("profile_image_urls", map("medium", avatar(req, u.id)));
        }
        user.put("comment", a != null ? a.comment : "");
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("gender", a != null ? a.gender : "");
        profile.put("birth", a != null ? a.birth : "");
        profile.put("region", a != null ? a.region : "");
        profile.put("total_illusts", a != null ? count(a, "illust") : 0);
        profile.put("total_manga", a != null ? count(a, "manga") : 0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user", user);
        out.put("profile", profile);
        return json(200, out);
    }

    Reply following(Req req, User viewer) {
        User owner = userById(parseLong(req.q("user_id")));
        if (owner == null)
            return json(404, pixivError("user not found"));
        List<Long> ids = new ArrayList<>(owner.following);
        Collections.reverse(ids);
        // No private follows are ever stored, so a private listing is always empty here, unlike
        // the service.
        if ("private".equals(req.q("restrict")))
            ids.clear();
        int offset = Math.max(0, req.qi("offset", 0));
        List<Object> previews = new ArrayList<>();
        for (int i = offset; i < Math.min(ids.size(), offset + PIXIV_PAGE); i++) {
            Artist a = artistById.get(ids.get(i));
            List<Object> illusts = new ArrayList<>();
            for (Work w : works)
                if (w.artist == a && illusts.size() < 3)
                    illusts.add(workJson(req, viewer, w));
            Map<String, Object> preview = new LinkedHashMap<>();
            preview.put("user", userJson(req, viewer, a));
            preview.put("illusts", illusts);
            preview.put("is_muted", false);
            previews.add(preview);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("user_previews", previews);
        out.put("next_url", nextUrl(req, offset, ids.size()));
        return json(200, out);
    }

    Reply illustPage(Req req, User viewer, List<Work> list) {
        int offset = Math.max(0, req.qi("offset", 0));
        List<Object> illusts = new ArrayList<>();
        for (int i = offset; i < Math.min(list.size(), offset + PIXIV_PAGE); i++)
            illusts.add(workJson(req, viewer, list.get(i)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("illusts", illusts);
        out.put("next_url", nextUrl(req, offset, list.size()));
        return json(200, out);
    }

    /** The same request at the next offset, on the original host, or null after the last page. */
    String nextUrl(Req req, int offset, int total) {
        if (offset + PIXIV_PAGE >= total)
            return null;
        StringBuilder url = new StringBuilder("https://").append(req.host).append(req.path).append('?');
        for (Map.Entry<String, String> q : req.query.entrySet())
            if (!q.getKey().equals("offset"))
                url.append(enc(q.getKey())).append('=').append(enc(q.getValue())).append('&');
        return url.append("offset=").append(offset + PIXIV_PAGE).toString();
    }

    Map<String, Object> userJson(Req req, User viewer, Artist a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", a.id);
        u.put("name", a.name);
        u.put("account", a.account);
        u.put("profile_image_urls", map("medium", avatar(req, a.id)));
        u.put("is_followed", viewer.following.contains(a.id));
        return u;
    }

    Map<String, Object> workJson(Req req, User viewer, Work w) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", w.id);
        o.put("title", w.title);
        o.put("type", w.type);
        o.put("image_urls", pixivImages(req, w, 0, false));
        o.put("caption", w.caption);
        o.put("restrict", 0);
        o.put("user", userJson(req, viewer, w.artist));
        List<Object> tags = new ArrayList<>();
        for (String t : w.tags)
            tags.add(map("name", t));
        o.put("tags", tags);
        o.put("tools", w.tools);
        o.put("create_date", w.date + "T12:00:00+09:00");
        o.put("page_count", w.pages);
        o.put("width", w.width);
        o.put("height", w.height);
        List<Object> pages = new ArrayList<>();
        if (w.pages > 1)
            for (int p = 0; p < w.pages; p++)
                pages.add(map("image_urls", pixivImages(req, w, p, true)));
        o.put("meta_single_page", w.pages > 1 ? map() : map("original_image_url", pixivImage(req, w, 0, "original")));
        o.put("meta_pages", pages);
        o.put("total_view", w.views);
        o.put("total_bookmarks", bookmarks(w));
        o.put("is_bookmarked", viewer.bookmarks.containsKey(w.id));
        o.put("visible", true);
        return o;
    }

    Map<String, Object> pixivImages(Req req, Work w, int page, boolean original) {
        Map<String, Object> img = new LinkedHashMap<>();
        img.put("square_medium", pixivImage(req, w, page, "square_medium"));
        img.put("medium", pixivImage(req, w, page, "medium"));
        img.put("large", pixivImage(req, w, page, "large"));
        if (original)
            img.put("original", pixivImage(req, w, page, "original"));
        return img;
    }

    String pixivImage(Req req, Work w, int page, String size) {
        int scale = size.equals("square_medium") ? 0 : size.equals("medium") ? 540 : size.equals("large") ? 1000 : 1600;
        int width = scale == 0 ? 360 : Math.min(scale, w.width) , height = scale == 0 ? 360 : width * w.height / w.width;
        return req.base + "/pximg/" + w.id + "_p" + page + "_" + size + ".png?w=" + width + "&h=" + height;
    }

    String avatar(Req req, long id) {
        return req.base + "/pximg/user/" + id + ".png?w=170&h=170";
    }

    int bookmarks(Work w) {
        return w.bookmarks + extraBookmarks.getOrDefault(w.id, 0);
    }

    int count(Artist a, String type) {
        int n = 0;
        for (Work w : works)
            if (w.artist == a && w.type.equals(type))
                n++;
        return n;
    }

    User userById(long id) {
        for (User u : users.values())
            if (u.id == id)
                return u;
        return null;
    }

    String mainTag(int i) {
        return data.getAsJsonObject("pixiv").getAsJsonArray("main_tags").get(i).getAsString();
    }

    // ------------------------------------------------------------------ Moebooru

    Reply booru(Req req) {
        // Any host other than konachan, donmai included, is answered from the yande.re board on
        // Moebooru paths, so a Danbooru request sees yande.re's posts.
        Board board = boards.get(req.host.contains("konachan") ? "konachan.com" : "yande.re");
        switch (req.path) {
            case "/post.json": {
                int limit = Math.min(100, Math.max(1, req.qi("limit", 40)));
                int page = Math.max(1, req.qi("page", 1));
                List<String> terms = new ArrayList<>();
                for (String t : nz(req.q("tags")).trim().split("\\s+"))
                    if (!t.isEmpty())
                        terms.add(t.toLowerCase(Locale.ROOT));
                List<Object> out = new ArrayList<>();
                int skip = (page - 1) * limit;
                for (BooruPost p : board.posts) {
                    // Each term must equal one whole tag, so metatags such as rating:s or
                    // order:score and negated -tag terms, which Moebooru handles, match no post
                    // here.
                    if (!Arrays.asList(p.tags.split(" ")).containsAll(terms))
                        continue;
                    if (skip-- > 0)
                        continue;
                    if (out.size() == limit)
                        break;
                    out.add(postJson(req, p));
                }
                return json(200, out);
            }
            case "/pool.json": {
                int page = Math.max(1, req.qi("page", 1));
                int size = data.getAsJsonObject("boorus").get("pool_page").getAsInt();
                String query = nz(req.q("query")).trim().toLowerCase(Locale.ROOT).replace(' ', '_');
                List<Object> out = new ArrayList<>();
                int skip = (page - 1) * size;
                for (BooruPool pool : board.pools) {
                    if (!pool.name.toLowerCase(Locale.ROOT).contains(query))
                        continue;
                    if (skip-- > 0)
                        continue;
                    if (out.size() == size)
                        break;
                    out.add(poolJson(req, pool, false));
                }
                return json(200, out);
            }
            case "/pool/show.json": {
                for (BooruPool pool : board.pools)
                    if (String.valueOf(pool.id).equals(req.q("id")))
                        return json(200, poolJson(req, pool, true));
                return json(404, error("pool not found"));
            }
            case "/tag/related.json": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (String word : nz(req.q("tags")).trim().split("\\s+")) {
                    if (word.isEmpty())
                        continue;
                    Map<String, Integer> counts = new HashMap<>();
                    for (BooruPost p : board.posts) {
                        if (!p.tags.contains(word.toLowerCase(Locale.ROOT)))
                            continue;
                        for (String t : p.tags.split(" "))
                            if (req.q("type") == null || req.q("type").equals(tagTypes.getOrDefault(t, "general")))
                                counts.merge(t, 1, Integer::sum);
                    }
                    List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
                    sorted.sort((a, b) -> !b.getValue().equals(a.getValue()) ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()));
                    List<Object> tags = new ArrayList<>();
                    for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(25, sorted.size())))
                        tags.add(new Object[]{e.getKey(), e.getValue()});
                    out.put(word, tags);
                }
                return json(200, out);
            }
        }
        return notFound();
    }

    Map<String, Object> postJson(Req req, BooruPost p) {
        Map<String, Object> o = new LinkedHashMap<>();
        String img = req.base + "/booru-img/" + p.board + "/" + p.id;
        int sw = Math.min(p.width, 1000), sh = sw * p.height / p.width, pw = 150, ph = 150 * p.height / p.width;
        o.put("id", p.id);
        o.put("tags", p.tags);
        o.put("author", p.author);
        o.put("score", p.score);
        o.put("source", p.id % 2 == 0 ? "https://example.com/" + p.author + "/" + p.id : "");
        o.put("file_size", p.width * p.height / 4);
        o.put("file_ext", "png");
        o.put("file_url", img + "_file.png?w=" + p.width + "&h=" + p.height);
        o.put("preview_url", img + "_preview.png?w=" + pw + "&h=" + ph);
        o.put("preview_width", pw);
        o.put("preview_height", ph);
        o.put("sample_url", img + "_sample.png?w=" + sw + "&h=" + sh);
        o.put("sample_width", sw);
        o.put("sample_height", sh);
        o.put("sample_file_size", sw * sh / 4);
        o.put("jpeg_url", img + "_jpeg.png?w=" + p.width + "&h=" + p.height);
        o.put("jpeg_width", p.width);
        o.put("jpeg_height", p.height);
        o.put("jpeg_file_size", p.width * p.height / 4);
        o.put("rating", p.rating);
        o.put("status", p.status);
        o.put("width", p.width);
        o.put("height", p.height);
        return o;
    }

    Map<String, Object> poolJson(Req req, BooruPool pool, boolean withPosts) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", pool.id);
        o.put("name", pool.name);
        o.put("user_id", pool.userId);
        o.put("is_public", true);
        o.put("post_count", pool.posts.size());
        o.put("description", pool.description);
        if (withPosts) {
            List<Object> posts = new ArrayList<>();
            for (BooruPost p : pool.posts)
                posts.add(postJson(req, p));
            o.put("posts", posts);
        }
        return o;
    }

    // ------------------------------------------------------------------ Tenor

    Reply tenor(Req req) {
        // The web pages Tenor links to are replaced by one fixed placeholder page.
        if (req.path.startsWith("/view/") || req.path.startsWith("/search/"))
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Stand-in GIF page</body></html>".getBytes(StandardCharsets.UTF_8));
        boolean isRandom = req.path.equals("/v1/random");
        if (!isRandom && !req.path.equals("/v1/search"))
            return notFound();
        if (isEmpty(req.q("key")))
            return json(401, error("key required"));
        List<Gif> list = new ArrayList<>();
        String[] words = nz(req.q("q")).trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (Gif g : gifs) {
            boolean all = true;
            for (String w : words)
                all &= g.words.contains(w) || g.title.contains(w);
            if (all)
                list.add(g);
        }
        int limit = Math.min(50, Math.max(1, req.qi("limit", 20)));
        int pos = Math.max(0, req.qi("pos", 0));
        if (isRandom) {
            Collections.shuffle(list, random);
            pos = list.isEmpty() ? 0 : pos % list.size();
        }
        List<Object> results = new ArrayList<>();
        for (int i = pos; i < Math.min(list.size(), pos + limit); i++)
            results.add(gifJson(req, list.get(i)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("weburl", req.base + "/" + req.host + "/search/" + enc(nz(req.q("q"))) + "-gifs");
        out.put("results", results);
        out.put("next", String.valueOf(pos + results.size()));
        return json(200, out);
    }

    Map<String, Object> gifJson(Req req, Gif g) {
        Map<String, Object> media = new LinkedHashMap<>();
        String[] kinds = {"gif", "mediumgif", "tinygif", "nanogif"};
        int[] scale = {1, 1, 2, 4};
        for (int k = 0; k < kinds.length; k++) {
            int w = g.w / scale[k], h = g.h / scale[k];
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("url", req.base + "/tenor-media/" + g.id + "/" + kinds[k] + ".gif?w=" + w + "&h=" + h);
            m.put("preview", req.base + "/tenor-media/" + g.id + "/" + kinds[k] + "-preview.png?w=" + w + "&h=" + h);
            m.put("dims", new int[]{w, h});
            m.put("size", w * h / 8);
            media.put(kinds[k], m);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        String slug = g.title.replace(' ', '-');
        o.put("id", String.valueOf(g.id));
        o.put("title", g.title);
        o.put("created", 1500000000.0 + g.id % 100000);
        o.put("url", req.base + "/" + req.host + "/view/" + slug + "-gif-" + g.id);
        o.put("itemurl", o.get("url"));
        o.put("media", new ArrayList<>(Arrays.asList(media)));
        o.put("shared", g.shared);
        o.put("hasaudio", false);
        o.put("hascaption", false);
        o.put("tags", g.words);
        return o;
    }

    // ------------------------------------------------------------------ images

    /** A solid-colour picture (PNG; GIF for .gif) of the w x h asked for; Pixiv images only with the Pixiv referer. */
    Reply image(Req req) {
        // Only this exact Referer opens the pximg images, while the real image host also accepts
        // other pixiv.net referers such as the website's.
        if (req.host.contains("pximg") && !PIXIV_REFERER.equals(req.ex.getRequestHeaders().getFirst("Referer")))
            return new Reply(403, "text/plain", "403 Forbidden: referer".getBytes(StandardCharsets.UTF_8));
        int w = Math.min(2048, Math.max(1, req.qi("w", 300))), h = Math.min(2048, Math.max(1, req.qi("h", 300)));
        int hash = (req.host + req.path).hashCode();
        // Mid-tone colours: told apart, and light text stays readable on them.
        int rgb = ((64 + (hash & 0x7f)) << 16) | ((64 + ((hash >> 8) & 0x7f)) << 8) | (64 + ((hash >> 16) & 0x7f));
        if (req.path.toLowerCase(Locale.ROOT).endsWith(".gif"))
            return new Reply(200, "image/gif", gif(rgb));
        // Paths ending in .jpg or .jpeg also get PNG data labelled image/png, where the real image
        // hosts send JPEG.
        return new Reply(200, "image/png", png(w, h, rgb));
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, w, h);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A 1x1 GIF of the colour (viewers scale it to the size the response announced). */
    static byte[] gif(int rgb) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0, ';'};
    }

    // ------------------------------------------------------------------ helpers

    Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    Reply notFound() {
        return json(404, error("not found"));
    }

    /** Plain JDK maps only: Gson can't serialise the JDK's private map classes on Java 17. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> error(String message) {
        return map("error", message);
    }

    static Map<String, Object> pixivError(String message) {
        return map("error", map("message", message));
    }

    static Map<String, Object> accountReply(boolean error, String message, Object body) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("error", error);
        o.put("message", message);
        o.put("body", body);
        return o;
    }

    String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                // a malformed pair is skipped
            }
        }
        return map;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static long parseLong(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a)
            list.add(e.getAsString());
        return list;
    }

    static int[] ints(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = a.get(i).getAsInt();
        return out;
    }
}
