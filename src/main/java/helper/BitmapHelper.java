/*
 * Saves bitmaps and downloaded files into the public Pictures folder and asks the media scanner to
 * index them, caches bitmaps in memory, and rounds bitmap corners. Both save paths write under the
 * folder from getPictureDirectory and then pass the written file to scanToGallery. The cache lives
 * in GlobalConstant.mMemoryCache and is created on the first addBitmapToMemoryCache call.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import global.GlobalConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapHelper {

    /**
     * Saved images and GIFs go to the shared pictures folder, where the gallery finds them.
     */
    static File getPictureDirectory() {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Creates the folder if it is missing. If it cannot be made, the later write fails with an
        // IOException.
        directory.mkdirs();
        return directory;
    }

    static void scanToGallery(File file, Context context) {
        // Without a context the file is still written but is not scanned, so the gallery may not
        // list it yet.
        if (context != null)
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void SaveImage(Bitmap bitmap, String name, Context context) {
        // ".jpg" is appended to name, and an existing file with that name is overwritten.
        File file = new File(getPictureDirectory(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100, so the image is still compressed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            scanToGallery(file, context);
        } catch (IOException e) {
            Log.e("Save image fail: ", e.toString());
        }
    }

    /**
     * Copies the file at url into the pictures folder; true when the whole file was written.
     */
    public static boolean DownloadFile(String url, String fileName, Context context) {
        File file = new File(getPictureDirectory(), fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(GlobalConstant.STREAMING_IMAGE_CONNECTION_TIMEOUT);
            // Any status other than 200 returns false before the file is opened, so nothing is
            // written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
            scanToGallery(file, context);
            return true;
        } catch (IOException e) {
            Log.e("Download file fail: ", e.toString());
            // Removes a partly written file so no broken image is left in the folder.
            file.delete();
            return false;
        } finally {
            // Frees the socket whether the download ended, was refused or failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return;
        if (GlobalConstant.mMemoryCache == null) {
            // An eighth of the app's memory, counted in kilobytes.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            GlobalConstant.mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // For example, a 1000×1000 ARGB_8888 bitmap is 4,000,000 bytes, which counts
                    // as 3,906 KB.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        // An existing entry is kept and the new bitmap is ignored.
        if (GlobalConstant.mMemoryCache.get(key) == null)
            GlobalConstant.mMemoryCache.put(key, bitmap);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        // ARGB_8888 keeps the alpha channel that the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // pixels is the corner radius on both axes, and the opaque rounded shape becomes the mask.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
