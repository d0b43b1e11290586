/*
 * Models the web ranking reply. A PixivWebRanking page holds ranked entries, each with image size,
 * rank, author, tags and a content type made of boolean flags plus an int sexual field. copyShadow
 * lets an existing ranking object take over a newer reply, and PixivWebRankingMode gives the mode
 * strings.
 */
package pojo;

import java.io.Serializable;
import java.util.List;

public class PixivWebApi {
    public static class PixivWebRankingContent implements Serializable {
        public String title;
        public String date;
        public int illust_id;
        public int illust_page_count;
        public int width;
        public int height;
        public int rank;
        public int yes_rank;
        public PixivWebRankingContentType illust_content_type;
        public int illust_type;
        public int illust_book_style;
        public int user_id;
        public String user_name;
        public String profile_img;
        public String illust_upload_timestamp;
        /**
         * Must be non-null for formatted_tags.
         */
        public String[] tags;
        public String url;
        public int total_score;
        public int view_count;
        public String attr;

        /**
         * Same format as PixivAppApi.PixivAAWork.formatted_tags but over plain strings. Tags {"a",
         * "b"} give "#a   #b", an empty array gives "", and a null array throws
         * NullPointerException.
         */
        public String formatted_tags() {
            String s = "";
            for (int i = 0; i < tags.length; i++) {
                if (i > 0) {
                    s += "   ";
                }
                s += "#" + tags[i];
            }
            return s;
        }
    }

    public static class PixivWebRankingContentType implements Serializable {
        public boolean bl;
        public boolean yuri;
        public boolean thoughts;
        public boolean lo;
        public boolean furry;
        public int sexual;
        public boolean original;
        public boolean homosexual;
        public boolean drug;
        public boolean antisocial;
        public boolean violent;
        public boolean religion;
        public boolean grotesque;
    }

    public static class PixivWebRanking implements Serializable {
        public String content;  // ranking content
        public List<PixivWebRankingContent> contents;
        public String mode;     // ranking mode
        public int page;
        public String prev;
        public String next;
        public String date;
        public String prev_date;
        public String next_date;
        public int rank_total;

        /**
         * Copies all ten fields. contents is taken by reference, so both objects then share one
         * list and each sees changes made through the other.
         */
        public void copyShadow(PixivWebRanking rsp) {
            contents = rsp.contents;
            mode = rsp.mode;
            content = rsp.content;
            page = rsp.page;
            prev = rsp.prev;
            next = rsp.next;
            date = rsp.date;
            prev_date = rsp.prev_date;
            next_date = rsp.next_date;
            rank_total = rsp.rank_total;
        }
    }

    /**
     * Mode strings for the web ranking. POPULAR_MALE_R18 and POPULAR_FEMALE_R18 have no
     * counterpart in PixivAppApi.PixivAARankingMode.
     */
    public static class PixivWebRankingMode {
        public static String DAILY = "daily";
        public static String WEEKLY = "weekly";
        public static String MONTHLY = "monthly";
        public static String ROOKIE = "rookie";
        public static String ORIGINAL = "original";
        public static String POPULAR_MALE = "male";
        public static String POPULAR_FEMALE = "female";
        public static String POPULAR_MALE_R18 = "male_r18";
        public static String POPULAR_FEMALE_R18 = "female_r18";
    }
}
