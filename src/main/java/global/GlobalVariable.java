/*
 * Holds process-wide mutable state shared across screens: passed grid data, cached collections,
 * stored credentials, the chosen network, rating and status filter lists and a context. It also
 * paces interstitial ads. requestInterstitialAd loads one. showInterstitialAd shows it only once
 * it has loaded and enough seconds have passed since the last showing, then records the time and
 * loads the next one. downloadImage creates a Picasso target kept in a static set until Picasso
 * calls back. The callback saves the bitmap and updates the most recently passed snackbar.
 */
package global;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;

import api.RestApiManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import helper.BitmapHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import zennenia.animeillustfree.R;

import passdata.GridViewPassData;

import pojo.Feed;
import pojo.Pixiv;

/**
 * Store global variable so that it can be accessed from multiple activities
 */
public class GlobalVariable {
    public static GridViewPassData gridView_passData;
    public static ArrayList<Feed.Collection> listFeedCollection;
    public static ArrayList<Pixiv.RankingCollection> listRankingCollection;

    static Snackbar currentSnackBar;

    public static String _pixivUsername;
    public static String _pixivPassword;
    public static String _pixivEmail;
    public static String _pixivDeviceToken;
    /**
     * Starts true, so the first check treats the username as changed.
     */
    public static boolean _pixivUsernameChanged = true;

    private static Date adShowTime;
    /**
     * Minimum gap in seconds between two interstitial showings, compared against the difference
     * computed in adShowTimeIsValid.
     */
    private static int adShowInterval = 180;

    /**
     * All three current-network fields default to the same network identifier and are changed
     * independently.
     */
    public static String CURRENT_NETWORK = Network.YANDERE;
    public static String CURRENT_COLLECTION_NETWORK = Network.YANDERE;
    public static String CURRENT_POOL_NETWORK = Network.YANDERE;

    /**
     * Stays null until requestInterstitialAd runs, and showInterstitialAd skips showing while it
     * is null.
     */
    private static InterstitialAd mInterstitialAd;

    /**
     * Holds rating codes "e" and "q" from PostRating; the safe code "s" is not included.
     */
    public static List<String> FILTER_RATING = new ArrayList<String>() {
        {
            add(PostRating.EXPLICIT);
            add(PostRating.QUESTIONABLE);
        }
    };

    public static List<String> FILTER_STATUS = new ArrayList<String>() {
        {
            add(PostStatus.PENDING);
            add(PostStatus.DELETED);
        }
    };

    /**
     * Stays null until assigned; downloadImage fills it from its context argument only when it is
     * still null, so the first context given is kept.
     */
    public static Context mainContext;

    /**
     * Returns true when no ad has been shown yet. Otherwise it compares whole elapsed seconds to
     * adShowInterval. For example, a showing 100 seconds ago gives 100 < 180, so false, while 200
     * seconds ago gives true.
     */
    private static boolean adShowTimeIsValid() {
        if (adShowTime == null) {
            return true;
        }
        Date currentTime = new Date();
        long diffInSeconds = (currentTime.getTime() - adShowTime.getTime())
                / 1000;

        return diffInSeconds >= adShowInterval;
    }

    /**
     * mainContext must be set first, since it builds the ad and reads the ad unit id. Each call
     * replaces the previous ad object.
     */
    public static void requestInterstitialAd() {
        mInterstitialAd = new InterstitialAd(mainContext);
        mInterstitialAd.setAdUnitId(mainContext.getString(R.string.interstitial_ad_unit_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * After a showing, it stamps adShowTime and immediately loads a fresh ad, so the next eligible
     * call has one ready.
     */
    public static void showInterstitialAd() {
        //Only show an interstitial ad once the interval since the last one has passed
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && adShowTimeIsValid()) {
            mInterstitialAd.show();
            adShowTime = new Date();
            requestInterstitialAd();
        }

    }

    public static void requestSaveDeviceToken() {
        // Without a context nothing is saved, silently.
        if (mainContext != null) {
            SharedPreferences settings = mainContext.getSharedPreferences(GlobalConstant.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN, _pixivDeviceToken);

            // Commit the edits!
            editor.commit();
        }
    }

    /**
     * Each download has its own target, since Picasso cancels an earlier request into the same
     * target. They are kept here because Picasso holds targets only weakly. Without this strong
     * reference a target could be collected before the bitmap arrives.
     */
    static Set<Target> downloadImage_targets = new HashSet<>();

    /**
     * Target for one download: on success it drops its strong reference, saves the bitmap under a
     * random UUID-based name and updates the shared snackbar if one is set.
     */
    static class DownloadImageTarget implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            downloadImage_targets.remove(this);
            BitmapHelper.SaveImage(bitmap, UUID.randomUUID().toString() + "_ANIME_ILLUST", mainContext);
            if (currentSnackBar != null) {
                currentSnackBar.setText("Download completed!");
                currentSnackBar.setDuration(Snackbar.LENGTH_SHORT);
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // On failure only the reference is released; the snackbar keeps its earlier text.
            downloadImage_targets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Each call overwrites currentSnackBar, so while downloads overlap, every completion reports
     * on the snackbar from the latest call. isPixiv picks which Picasso instance does the loading.
     */
    public static void downloadImage(String url, boolean isPixiv, Snackbar snackbar, Context context) {
        if (mainContext == null) {
            mainContext = context;
        }
        currentSnackBar = snackbar;
        Target downloadImage_target = new DownloadImageTarget();
        // The target is added to the set before loading starts, so it is strongly held before any
        // callback can arrive.
        downloadImage_targets.add(downloadImage_target);
        if (isPixiv) {
            RestApiManager.getPixivPicasso(mainContext).load(url)
                    .into(downloadImage_target);
        } else {
            RestApiManager.getFeedPicasso(mainContext).load(url)
                    .into(downloadImage_target);
        }
    }
}
