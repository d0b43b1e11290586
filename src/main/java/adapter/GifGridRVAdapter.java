/*
 * Shows Tenor search results as a square-celled grid whose column count is
 * GlobalConstant.GIPHY_GRID_COLUMN. getItemViewType picks a left, right or middle cell layout from
 * the position's column, and onCreateViewHolder inflates it at a height of screen width divided by
 * the column count. A tap passes the whole response and the tapped index to routeToGifPager on the
 * hosting activity, which is done only when the context is a FeedActivity or GifSearchActivity.
 * Binding loads each result's first nanogif through Glide and hides the cell's spinner once the
 * image is ready.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import java.util.ArrayList;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;
import zennenia.photoseekerandroid.GifSearchActivity;

import pojo.Tenor;

public class GifGridRVAdapter extends RecyclerView.Adapter<GifGridRVAdapter.ViewHolder> {

    Tenor.TenorSearchResponse tenorSearchResponse;
    ArrayList<Tenor.TenorSearchModel> listGif;
    DisplayMetrics displayMetrics;

    Context context;
    LayoutInflater inflater;

    /**
     * The codes getItemViewType returns and onCreateViewHolder matches to pick a layout.
     */
    static class ViewType {
        static int MIDDLE_CELL = 2;
        static int RIGHT_CELL = 1;
        static int LEFT_CELL = 0;
    }

    public GifGridRVAdapter(Tenor.TenorSearchResponse tenorSearchResponse, Context context) {
        this.tenorSearchResponse = tenorSearchResponse;
        // The adapter reads items from the response's results list and passes the whole response
        // on taps.
        this.listGif = tenorSearchResponse.results;
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();

        inflater = LayoutInflater.from(context);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        if (viewType == ViewType.LEFT_CELL) {
            view = inflater.inflate(R.layout.gif_recyclerview_grid_left_item, viewGroup, false);
        } else if (viewType == ViewType.RIGHT_CELL) {
            view = inflater.inflate(R.layout.gif_recyclerview_grid_right_item, viewGroup, false);
        } else {
            view = inflater.inflate(R.layout.gif_recyclerview_grid_middle_item, viewGroup, false);
        }


        // Example: with 3 columns on a 1080 px screen each cell is 360 px tall; integer division
        // drops any remainder.
        int imageSize = displayMetrics.widthPixels / GlobalConstant.GIPHY_GRID_COLUMN;

        view.getLayoutParams().height = imageSize;

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position comes from the tag set in onBindViewHolder, so a recycled cell
                // reports the item it shows now.
                int pos = (int) v.getTag();

                // Any other kind of context ignores the tap.
                if (context instanceof FeedActivity) {
                    ((FeedActivity) context).routeToGifPager(tenorSearchResponse, pos, v);
                } else if (context instanceof GifSearchActivity) {
                    ((GifSearchActivity) context).routeToGifPager(tenorSearchResponse, pos, v);
                }


            }
        });

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 columns: positions 0, 3, 6 are left, 2 and 5 are right, 1 and 4 are
        // middle. With 2 columns there are no middle cells, and with 1 every cell is left.
        if (position % GlobalConstant.GIPHY_GRID_COLUMN == 0) {
            //left
            return ViewType.LEFT_CELL;
        } else if (position % GlobalConstant.GIPHY_GRID_COLUMN == GlobalConstant.GIPHY_GRID_COLUMN - 1) {
            //right
            return ViewType.RIGHT_CELL;
        } else {
            //middle
            return ViewType.MIDDLE_CELL;
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        final Tenor.TenorSearchModel singleModel = listGif.get(position);

        viewHolder.currentPosition = position;

        viewHolder.itemView.setTag(position);

        // Shown again on every bind because the holder may be recycled from a cell whose image had
        // already loaded.
        viewHolder.imageIndicator.setVisibility(View.VISIBLE);

        // Loading with the application context ties the request to the application rather than to
        // the activity.
        Glide
                .with(context.getApplicationContext())
                .load(singleModel.media.get(0).nanogif.url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().placeholder(R.drawable.default_poster))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its own failure handling; the
                        // spinner is not hidden in this case.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        viewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide still put the drawable into the view with the
                        // crossfade.
                        return false;
                    }
                })
                .into(viewHolder.contentIV);
    }

    @Override
    public int getItemCount() {
        // A null results list gives an empty grid.
        return listGif != null ? listGif.size() : 0;
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public int currentPosition;
        public ImageView contentIV;
        public AVLoadingIndicatorView imageIndicator;

        public ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            contentIV = itemView.findViewById(R.id.content_image);
            imageIndicator = itemView.findViewById(R.id.loading_indicator);
        }
    }
}
