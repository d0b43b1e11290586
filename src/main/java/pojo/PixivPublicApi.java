/*
 * Models the public API's work replies for Gson: a work with its image addresses, per-page
 * metadata, stats and author. Several counts and flags are declared as String, such as the
 * favorite counts, commented_count, is_liked, is_manga and is_premium, so callers must parse them
 * before doing arithmetic or tests.
 */
package pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PixivPublicApi {
    public static class PixivPAWork {
        public int id;
        public String title;
        public String caption;
        public String type;
        public PixivPAWorkMetadata metadata;
        public PixivPAWorkImage image_urls;
        public int width;
        public int height;
        public int page_count;
        public PixivPAWorkStat stats;
        public int publicity;
        public String age_limit;
        public String created_time;
        public String reuploaded_time;
        public String is_liked;
        public List<String> tags;
        public List<String> tools;
        public PixivPAWorkUser user;
        public String is_manga;
        public String book_style;
        public String content_type;
        public String sanity_level;
        public String favorite_id;
    }

    public static class PixivPAImageHolder {
        public PixivPAWorkImage image_urls;
    }


    /**
     * Five address variants; px_128x128 and px_480mw exist only here, not in
     * PixivAppApi.PixivAAImage.
     */
    public static class PixivPAWorkImage implements Serializable {
        public String px_128x128;
        public String square_medium;
        public String medium;
        public String large;
        public String px_480mw;
    }

    public static class PixivPAWorkStat {
        public PixivPAWorkFavoriteCount favorited_count;   // Favorite Counts
        public int score;
        public int scored_count;
        public int views_count;
        public String commented_count;
    }
    public static class PixivPAWorkFavoriteCount {
        /**
         * The JSON keys public and private are Java keywords, so Gson's SerializedName maps them
         * onto these two fields.
         */
        @SerializedName("public")
        public String public_count;
        @SerializedName("private")
        public String private_count;
    }
    /**
     * Declared without static, unlike its siblings, so Java code outside PixivPublicApi needs an
     * enclosing instance to create one.
     */
    public class PixivPAWorkProfile implements Serializable {
    }

    public static class PixivPAWorkUserStat implements Serializable{
    }

    public static class PixivPAWorkProfileImage implements Serializable {
        public String px_16x16;
        public String px_170x170;
        public String px_50x50;
        public String medium;
    }

    public static class PixivPAWorkUser implements Serializable{
        public String account;
        public int id;
        public boolean is_following;
        public String name;
        public boolean is_follower;
        public boolean is_friend;
        public PixivPAWorkProfile profile;
        public PixivPAWorkProfileImage profile_image_urls;
        public String is_premium;
        public PixivPAWorkUserStat stats;
    }

    /**
     * pages holds one PixivPAImageHolder per page, and each holder wraps its own set of image
     * addresses.
     */
    public static class PixivPAWorkMetadata {
        public List<PixivPAImageHolder> pages;
    }
}
