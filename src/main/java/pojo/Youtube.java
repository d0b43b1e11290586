/*
 * Plain data classes shaped like a YouTube search response, so Gson can fill them by field name.
 * YoutubeSearchReponse holds paging info and a list of YoutubeMedia. Each YoutubeMedia pairs an id
 * with a snippet holding the title, description and three thumbnail sizes. The only behavior is
 * building a watch link from an id's videoId.
 */
package pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** YouTube POJO. */
public class Youtube {


    // id -> videoId

    public static class YoutubeMediaId {
        public String kind;

        /**
         * Joins the fixed site base, "/watch?v=" and videoId; a null videoId gives a link ending
         * in "null".
         */
        public String absolute_url() {
            return youtube_url + "/watch?v=" + videoId;
        }

        public String videoId;

        private static String youtube_url = "https://www.youtube.com";
    }

    public static class YoutubeMediaThumbnailDetail {
        public String url;
        public int height;
        public int width;
    }

    // snippet -> thumbnails

    public static class YoutubeMediaThumbnail {
        /**
         * The JSON key "default" is a Java keyword, so the field needs a different name and this
         * mapping.
         */
        @SerializedName("default")
        public YoutubeMediaThumbnailDetail default_image;

        @SerializedName("medium")
        public  YoutubeMediaThumbnailDetail medium_image;

        @SerializedName("high")
        public  YoutubeMediaThumbnailDetail high_image;
    }

    public static class YoutubeMediaInfo {

        public String publishedAt;

        public String channelId;

        public String title;

        public String description;

        public YoutubeMediaThumbnail thumbnails;
    }

    public static class YoutubeMedia {
        public String kind;

        public String etag;

        public YoutubeMediaId id;

        public YoutubeMediaInfo snippet;
    }

    public static class YoutubePageInfo {
        public int totalResults;

        public int resultsPerPage;
    }

    public static class YoutubeSearchReponse {

        public String kind;

        public String etag;

        public String nextPageToken;

        public String regionCode;

        public YoutubePageInfo pageInfo;

        public List<YoutubeMedia> items;
    }
}
