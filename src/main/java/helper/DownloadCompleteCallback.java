/*
 * Receives the bitmap once a download finishes.
 */
package helper;

import android.graphics.Bitmap;

public interface DownloadCompleteCallback {
    void onCompletion(Bitmap bitmap);
}
