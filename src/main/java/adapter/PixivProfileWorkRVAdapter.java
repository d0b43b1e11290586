/*
 * Feeds the works of one PixivAAResponse into a staggered grid with a bookmark toggle on each
 * cell. A tap on a cell hands the response and position to whichever of PixivProfileActivity,
 * PixivSearchResult, FeedActivity or BookmarkedWorkActivity is the context; any other context
 * ignores the tap. Cell shape is decided at bind time. countSpan and isNearSpecialCell read the
 * extraSpans entries left by earlier binds, so the layout depends on the order in which positions
 * are bound.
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

import api.RestApiManager;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import java.util.ArrayList;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.BookmarkedWorkActivity;
import zennenia.photoseekerandroid.FeedActivity;
import zennenia.photoseekerandroid.PixivProfileActivity;
import zennenia.photoseekerandroid.PixivSearchResult;

import pojo.PixivAppApi;

/**
 * Grid of works in which each cell is chosen at bind time to be a full-width horizontal cell, a
 * double-height vertical cell, or a plain square. extraSpans records the extra span each position
 * used: 0 for plain, 1 for horizontal, and the category column count minus 1 for vertical.
 */
public class PixivProfileWorkRVAdapter extends RecyclerView.Adapter<PixivProfileWorkRVAdapter.ViewHolder> {

    PixivAppApi.PixivAAResponse pixivAAResponse;
    /**
     * The initial cell height set on each new holder: screen width divided by the profile column
     * count. It is replaced at bind time.
     */
    int viewDimension;

    DisplayMetrics displayMetrics;
    Context         activity;

    ArrayList<Integer> extraSpans = new ArrayList<>();

    public PixivProfileWorkRVAdapter(PixivAppApi.PixivAAResponse pixivAAResponse, Context context) {
        this.pixivAAResponse = pixivAAResponse;
        this.activity = context;
        this.displayMetrics = context.getResources().getDisplayMetrics();
        viewDimension = displayMetrics.widthPixels / GlobalConstant.PIXIV_PROFILE_GRID_COLUMN;
    }

