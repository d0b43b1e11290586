/*
 * Parameter key names looked up in remote config; public and non-final, so they can be reassigned.
 */
package global;

public class FBRemoteConfigKey {
    public static String ACCOUNT = "account";

    public static String FEED_CATEGORY = "feed_category";
    public static String RANKING_CATEGORY = "ranking_category";
    public static String SEPARATOR = "separator";
}
