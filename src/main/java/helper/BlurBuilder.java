/*
 * Blurs a bitmap with the RenderScript blur intrinsic after shrinking it to 40% of each side, so
 * the result is smaller than the input. blur builds and destroys its own RenderScript context and
 * script on every call and uses a fixed radius. blurWithCustomRadius instead keeps the context,
 * the script and the last scaled input in static fields and reuses them across calls, so repeated
 * calls on one image with changing radii skip the setup and rescaling.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final float BLUR_RADIUS = 7.5f;
    /**
     * Used only by blurWithCustomRadius; created on first use and not destroyed there, so later
     * calls reuse them.
     */
    static ScriptIntrinsicBlur theIntrinsic;
    static RenderScript rs;

    /**
     * Last source bitmap and its scaled copy, so passing the same source again skips the rescale.
     */
    static Bitmap last_bitmap;
    static Bitmap last_input_bitmap;

    public static Bitmap blur(Context context, Bitmap image) {
        // Example: a 1000×600 image gives a 400×240 working bitmap, and the returned bitmap keeps
        // that smaller size.
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        }
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }

    public static Bitmap blurWithCustomRadius(Context context, Bitmap image, float custom_radius) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap;
        // Compared by reference: only the very same Bitmap object reuses the cached scaled copy,
        // and an equal-looking new bitmap is rescaled.
        if(last_bitmap == null || last_bitmap != image) {
            inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
            last_bitmap = image;
            last_input_bitmap = inputBitmap;
        }else{
            inputBitmap = last_input_bitmap;
        }
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
        if(rs == null)
            rs = RenderScript.create(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && theIntrinsic == null) {
            theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        }
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // The intrinsic accepts radii above 0 up to 25; the script is shared, so each call sets
        // its own radius before running.
        theIntrinsic.setRadius(custom_radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // Only the per-call allocations are freed; rs and theIntrinsic stay alive for the next
        // call.
        tmpIn.destroy();
        tmpOut.destroy();
        return outputBitmap;
    }

}
