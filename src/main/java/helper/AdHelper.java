/*
 * Builds a new ad request for each caller and calls it back at once, on the caller's thread, with
 * a null native ad.
 */
package helper;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;

public class AdHelper {
    static ArrayList<AdFetchingComplete> listCallBack = new ArrayList<>();
    static boolean fetchingAd = false;
    public static void requestNativeAd(final AdFetchingComplete callback){
            callback.callBackAd(null,new AdRequest.Builder().build());
    }
}
