/*
 * Holds an access token reply: token type, access and refresh tokens, lifetime, scope and device
 * token, with nested user details and profile image addresses in four sizes.
 */
package pojo;

public class PixivAccessToken {
    public String token_type;
    public String access_token;
    public String refresh_token;
    /**
     * Declared long here, unlike the int lifetime in NodeServerAccessToken.
     */
    public long expires_in;
    public String scope;
    public PixivATUserInfo user;
    public String device_token;

    public static class PixivATUserInfo {
        public PixivATProfileImage profile_image_urls;
        public String id;
        public String name;
        public String account;
        public String mail_address;
        public int x_restrict;
        public boolean is_mail_authorized;
        public boolean is_premium;
    }

    public static class PixivATProfileImage {
        public String px_16x16;
        public String px_170x170;
        public String px_50x50;
        public String medium;
    }
}
