/*
 * Fills the detail list for one GIF: row 0 shows the chosen GIF with source, copy, share and
 * download actions, and every later row shows two related GIFs side by side. The constructor
 * starts getGiphyRelatedTask, which fetches a page at a random offset off the UI thread, parses it
 * into gifRelatedResponse, refreshes the list and installs a load-more listener on the
 * SuperRecyclerView. That listener runs getMoreGiphyRelatedTask, which requests the page named by
 * the stored next token and appends its results to the same list. Until the first fetch completes,
 * getItemCount counts only the main row, so binding of related rows never sees a null
 * gifRelatedResponse. The background tasks reach the adapter and activity through weak references
 * and stop quietly once those have been cleared.
 */
package adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import helper.BitmapHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.GifPager;

import pojo.Tenor;

public class GifViewerRVAdapter extends RecyclerView.Adapter<GifViewerRVAdapter.GiphyViewHolder> {
    Tenor.TenorSearchModel gifSearchModel;
    GifPager gifPagerActivity;
    /**
     * Null until the first related fetch is parsed; later pages are appended into its results list
     * and its next token is overwritten, so this one object is the growing source of every related
     * row.
     */
    Tenor.TenorSearchResponse gifRelatedResponse;
    SuperRecyclerView giphyRV;
    /**
     * Both snackbars are rebuilt each time row 0 is bound and are anchored to the recycler view.
     */
    Snackbar copy_snackbar;
    Snackbar download_snackbar;
    /**
     * Filled in by getGiphyRelatedTask with a random value from 0 to 499 and sent as the position
     * of the first related query.
     */
    int currentOffset = 0;
    DisplayMetrics displayMetrics;

    public GifViewerRVAdapter(Tenor.TenorSearchModel gifSearchModel, GifPager gifPagerActivity, SuperRecyclerView giphyRV) {
        this.gifSearchModel = gifSearchModel;
        this.gifPagerActivity = gifPagerActivity;
        this.giphyRV = giphyRV;
        this.displayMetrics = gifPagerActivity.getResources().getDisplayMetrics();
        // The fetch starts as soon as the adapter exists; its result arrives later through
        // notifyDataSetChanged.
        new getGiphyRelatedTask(this).execute();
    }

