/*
 * Models media search replies: each result lists media entries, and each entry offers one object
 * per format with a preview address, file address, dims and duration.
 * TenorSearchResponse.copyShadow refills the existing results list instead of swapping it.
 * TenorSearchFilterMode lists the filter level strings.
 */
package pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Tenor {
    public static class TenorSearchResponse implements Serializable {
        public String weburl = null;
        /**
         * Starts as an empty list, so copyShadow can fill it without a null check.
         */
        public ArrayList<TenorSearchModel> results = new ArrayList<>();
        public String next = null;
        public int position;

        /**
         * Empties this results list and adds every element of rsp.results, so anything holding
         * this list sees the new contents. position is not copied.
         */
        public void copyShadow(TenorSearchResponse rsp) {
            this.results.removeAll(this.results);
            this.results.addAll(rsp.results);
            this.next = rsp.next;
            this.weburl = rsp.weburl;
        }
    }

    public static class TenorSearchModel implements Serializable {
        public boolean hascaption;
        public String created;
        public String url;
        public ArrayList<TenorMedia> media;
        public int shared;
        public String itemurl;
        public boolean hasaudio;
        public String title;
        public long id;

        /**
         * Copies every field, but media is the same list object, so changes to it show in both
         * models.
         */
        public TenorSearchModel clone() {
            TenorSearchModel model = new TenorSearchModel();
            model.hascaption = this.hascaption;
            model.created = this.created;
            model.url = this.url;
            model.media = this.media;
            model.shared = this.shared;
            model.itemurl = this.itemurl;
            model.hasaudio = this.hasaudio;
            model.title = this.title;
            model.id = this.id;
            return model;
        }
    }

    public static class TenorMedia implements Serializable {
        public TenorMediaObject gif;
        public TenorMediaObject mediumgif;
        public TenorMediaObject nanomp4;
        public TenorMediaObject mp4;
        public TenorMediaObject loopedmp4;
        public TenorMediaObject nanowebm;
        public TenorMediaObject tinywebm;
        public TenorMediaObject nanogif;
        public TenorMediaObject tinygif;
        public TenorMediaObject tinymp4;
        public TenorMediaObject webm;
    }

    public static class TenorMediaObject implements Serializable {
        public String preview;      // preview image url
        public String url;
        public ArrayList<Integer> dims;
        public String duration;
    }


    public static class TenorSearchFilterMode {
        public static String STRICT = "strict";
        public static String MODERATE = "moderate";
        public static String OFF = "off";
    }
}
