package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Host fix for the tests, not app code: Robolectric 4.18.1's shadow of WallpaperManager names this
 * API 36 class, which the SDK 35 android-all jar lacks, so WallpaperManager cannot load without it.
 * Only what that shadow touches on SDK 35.
 */
public final class WallpaperDescription {
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
