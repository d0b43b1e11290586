/*
 * Data holders for a video's metadata and its available download formats, plus a few named format
 * ids. YoutubeDLInfo describes one video and lists its YoutubeDLFormat entries. The outer
 * YoutubeDL pairs such an info object with a url. Numeric-looking values such as width, duration
 * and view_count are all kept as Strings, so callers must parse them before doing arithmetic or
 * comparisons.
 */
package pojo;

import java.util.Hashtable;
import java.util.List;

public class YoutubeDL {
    /**
     * Each label names a resolution and codec pair; its value is a string in the same type as
     * format_id, such as "22" for the 1280x720 entry.
     */
    public static class YoutubeDLFormatType {
        public static String HD720_1280x720_MP4A_AVC1 = "22";
        public static String MEDIUM_640x360_MP4A_AVC1 = "18";
        public static String MEDIUM_640x360_VORBIS_VP8 = "43";
        public static String SMALL_176x144_MP4A_MP4V = "17";
        public static String SMALL_320x180_MP4A_MP4V = "36";
    }

    /**
     * Besides the formats list, this repeats format-level fields (format_id, vcodec, acodec, url,
     * ext) at the top level for the video as a whole.
     */
    public static class YoutubeDLInfo {
        public String id;

        public List<YoutubeDLFormat> formats;

        public String format;

        public String format_id;

        public String format_note;

        public String width;

        public String height;

        public String resolution;

        public String vcodec;

        public String acodec;

        public String abr;

        public String ext;

        public String age_limit;

        public String alt_title;

        public String annotations;

        public String average_rating;

        public List<String> categories;

        public String creator;

        public String description;

        public String dislike_count;

        public String display_id;

        public String duration;

        public String end_time;

        public String extractor;

        public String extractor_key;

        /**
         * Hashtable rejects null keys and values, so a header with a null value cannot be stored
         * here.
         */
        public Hashtable<String, String> http_headers;

        public String is_live;

        public String license;

        public String like_count;

        public String player_url;

        public String playlist;

        public String playlist_index;

        public String protocols;

        public String request_subtitles;

        public String start_time;

        public List<String> tags;

        public String thumbnail;

        public String upload_date;

        public String uploader;

        public String uploader_id;

        public String uploader_url;

        public String url;

        public String view_count;

        public String webpage_url;

        public String webpage_url_basename;

    }

    /**
     * One entry of YoutubeDLInfo.formats, with its own url, codecs and size; filesize and tbr are
     * Strings too.
     */
    public static class YoutubeDLFormat {
        public String format;

        public String format_id;

        public String language;

        public String format_note;

        public String fps;

        public String width;

        public String height;

        public String filesize;

        public String acodec;

        public String abr;

        public String url;

        public String ext;

        public String vcodec;

        public String asr;

        public String preference;

        public String manifest_url;

        public String tbr;

        public String protocols;

        public Hashtable<String, String> http_headers;
    }

    public YoutubeDLInfo info;

    public String url;

}
