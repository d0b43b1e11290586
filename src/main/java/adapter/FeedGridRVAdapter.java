/*
 * Lays out posts in a staggered grid, and each cell shows the post's preview image and score.
 * Binding a post chooses a full-width, double-height or square cell and records its extra span in
 * extraSpans. countSpan and isNearSpecialCell consult those records, so the layout depends on the
 * order in which positions get bound. Each view type inflates the same square layout. Tapping an
 * image sends its position to FeedActivity or FeedTagActivity, depending on the context given at
 * construction.
 */
package adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;
import zennenia.photoseekerandroid.FeedTagActivity;

import pojo.Post;

public class FeedGridRVAdapter extends RecyclerView.Adapter<FeedGridRVAdapter.ViewHolder> {
    List<Post.MoebooruPost> listPosts;
    // Extra span taken by the cell at each position (0 for a plain square cell)
    ArrayList<Integer> extraSpans;
    /**
     * The context is held weakly, and clicks and image loads are skipped once it is cleared.
     */
    WeakReference<Context> activityWeakReference;
    DisplayMetrics displayMetrics;
    LayoutInflater inflater;

    public FeedGridRVAdapter(List<Post.MoebooruPost> listPosts, Context context) {
        this.listPosts = listPosts;
        this.extraSpans = new ArrayList<>();
        this.activityWeakReference = new WeakReference<>(context);
        // Metrics and inflater are captured once here, so the context must be usable at
        // construction.
        this.displayMetrics = context.getResources().getDisplayMetrics();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Classifies a position by its column: first, last or in between.
     */
    static class ViewType {
        static int RIGHT_CELL = 1;
        static int MIDDLE_CELL = 2;
        static int LEFT_CELL = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = inflater.inflate(R.layout.feed_post_square_item, parent, false);
        // Reads the position stored in the image tag at bind time. FeedActivity receives false as
        // its second argument, and any other context type is ignored.
        view.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                Context context = activityWeakReference.get();
                if (context != null) {
                    if (context instanceof FeedActivity)
                        ((FeedActivity) context).routeToFeedPager(position, false);
                    else if (context instanceof FeedTagActivity) {
                        ((FeedTagActivity) context).routeToFeedPager(position);
                    }
                }
            }
        });

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 columns, positions 0, 3 and 6 are LEFT_CELL, positions 2 and 5 are RIGHT_CELL,
        // and positions 1 and 4 are MIDDLE_CELL. RecyclerView keeps a separate holder pool for
        // each type.
        if (position % GlobalConstant.FEED_GRID_COLUMN == 0)
            return ViewType.LEFT_CELL;

        if (position % GlobalConstant.FEED_GRID_COLUMN == GlobalConstant.FEED_GRID_COLUMN - 1)
            return ViewType.RIGHT_CELL;

        return ViewType.MIDDLE_CELL;
    }

    // Column offset caused by the wider cells placed before the given position
    int countSpan(int position) {
        // Adds up the extra spans recorded before the position, modulo FEED_GRID_COLUMN; a
        // full-width cell is allowed only where position mod columns equals this result.
        int sumSpan = 0;
        for (int i = 0; i < extraSpans.size(); ++i) {
            if (i >= position)
                break;

            sumSpan += extraSpans.get(i);
        }

        return sumSpan % GlobalConstant.FEED_GRID_COLUMN;
    }

    // True if a wide or tall cell lies within two rows of the given position
    boolean isNearSpecialCell(int position) {
        // Returns true at the first non-zero entry within 2 × FEED_GRID_COLUMN steps on either
        // side. Otherwise it keeps scanning to both ends of extraSpans and then returns false.
        int i = 1;
        while(true) {
            boolean shouldContinue = false;
            int checkPos = position - i;
            if (checkPos >= 0) {
                shouldContinue = true;
                if (extraSpans.get(checkPos) != 0 && i <= GlobalConstant.FEED_GRID_COLUMN * 2)
                    return true;
            }

            checkPos = position + i;
            if (checkPos < extraSpans.size()) {
                shouldContinue = true;
                if (extraSpans.get(checkPos) != 0 && i <= GlobalConstant.FEED_GRID_COLUMN * 2)
                    return true;
            }

            if (shouldContinue == false)
                return false;

            ++i;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // There is no header here, so the adapter position indexes listPosts directly.
        final Post.MoebooruPost item = listPosts.get(position);
        // Pads with zeros so that extraSpans.set(position, …) below has an entry to replace.
        while (position >= extraSpans.size()) {
            extraSpans.add(0);
        }

        // This cast requires a StaggeredGridLayoutManager on the RecyclerView.
        StaggeredGridLayoutManager.LayoutParams staggeredGridLayoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        // Outside the neighbourhood of a special cell, a post becomes full-width when
        // validForHorizontalCell holds and its column test passes, double-height when
        // validForVerticalCell holds, and square otherwise.
        if (!isNearSpecialCell(position)) {
            if (item.validForHorizontalCell() && position % GlobalConstant.FEED_GRID_COLUMN == countSpan(position)) {
                // The height is screen width over the ratio, e.g. 1080 / 1.5 = 720.
                final int cellHeight = (int) (displayMetrics.widthPixels / item.getRatios());
                holder.itemView.getLayoutParams().height = cellHeight;
                staggeredGridLayoutParams.setFullSpan(true);

                extraSpans.set(position, 1);
            } else if (item.validForVerticalCell()) {
                // Integer division happens before doubling: a width of 1000 over 3 columns gives
                // 333 * 2 = 666.
                final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_GRID_COLUMN * 2;
                holder.itemView.getLayoutParams().height = cellHeight;
                staggeredGridLayoutParams.setFullSpan(false);

                // A tall cell records FEED_GRID_COLUMN − 1 as its extra span.
                extraSpans.set(position, GlobalConstant.FEED_GRID_COLUMN - 1);
            } else {
                final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_GRID_COLUMN;
                holder.itemView.getLayoutParams().height = cellHeight;
                staggeredGridLayoutParams.setFullSpan(false);

                extraSpans.set(position, 0);
            }
        } else {
            // Near a special cell, the post always becomes square, and the 0 replaces any span
            // stored for this position on an earlier bind.
            final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_GRID_COLUMN;
            holder.itemView.getLayoutParams().height = cellHeight;
            staggeredGridLayoutParams.setFullSpan(false);

            extraSpans.set(position, 0);
        }

        // The tag is what the click listener reads as the post's position.
        holder.contentIV.setTag(position);
        holder.currentPosition = position;
        // The score is turned into text by concatenating it with an empty string.
        holder.scoreTV.setText("" + item.score);

        Context activity = activityWeakReference.get();
        if (activity != null) {
            // The preview is loaded through the default Picasso instance without resizing, and
            // only while the context is still reachable.
            Picasso.get().load(item.preview_url)
                    .placeholder(R.drawable.default_poster)
                    .into(holder.contentIV, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items.
        return listPosts != null ? listPosts.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public int currentPosition;
        /**
         * This field shadows the base class itemView and holds the same view.
         */
        public View itemView;
        public ImageView contentIV;
        public TextView scoreTV;
        public AVLoadingIndicatorView imageIndicator;

        public ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            contentIV = itemView.findViewById(R.id.content_image);
            scoreTV = itemView.findViewById(R.id.score_label);
            imageIndicator = itemView.findViewById(R.id.loading_indicator);
        }
    }
}
