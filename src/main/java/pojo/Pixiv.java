/*
 * Groups small Pixiv data holders: ranking collections that build threshold tags, a provisional
 * account reply with its body, and a constant referer string.
 */
package pojo;

import java.io.Serializable;

public class Pixiv {
    public static class RankingCollection implements Serializable {
        public String title;
        public String banner;
        public String tag;

        /**
         * Concatenates tag, the threshold digits, "users" and a fixed two-character suffix. Tag
         * "x" with 500 gives "x500users" followed by that suffix, and a null tag gives text
         * starting with "null".
         */
        public String getTagByThresHold(int thres) {
            return tag + String.valueOf(thres) + "users\u5165\u308a";
        }
    }

    public static class PixivProvisionalAccount {
        public boolean error;
        public String message;
        public PixivProvisionalAccountBody body;
    }

    public static class PixivProvisionalAccountBody {
        public String device_token;
        public String user_account;
        public String password;
    }

    public static String PixivReferer() {
        return "https://app-api.pixiv.net/";
    }
}
