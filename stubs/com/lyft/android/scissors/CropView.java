package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the crop view: shows the image centre-cropped and crop() returns the centre of the
 * image cut to the viewport ratio (width / height), at the image's own resolution.
 */
public class CropView extends ImageView {
    private float viewportRatio;
    private Bitmap bitmap;

    public CropView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setViewportRatio(float ratio) {
        viewportRatio = ratio;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap crop() {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (viewportRatio > 0) {
            if ((float) width / height > viewportRatio)
                width = Math.max(1, Math.round(height * viewportRatio));
            else
                height = Math.max(1, Math.round(width / viewportRatio));
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
