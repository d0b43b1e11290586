package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the rate-this-app prompt. monitor() counts launches and keeps the install date in
 * SharedPreferences; the dialog shows once the launch count reaches launchTimes and remindInterval
 * days have passed since the install (or since "later" was pressed). "Rate now" opens the store
 * page; it and "never" stop the prompt for good.
 */
public class AppRate {
    static final String PREFS_NAME = "app_rate";
    static final String KEY_LAUNCH_TIMES = "launch_times";
    static final String KEY_INSTALL_DATE = "install_date";
    static final String KEY_REMIND_DATE = "remind_date";
    static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static AppRate singleton;

    private Context context;
    private String title = "Rate this app";
    private String message = "";
    private String textRateNow = "Rate now";
    private String textLater = "Later";
    private String textNever = "No, thanks";
    private int launchTimes = 10;
    private int remindInterval = 1;
    private boolean debug;
    private boolean showLaterButton = true;
    private OnClickButtonListener onClickButtonListener;

    private AppRate(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppRate with(Context context) {
        if (singleton == null)
            singleton = new AppRate(context);
        singleton.context = context.getApplicationContext();
        return singleton;
    }

    public AppRate setTitle(String title) { this.title = title; return this; }

    public AppRate setMessage(String message) { this.message = message; return this; }

    public AppRate setTextRateNow(String text) { this.textRateNow = text; return this; }

    public AppRate setTextLater(String text) { this.textLater = text; return this; }

    public AppRate setTextNever(String text) { this.textNever = text; return this; }

    public AppRate setLaunchTimes(int launchTimes) { this.launchTimes = launchTimes; return this; }

    public AppRate setRemindInterval(int days) { this.remindInterval = days; return this; }

    public AppRate setDebug(boolean debug) { this.debug = debug; return this; }

    public AppRate setShowLaterButton(boolean show) { this.showLaterButton = show; return this; }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.onClickButtonListener = listener;
        return this;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts this launch; the first one stores the install date.
     */
    public void monitor() {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE))
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    boolean shouldShowRateDialog() {
        SharedPreferences prefs = prefs();
        if (prefs.getBoolean(KEY_OPT_OUT, false))
            return false;
        // Unlike the library, which also waits a separate number of days after install
        // (setInstallDays), this stub measures only remindInterval days, from the "later" press or
        // else from the install date; with the defaults, 10 launches and one day after install are
        // enough for the prompt.
        long since = prefs.getLong(KEY_REMIND_DATE, prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis()));
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= launchTimes
                && System.currentTimeMillis() - since >= remindInterval * DAY_MILLIS;
    }

    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        AppRate appRate = with(activity);
        if (!appRate.debug && !appRate.shouldShowRateDialog())
            return false;
        appRate.showRateDialog(activity);
        return true;
    }

    private void showRateDialog(final Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs().edit();
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    editor.putLong(KEY_REMIND_DATE, System.currentTimeMillis());
                } else {
                    editor.putBoolean(KEY_OPT_OUT, true);
                }
                editor.apply();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // No store on this device.
                    }
                }
                if (onClickButtonListener != null)
                    onClickButtonListener.onClickButton(which);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(textRateNow, listener)
                .setNegativeButton(textNever, listener);
        if (showLaterButton)
            builder.setNeutralButton(textLater, listener);
        builder.show();
    }
}
