/*
 * Maps a network identifier to its base host by exact string comparison. A name that matches none
 * of the three falls back to the yandere host. A null argument throws a NullPointerException from
 * compareTo.
 */
package global;

public class NetworkHost  {
    private static String _yandereHost = "https://yande.re";

    private static String _danbooruHost = "https://danbooru.donmai.us";

    private static String _konachanHost = "http://konachan.com/";

    public static String getNetworkHost(String network) {
        if (network.compareTo(Network.YANDERE) == 0) {
            return _yandereHost;
        }

        if (network.compareTo(Network.KONACHAN) == 0) {
            return _konachanHost;
        }

        if (network.compareTo(Network.DANBOORU) == 0) {
            return _danbooruHost;
        }

        return _yandereHost;
    }
}
