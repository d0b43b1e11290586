package helper;

import android.graphics.Bitmap;

/**
 * Mutable box around one bitmap whose field any holder may replace.
 */
public class BitmapHolder {
    public Bitmap bitmap;
}