    @Override
    public PixivProfileWorkRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.ranking_work_square_item, parent, false);

        // This listener is created once per holder, so it reads the position from the tag that
        // onBindViewHolder refreshes on each bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                if (activity instanceof PixivProfileActivity) {
                    ((PixivProfileActivity) activity).redirectPixivIllust(pixivAAResponse, position, v);
                } else if (activity instanceof PixivSearchResult) {
                    ((PixivSearchResult) activity).redirectPixivIllust(pixivAAResponse, position, v);
                } else if (activity instanceof FeedActivity) {
                    ((FeedActivity) activity).routeToPixivIllustPager(pixivAAResponse, position, v);
                } else if (activity instanceof BookmarkedWorkActivity) {
                    ((BookmarkedWorkActivity) activity).redirectPixivIllust(pixivAAResponse, position);
                }
            }
        });

        ((LikeButton) view.findViewById(R.id.favorite_button)).setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {

                // The button's tag holds the adapter position set at bind time, which picks the
                // work to bookmark.
                int pos = (int) likeButton.getTag();
                PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get(pos);
                new RestApiManager.bookmarkIllustTask(work.id, work).execute();
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                int pos = (int) likeButton.getTag();
                PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get(pos);
                new RestApiManager.unbookmarkIllustTask(work.id, work).execute();
            }
        });

        view.getLayoutParams().height = viewDimension;
        return new ViewHolder(view);
    }

    /**
     * The value is the position's column under the profile column count. For example, with 3
     * columns, positions 0, 4 and 5 are LEFT, MIDDLE and RIGHT. onCreateViewHolder inflates the
     * same layout for every type.
     */
    @Override
    public int getItemViewType(int position) {

        if (position % GlobalConstant.PIXIV_PROFILE_GRID_COLUMN == 0) {
            return ViewType.LEFT_CELL;
        } else if (position % GlobalConstant.PIXIV_PROFILE_GRID_COLUMN ==GlobalConstant.PIXIV_PROFILE_GRID_COLUMN - 1) {
            return ViewType.RIGHT_CELL;
        }

        return ViewType.MIDDLE_CELL;
    }

    static class ViewType {
        static int LEFT_CELL = 0;
        static int RIGHT_CELL = 1;
        static int MIDDLE_CELL = 2;

    }

    /**
     * Sums the extra spans of every recorded position before the given one, taken modulo the
     * profile column count. For example, with 3 columns and extraSpans [0,1,0,2], position 4 gives
     * (0+1+0+2) % 3 = 0. If the position is past the list's end, every entry is summed.
     */
    int countSpan(int position) {
        int count = 0;
        for(int i = 0; i < extraSpans.size(); i++) {
            if (i < position) count += extraSpans.get(i);
            else {
                break;
            }
        }
        return count % GlobalConstant.PIXIV_PROFILE_GRID_COLUMN;
    }

    /**
     * Walks outward one step at a time on both sides and returns true on the first non-zero entry
     * within twice the profile column count. For example, with 3 columns the limit is 6, so a
     * special cell at 2 blocks position 7 (distance 5) but not 9 (distance 7). Past the limit it
     * keeps walking until both sides leave the list and then returns false. Entries to the right
     * exist only for positions already bound, as when scrolling back.
     */
    boolean isNearSpecialCell(int position) {

        int distance = 1;

        while(true) {
            boolean hasCheckedLeft = false;
            boolean hasCheckedRight = false;
            int leftPosition = position - distance;

            if (leftPosition >= 0) {
                if (extraSpans.get(leftPosition) != 0 && distance <= GlobalConstant.PIXIV_PROFILE_GRID_COLUMN * 2) return true;
                hasCheckedLeft = true;
            }

            int rightPosition = position + distance;

            if (rightPosition < extraSpans.size()) {
                if (extraSpans.get(rightPosition) != 0 && distance <= GlobalConstant.PIXIV_PROFILE_GRID_COLUMN * 2) return true;
                hasCheckedRight = true;
            }

            if (!hasCheckedLeft &&  !hasCheckedRight) {
                return false;
            }

            distance++;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String url = "";

        PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get(position);

        double viewHeight = 0;
        double viewWidth = 0;

        // Pads with zeros so the set calls below always have a slot at this position.
        while (position >= extraSpans.size()) {
            extraSpans.add(0);
        }

        // logic handle cell width and height based on check list and current position

        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        // A cell close to an earlier special cell is forced to be a plain square, so special cells
        // stay spread apart.
        if (isNearSpecialCell(position)) {
            work.isSpecialCell = false;
            viewHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
            viewWidth = (double) displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
            url = work.image_urls.square_medium;
            holder.itemView.getLayoutParams().height = (int) viewHeight;
            layoutParams.setFullSpan(false);
            extraSpans.set(position, 0);
        } else {

            // A wide cell is used only when the work qualifies and the position's column matches
            // the span offset left by earlier special cells. For example, with 3 columns in both
            // constants and no earlier extra spans, only positions 0, 3, 6 and so on qualify.
            if (work.validForHorizontalCell() && position % GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN == countSpan(position)) {
                work.isSpecialCell = true;
                // Height is screen width divided by the work's getRatios(). For example, a width
                // of 1080 and a ratio of 1.5 give 720.
                viewHeight = displayMetrics.widthPixels / work.getRatios();
                viewWidth = (double) displayMetrics.widthPixels;
                holder.itemView.getLayoutParams().height = (int) viewHeight;
                layoutParams.setFullSpan(true);
                url = work.image_urls.medium;
                extraSpans.set(position, 1);
            } else if (work.validForVerticalCell()) {
                work.isSpecialCell = true;

                viewHeight = 2 * ((double) displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN);
                viewWidth = (double) displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                // Twice the plain cell height, so this cell sits beside two stacked plain cells.
                holder.itemView.getLayoutParams().height = (displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN) * 2;
                layoutParams.setFullSpan(false);
                url = work.image_urls.medium;
                extraSpans.set(position, GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN - 1);
            } else {
                work.isSpecialCell = false;
                viewHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                viewWidth = (double) displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                url = work.image_urls.square_medium;
                holder.itemView.getLayoutParams().height = (int) viewHeight;
                layoutParams.setFullSpan(false);
                extraSpans.set(position, 0);
            }
        }

        // Both tags carry the position used by the click and like listeners set in
        // onCreateViewHolder.
        holder.itemView.setTag(position);
        holder.favoriteButton.setTag(position);
        holder.favoriteButton.setLiked(work.is_bookmarked);
        if (work.page_count > 1) {
            holder.pageCountView.setVisibility(View.VISIBLE);
            holder.pageCountTV.setText("" + work.page_count);
        } else {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout.
            holder.pageCountView.setVisibility(View.INVISIBLE);
        }

        // The image is resized to the exact pixel size chosen above and center-cropped. The
        // default poster shows while it loads.
        RestApiManager.getPixivPicasso(activity.getApplicationContext())
                .load(url).placeholder(R.drawable.default_poster).resize((int) viewWidth, (int) viewHeight).centerCrop().into(holder.workIV, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return (pixivAAResponse != null && pixivAAResponse.illusts != null) ? pixivAAResponse.illusts.size() : 0;
    }

    /**
     * Holds the views found once per inflated cell so later binds do not search for them again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView workIV;
        public View pageCountView;
        public TextView pageCountTV;
        public AVLoadingIndicatorView imageIndicator;
        public LikeButton favoriteButton;

        public View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.workIV = itemView.findViewById(R.id.illust_photo);
            this.pageCountView = itemView.findViewById(R.id.overlay_illust_count_view);
            this.pageCountTV = itemView.findViewById(R.id.overlay_illust_count);
            this.imageIndicator = itemView.findViewById(R.id.loading_indicator);
            this.favoriteButton = itemView.findViewById(R.id.favorite_button);
        }
    }

}
