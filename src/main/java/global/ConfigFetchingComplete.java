/*
 * Callback for a remote config fetch: on failure it receives a null config and false.
 */
package global;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public interface ConfigFetchingComplete {
    void fetch(FirebaseRemoteConfig firebaseRemoteConfig, boolean isSuccessful);
}
