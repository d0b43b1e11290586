/*
 * Network identifiers that NetworkHost.getNetworkHost compares against to pick a host.
 */
package global;

public class Network  {
    public static String YANDERE = "YANDERE";

    public static String DANBOORU = "DANBOORU";

    public static String KONACHAN = "KONACHAN";
}
