package global;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import zennenia.animeillustfree.R;

/**
 * Keeps one shared Remote Config instance, created lazily on first use.
 */
public class FBRemoteConfig {
    static FirebaseRemoteConfig mFirebaseRemoteConfig;

    static void initFBConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // These XML defaults apply until a fetch succeeds and is activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    static void fetchRemoteConfig(Activity context, final ConfigFetchingComplete callBack) {
        // Developer mode is turned off in initFBConfig, so this stays 3600 and the service is
        // contacted at most once an hour.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // cacheExpirationSeconds is set to cacheExpiration here, indicating the next fetch request
        // will use fetch data from the Remote Config service, rather than cached parameter values,
        // if cached parameter values are more than cacheExpiration seconds old.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(context, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activated before the callback runs, so the callback reads the newly
                            // fetched values.
                            mFirebaseRemoteConfig.activateFetched();

                            callBack.fetch(mFirebaseRemoteConfig, true);

                            mFirebaseRemoteConfig.activateFetched();

                        } else {
                            // Callers get null here, not the cached instance with its defaults.
                            callBack.fetch(null, false);
                        }
                    }
                });
    }

    public static void getFBRemoteConfig(Activity activity, ConfigFetchingComplete callBack) {
        // Settings and defaults are applied only once. Later calls just fetch again.
        if (mFirebaseRemoteConfig == null) {
            initFBConfig();
        }
        fetchRemoteConfig(activity, callBack);
    }
}
