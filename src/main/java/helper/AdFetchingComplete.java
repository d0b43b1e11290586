/*
 * Receives the result of an ad fetch: a native ad and an ad request.
 */
package helper;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;

public interface AdFetchingComplete {
    void callBackAd(NativeAd nativeAd,AdRequest adRequest);
}
