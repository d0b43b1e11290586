package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Audience Network native ad (the served SDK fails at run time here):
 * loadAd fetches nothing, so no ad is shown.
 */
public class NativeAd {
    public NativeAd(Context context, String placementId) {
    }

    public void loadAd() {
    }
}
