/*
 * Receives a fetched pool once its request completes.
 */
package helper;

import pojo.Pool;

public interface PoolFetchedCallback {
    void onCompletion(Pool.MoebooruPool pool);
}