    @Override
    public GiphyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(gifPagerActivity.getApplicationContext());
        if (viewType == GiphyViewType.IMAGE_MAIN_VIEW) {
            View view = layoutInflater.inflate(R.layout.gif_image_main_view, parent, false);
            // A pixel height: screen width divided by the first
            // dimension over the second. With a 1080-pixel screen and dims 480x270, the quotient
            // is about 1.778, giving a height of 607.
            int imageHeight = (int)(displayMetrics.widthPixels / ((double) gifSearchModel.media.get(0).gif.dims.get(0)/gifSearchModel.media.get(0).gif.dims.get(1)));
            // The image is sized here rather than at bind time because this adapter serves a
            // single model, so every main row it creates has the same dimensions.
            view.findViewById(R.id.content_image).getLayoutParams().width = displayMetrics.widthPixels;
            view.findViewById(R.id.content_image).getLayoutParams().height =  imageHeight;
            view.findViewById(R.id.downloadButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                }
            });
            return new MainVHolder(view);
        }
        else { // related view
            View view = layoutInflater.inflate(R.layout.gif_related_view, parent, false);

            // Integer division happens before the subtraction; if the column constant were 2 on a
            // 1080-pixel screen at density 3, the tile would be 1080/2 - (int)(1*3) = 537 pixels.
            int photoWidth = displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN - (int)((GlobalConstant.PIXIV_RELATED_GRID_COLUMN - 1) * displayMetrics.density);

            view.findViewById(R.id.giphy_photo1).getLayoutParams().width = photoWidth;
            view.findViewById(R.id.giphy_photo1).getLayoutParams().height = photoWidth;
            view.findViewById(R.id.giphy_photo2).getLayoutParams().width = photoWidth;
            view.findViewById(R.id.giphy_photo2).getLayoutParams().height = photoWidth;

            // The row is exactly one tile high, so each pair of related GIFs forms a strip of
            // squares.
            view.getLayoutParams().height = photoWidth;



            // One listener serves both tiles; it learns which related result was tapped from the
            // tag that onBindViewHolder puts on each tile layout.
            View.OnClickListener relatedClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();

                    // In the last row of an odd-length list the right tile is tagged one past the
                    // end, and this guard ignores taps on it.
                    if (index >= gifRelatedResponse.results.size())
                        return;

                    // The whole related response is passed along with the index, so the next pager
                    // can page through every related result, not just the tapped one.
                    gifPagerActivity.routeToGifPager(gifRelatedResponse, index, v);
                }
            };

            view.findViewById(R.id.giphy_layout1).setOnClickListener(relatedClick);
            view.findViewById(R.id.giphy_layout2).setOnClickListener(relatedClick);

            return new RelatedVHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the main row and every other position is a pair row; the casts in
        // onBindViewHolder rely on this split.
        if (position == 0)
            return GiphyViewType.IMAGE_MAIN_VIEW;
        else
            return GiphyViewType.RELATED_VIEW;
    }

    @Override
    public void onBindViewHolder(GiphyViewHolder holder, int position) {
        if (position == 0) {
            final MainVHolder mainVHolder = (MainVHolder) holder;
            // The medium rendition fills the main image; the spinner is hidden only on success,
            // and because both callbacks return false Glide still performs its normal handling of
            // the target.
            Glide.with(gifPagerActivity.getApplicationContext())
                    .load(gifSearchModel.media.get(0).mediumgif.url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().placeholder(R.drawable.default_poster))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            mainVHolder.loadingIndicatorView.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(mainVHolder.contentIV);

            mainVHolder.sourceText.setText("Source: " + gifSearchModel.url);
            mainVHolder.sourceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the source page in a Custom Tab tinted with the primary color; any
                    // exception falls back to a plain ACTION_VIEW intent for the default browser.
                    try {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        int colorInt = ContextCompat.getColor(gifPagerActivity, R.color.colorPrimary);
                        builder.setToolbarColor(colorInt);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(gifPagerActivity, Uri.parse(gifSearchModel.url));
                    }
                    catch (Exception e) { // Backup for default browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gifSearchModel.url));
                        gifPagerActivity.startActivity(intent);
                    }
                }
            });

            // Built at bind time so the copy handler below can show it without creating a new
            // snackbar on each tap.
            copy_snackbar = Snackbar
                    .make(giphyRV, "Link copied!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null);

            mainVHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copied link is the full gif rendition URL, not the medium one that is
                    // displayed.
                    ClipboardManager clipboard = (ClipboardManager) gifPagerActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copy link", gifSearchModel.media.get(0).gif.url);
                    clipboard.setPrimaryClip(clip);

                    copy_snackbar.show();
                }
            });

            mainVHolder.facebookShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(gifSearchModel.media.get(0).gif.url))
                            .build();

                    ShareDialog.show(gifPagerActivity, content);
                }
            });
            // Any other app is offered the gif URL as plain text through a system chooser.
            mainVHolder.otherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, gifSearchModel.media.get(0).gif.url);
                    gifPagerActivity.startActivity(Intent.createChooser(sendIntent, "Share this GIF"));
                }
            });

            // This snackbar is passed into SaveGIFToDevice, which rewrites its text and duration
            // as the download progresses.
            download_snackbar = Snackbar
                    .make(giphyRV, "GIF downloaded successfully", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Action", null);

            mainVHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file name is derived from the result id, for example id 12345 saves as
                    // GIF_12345.gif.
                    new SaveGIFToDevice(gifSearchModel.media.get(0).gif.url, "GIF_" + gifSearchModel.id + ".gif", gifPagerActivity, download_snackbar).execute();
                }
            });
        }
        else {
            final RelatedVHolder relatedVHolder = (RelatedVHolder) holder;

            ArrayList<Tenor.TenorSearchModel> relatedResults = gifRelatedResponse.results;

            // Row 1 maps to results 0 and 1, row 3 to results 4 and 5; the first index always
            // exists because getItemCount rounds the pair count up.
            int sourcePosition = (position - 1) * 2;

            Tenor.TenorSearchModel tenorSearchModel1 = relatedResults.get(sourcePosition);

            int index2 = sourcePosition + 1;

            // Null only when this row holds the final item of an odd-length list.
            Tenor.TenorSearchModel tenorSearchModel2 = index2 < gifRelatedResponse.results.size() ? gifRelatedResponse.results.get(index2) : null;

            // Rows are recycled, so the spinner is shown again before each new load.
            relatedVHolder.loadingIndicatorView1.setVisibility(View.VISIBLE);

            // The tags are the indexes read back by the shared click listener; the right tag may
            // point past the end, which the listener checks.
            relatedVHolder.giphyLayout1.setTag(sourcePosition);
            relatedVHolder.giphyLayout2.setTag(index2);


            // Left tile loads the nanogif rendition; as with the main image, its spinner is hidden
            // only when the image is ready.
            Glide.with(gifPagerActivity.getApplicationContext())
                    .load(tenorSearchModel1.media.get(0).nanogif.url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().placeholder(R.drawable.default_poster))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            relatedVHolder.loadingIndicatorView1.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(relatedVHolder.giphyPhoto1);

            if (tenorSearchModel2 != null) {
                // A recycled row may have had its right tile hidden, so it is made visible again
                // here.
                relatedVHolder.giphyLayout2.setVisibility(View.VISIBLE);
                relatedVHolder.loadingIndicatorView2.setVisibility(View.VISIBLE);

                Glide.with(gifPagerActivity.getApplicationContext())
                        .load(tenorSearchModel2.media.get(0).mediumgif.url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions().placeholder(R.drawable.default_poster))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                relatedVHolder.loadingIndicatorView2.setVisibility(View.INVISIBLE);
                                return false;
                            }
                        })
                        .into(relatedVHolder.giphyPhoto2);
            }
            else {
                // INVISIBLE rather than GONE keeps the tile's space, so the left tile keeps its
                // width in the final row.
                relatedVHolder.giphyLayout2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One main row plus half the related results rounded up: with 7 related results the count
        // is 1 + 3 + 1 = 5.
        int count = 0;
        if (gifSearchModel != null) {
            count++;
        }
        if (gifRelatedResponse != null && gifRelatedResponse.results != null)
            count += gifRelatedResponse.results.size()/2 + (gifRelatedResponse.results.size()%2);

        return count;
    }

    /**
     * A common base type lets one adapter handle both row kinds; the concrete holder is chosen by
     * view type in onCreateViewHolder.
     */
    static class GiphyViewHolder extends RecyclerView.ViewHolder {
        public GiphyViewHolder(View view) {
            super(view);
        }
    }

    static class GiphyViewType {
        public static int IMAGE_MAIN_VIEW = 1;
        public static int RELATED_VIEW = 2;
    }


    /**
     * Caches the main row's child views so binding does not repeat lookups.
     */
    static class MainVHolder extends GiphyViewHolder{
        public  View itemView;
        public ImageView contentIV;
        public AVLoadingIndicatorView loadingIndicatorView;
        public ImageView downloadButton;
        public ImageView copyButton;
        public ImageView facebookShareButton;
        public ImageView otherButton;
        public TextView sourceText;

        public MainVHolder(View view) {
            super(view);
            this.itemView = view;
            contentIV = view.findViewById(R.id.content_image);
            loadingIndicatorView = view.findViewById(R.id.loading_indicator);
            downloadButton = view.findViewById(R.id.downloadButton);
            copyButton = view.findViewById(R.id.copyButton);
            facebookShareButton = view.findViewById(R.id.facebookShareButton);
            otherButton = view.findViewById(R.id.otherButton);
            sourceText = view.findViewById(R.id.txt_source);
        }
    }

    /**
     * Caches both tiles, their layouts and their spinners for a related row.
     */
    static class RelatedVHolder extends GiphyViewHolder {
        public  View itemView;
        public ImageView giphyPhoto1;
        public ImageView giphyPhoto2;
        public View giphyLayout1;
        public View giphyLayout2;
        public AVLoadingIndicatorView loadingIndicatorView1;
        public AVLoadingIndicatorView loadingIndicatorView2;

        public RelatedVHolder(View view) {
            super(view);
            this.itemView = view;
            giphyLayout1 = view.findViewById(R.id.giphy_layout1);
            giphyLayout2 = view.findViewById(R.id.giphy_layout2);
            giphyPhoto1 = view.findViewById(R.id.giphy_photo1);
            giphyPhoto2 = view.findViewById(R.id.giphy_photo2);
            loadingIndicatorView1 = view.findViewById(R.id.loading_indicator1);
            loadingIndicatorView2 = view.findViewById(R.id.loading_indicator2);
        }
    }

    /**
     * Downloads the gif rendition to the device and reports progress through the shared snackbar:
     * an indefinite message while running, then a short success or failure message.
     */
    static class SaveGIFToDevice extends AsyncTask<Void, Void, Boolean> {
        WeakReference<GifPager> gifPagerWeakReference;
        String url;
        String fileName;
        Snackbar downloadSnackbar;

        public SaveGIFToDevice(String url, String fileName, GifPager pager, Snackbar downloadSnackbar) {
            this.url = url;
            this.fileName = fileName;
            // The activity is held weakly so a pending download does not keep it alive; if it has
            // been collected, the helper receives null.
            this.gifPagerWeakReference = new WeakReference<GifPager>(pager);
            this.downloadSnackbar = downloadSnackbar;
        }

        @Override
        protected void onPreExecute() {
            this.downloadSnackbar.setText("Downloading GIF...");
            // The duration is reset because a previous download may have left the snackbar set to
            // short.
            this.downloadSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            this.downloadSnackbar.show();

            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; the helper's boolean result decides which message
            // onPostExecute shows.
            return BitmapHelper.DownloadFile(url, fileName, gifPagerWeakReference.get());
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                this.downloadSnackbar.setDuration(Snackbar.LENGTH_SHORT);
                this.downloadSnackbar.setText("GIF downloaded successfully!");
                this.downloadSnackbar.show();
            } else {
                this.downloadSnackbar.setDuration(Snackbar.LENGTH_SHORT);
                this.downloadSnackbar.setText("Failed to download GIF. Please try again!");
                this.downloadSnackbar.show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the first page of related GIFs and, once it is parsed, turns on load-more paging for
     * the recycler view.
     */
    static class getGiphyRelatedTask extends AsyncTask<Void, Void, String> {
        WeakReference<GifViewerRVAdapter> gifViewerRVAdapterWeakReference;

        public getGiphyRelatedTask(GifViewerRVAdapter adapter) {
            this.gifViewerRVAdapterWeakReference = new WeakReference<GifViewerRVAdapter>(adapter);
        }
        @Override
        protected String doInBackground(Void... params) {
            GifViewerRVAdapter gifViewerRVAdapter = gifViewerRVAdapterWeakReference.get();
            // Returning null here makes onPostExecute return early, leaving the list with only its
            // main row.
            if (gifViewerRVAdapter == null)
                return null;

            // A random offset means each opened GIF shows a different slice of related results.
            gifViewerRVAdapter.currentOffset = new Random().nextInt(500);

            // Runs on the background thread and returns raw JSON, which is parsed only in
            // onPostExecute on the UI thread.
            return RestApiManager.sharedInstance.getTenorGifSync(null, gifViewerRVAdapter.currentOffset + "", Tenor.TenorSearchFilterMode.OFF, true);
        }
        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            GifViewerRVAdapter gifViewerRVAdapter =gifViewerRVAdapterWeakReference.get();
            if (gifViewerRVAdapter == null || json == null)
                return;
            try {
                // Setting the field before notifyDataSetChanged is what makes getItemCount start
                // counting related rows.
                gifViewerRVAdapter.gifRelatedResponse = RestApiManager._gson.fromJson(json, Tenor.TenorSearchResponse.class);
                gifViewerRVAdapter.notifyDataSetChanged();

                // The listener captures only the weak reference, so the recycler view's listener
                // does not keep the adapter alive.
                final WeakReference<GifViewerRVAdapter> giphyViewerRVAdapterWeakReference = gifViewerRVAdapterWeakReference;

                // The listener is installed only after the first page is stored, so
                // getMoreGiphyRelatedTask can read its next token; 2 is the number of remaining
                // items at which SuperRecyclerView asks for more.
                gifViewerRVAdapter.giphyRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        GifViewerRVAdapter giphyViewerRVAdapter = giphyViewerRVAdapterWeakReference.get();

                        if (giphyViewerRVAdapter == null)
                            return;

                        new getMoreGiphyRelatedTask(giphyViewerRVAdapter).execute();

                    }
                }, 2);
            }
            catch (Exception e) {
                // A parse or setup failure is only logged, leaving no related rows and no
                // load-more listener.
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the following page of related GIFs using the next token from the last response and
     * appends it to the existing list.
     */
    static class getMoreGiphyRelatedTask extends AsyncTask<Void, Void, String> {
        WeakReference<GifViewerRVAdapter> gifViewerRVAdapterWeakReference;

        public getMoreGiphyRelatedTask(GifViewerRVAdapter adapter) {
            this.gifViewerRVAdapterWeakReference = new WeakReference<GifViewerRVAdapter>(adapter);
        }
        @Override
        protected String doInBackground(Void... params) {
            GifViewerRVAdapter gifViewerRVAdapter = gifViewerRVAdapterWeakReference.get();
            if (gifViewerRVAdapter == null)
                return null;

            // The next token comes from gifRelatedResponse, which is in place before this task can
            // run because the load-more listener is installed only after it is set.
            return RestApiManager.sharedInstance.getTenorGifSync(null, gifViewerRVAdapter.gifRelatedResponse.next, Tenor.TenorSearchFilterMode.OFF, false);
        }
        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            GifViewerRVAdapter gifViewerRVAdapter =gifViewerRVAdapterWeakReference.get();
            if (gifViewerRVAdapter == null)
                return;
            // The page failed: the spinner goes, and scrolling to the end asks for it again.
            if (json == null) {
                gifViewerRVAdapter.giphyRV.hideMoreProgress();
                gifViewerRVAdapter.giphyRV.setLoadingMore(false);
                return;
            }
            try {
                Tenor.TenorSearchResponse tenorSearchResponse = RestApiManager._gson.fromJson(json, Tenor.TenorSearchResponse.class);
                if (tenorSearchResponse != null && tenorSearchResponse.results != null) {
                    // Results are appended in place and the next token replaced, so the following
                    // scroll request continues from where this page ended.
                    gifViewerRVAdapter.gifRelatedResponse.results.addAll(tenorSearchResponse.results);
                    gifViewerRVAdapter.gifRelatedResponse.next = tenorSearchResponse.next;
                    // The web URL is replaced as well, so the stored response always describes the
                    // latest page fetched.
                    gifViewerRVAdapter.gifRelatedResponse.weburl = tenorSearchResponse.weburl;

                    gifViewerRVAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
