/*
 * Downloads one image on a background thread, retrying on socket timeouts, and hands the decoded
 * bitmap to the UI thread. There the bitmap is stored in BitmapHelper's memory cache under
 * image_id. With rounded corners, it is also set on the image view, but only if the view has no
 * tag, the view's tag still matches identifier, or identifier is -1. Any other IOException, or
 * running out of attempts, ends the task without a bitmap.
 */
package helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import global.GlobalConstant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TaskHelper {
    public static class getImageTaskAndSaveCache extends AsyncTask<Void,Bitmap,Void> {
        boolean can_be_zoomed = false;
        String url;
        String referer;
        ImageView image_view;
        String image_id;
        /**
         * Compared with the view's Integer tag before drawing; -1 draws regardless of the tag.
         */
        int identifier;
        public getImageTaskAndSaveCache(String image_id,String url, ImageView image_view,int identifier,boolean can_be_zoomed,String referer){
            this.image_id = image_id;
            this.url = url;
            this.image_view = image_view;
            this.can_be_zoomed = can_be_zoomed;
            this.identifier = identifier;
            this.referer = referer;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Bitmap bitmap = null;
            // Attempt counter starting at 1, shown in the log and compared with the retry limit.
            int i = 1;
            while (true) {
                HttpURLConnection connection = null;
                try {
                    URL connection_url = new URL(url);
                    connection = (HttpURLConnection) connection_url.openConnection();
                    // Generic browser-style headers, plus a Referer only when one was given.
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                    connection.setRequestProperty("Accept", "*/*");
                    if (referer != null)
                        connection.setRequestProperty("Referer", referer);
                    // A connect that takes longer than this throws SocketTimeoutException, which
                    // is handled below.
                    connection.setConnectTimeout(GlobalConstant.STREAMING_IMAGE_CONNECTION_TIMEOUT);
                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    // Passes the bitmap to onProgressUpdate on the UI thread, the only thread
                    // allowed to touch the view.
                    publishProgress(bitmap);
                } catch (SocketTimeoutException e) {
                    Log.e("Request timeout (" + i + "): ", e.toString() + " , request url : " + url);
                    // Retry until the configured number of attempts is reached
                    if (i < GlobalConstant.STREAMING_IMAGE_TIME_OF_RETRY) {
                        i++;
                        continue;
                    }
                } catch (IOException e) {
                    Log.e("Download Fail: ", e.toString());
                } finally {
                    // Closes the stream and frees the socket, on success, failure and retry alike.
                    if (connection != null)
                        connection.disconnect();
                }
                // Reached after success, after a non-timeout IOException, or after the last
                // timed-out attempt. With a limit of 3, attempts 1 and 2 continue, while attempt 3
                // falls through to here.
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
            // Cached before the tag check, so a download whose view has moved on still fills the
            // cache.
            BitmapHelper.addBitmapToMemoryCache(image_id,values[0]);
            // Views can be reused for other items; drawing only on a matching tag keeps a late
            // download out of the wrong view. A tag that is not an Integer throws, the exception
            // is swallowed and nothing is drawn, while an untagged view is always drawn.
            if(image_view.getTag() != null){
                try {
                    if((int)image_view.getTag() == identifier || identifier == -1){
                        image_view.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(values[0], 85));
                    }
                }catch (Exception e){

                }
            }else
                image_view.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(values[0], 85));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
