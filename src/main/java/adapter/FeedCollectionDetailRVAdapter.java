/*
 * Fills a staggered-grid RecyclerView with a collection's banner at position 0 and that
 * collection's posts after it, so post i sits at adapter position i + 1. Binding a post chooses a
 * full-width, double-height or square cell and records the extra span it takes in extraSpans.
 * countSpan and isNearSpecialCell read those records for later decisions, so the layout depends on
 * the order in which positions get bound. A tap on a post passes its listPosts index to the
 * hosting FeedCollectionDetail, which is held weakly. Binding the banner hides that screen's
 * overlay title, and recycling the banner shows it again.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedCollectionDetail;

import pojo.Feed;
import pojo.Post;

public class FeedCollectionDetailRVAdapter extends RecyclerView.Adapter<FeedCollectionDetailRVAdapter.CollectionDetailVH> {
    /**
     * Post i of this list is shown at adapter position i + 1. The field is null until setPostData
     * is called, and getItemCount then counts only the banner.
     */
    List<Post.MoebooruPost> listPosts;
    /**
     * The screen is held weakly, and every callback that reaches it first checks that it is still
     * alive and otherwise does nothing.
     */
    WeakReference<FeedCollectionDetail> feedCollectionDetailWeakReference;
    Feed.Collection feedCollection;
    DisplayMetrics displayMetrics;
    /**
     * Both heights are computed in onCreateViewHolder, and bannerHeight is later used to size the
     * banner image request during binding.
     */
    int imageHeight;
    int bannerHeight;
    LayoutInflater inflater;
    // Extra span taken by the cell at each position (0 for a plain square cell)
    ArrayList<Integer> extraSpans = new ArrayList<>();

    /**
     * Position 0 maps to BANNER_VIEW and every other position maps to REGULAR_VIEW.
     */
    static class ViewType {
        public static int BANNER_VIEW = 0;
        public static int REGULAR_VIEW = 1;
    }

    public FeedCollectionDetailRVAdapter(Feed.Collection feedCollection, FeedCollectionDetail feedCollectionDetail) {
        this.feedCollection = feedCollection;
        this.feedCollectionDetailWeakReference = new WeakReference<>(feedCollectionDetail);
        this.displayMetrics = feedCollectionDetail.getResources().getDisplayMetrics();
        this.inflater = feedCollectionDetail.getLayoutInflater();
    }

    /**
     * Stores the given list reference as it is; extraSpans is left untouched.
     */
    public void setPostData(List<Post.MoebooruPost> listPosts) {
        this.listPosts = listPosts;
    }

    @Override
    public CollectionDetailVH onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (viewType == ViewType.BANNER_VIEW) {
            View view = inflater.inflate(R.layout.feed_collection_rv_item, parent, false);
            // Keeps a 16:9 banner: a width of 1080 px gives 1080 / 1920 * 1080 = 607.5, truncated
            // to 607.
            bannerHeight = (int) (displayMetrics.widthPixels / 1920.0 * 1080.0);
            view.findViewById(R.id.content_image).getLayoutParams().height = bannerHeight;

            return new BannerViewHolder(view);
        }

        View view = inflater.inflate(R.layout.feed_post_square_item, parent, false);
        // The square side is the screen width divided by the column count using integer division,
        // e.g. 1080 px over 3 columns gives 360.
        imageHeight = displayMetrics.widthPixels / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
        view.findViewById(R.id.post_layout).getLayoutParams().height = imageHeight;
        view.findViewById(R.id.post_layout).getLayoutParams().width = imageHeight;
        // The listener is attached once per created view, and it reads the listPosts index that
        // onBindViewHolder stores in the view tag.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedCollectionDetail feedCollectionDetail = feedCollectionDetailWeakReference.get();
                if (feedCollectionDetail == null)
                    return;

                feedCollectionDetail.redirectToFeedPager((int) v.getTag());
            }
        });

        return new RegularViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the banner, and this holds even when feedCollection is null.
        if (position == 0) {
            return ViewType.BANNER_VIEW;
        }

        return ViewType.REGULAR_VIEW;
    }

    @Override
    public void onViewRecycled(CollectionDetailVH holder) {
        if (holder instanceof BannerViewHolder) {
            FeedCollectionDetail feedCollectionDetail = feedCollectionDetailWeakReference.get();
            if (feedCollectionDetail == null)
                return;

            feedCollectionDetail.overlayTitleLabelLayout.setVisibility(View.VISIBLE);
        }
    }

    // Column offset caused by the wider cells placed before the given position
    int countSpan(int position) {
        // Adds up the recorded extra spans of all earlier positions and reduces the sum modulo the
        // column count. With 3 columns and extras [1,0,2,0], countSpan(4) = 3 % 3 = 0. A
        // full-width cell is allowed only where position mod columns equals this value.
        int sumSpan = 0;
        for (int i = 0; i < extraSpans.size(); ++i) {
            // Positions at or after the given one, and positions never bound, add nothing to the
            // sum.
            if (i >= position)
                break;

            sumSpan += extraSpans.get(i);
        }

        return sumSpan % GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
    }

    // True if a wide or tall cell lies within two rows of the given position
    boolean isNearSpecialCell(int position) {
        // Walks outward in both directions one step at a time and returns true at the first
        // non-zero entry found within 2 × column-count steps. With 3 columns, a special cell 6
        // positions away counts but one 7 away does not. The walk still continues to both ends of
        // the list before it returns false.
        int i = 1;
        while (true) {
            boolean shouldContinue = false;
            int checkPos = position - i;
            if (checkPos >= 0) {
                shouldContinue = true;
                if (extraSpans.get(checkPos) != 0 && i <= GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN * 2)
                    return true;
            }

            checkPos = position + i;
            if (checkPos < extraSpans.size()) {
                shouldContinue = true;
                if (extraSpans.get(checkPos) != 0 && i <= GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN * 2)
                    return true;
            }

            // The loop ends only once both directions have run past the ends of extraSpans.
            if (shouldContinue == false)
                return false;

            ++i;
        }
    }

    @Override
    public void onBindViewHolder(final CollectionDetailVH holder, int position) {
        // If the screen is gone, nothing is bound and the holder keeps its previous content.
        FeedCollectionDetail feedCollectionDetail = feedCollectionDetailWeakReference.get();
        if (feedCollectionDetail == null)
            return;

        // Pads extraSpans with zeros so the set calls below can index position, e.g. binding
        // position 5 with a size of 2 appends four zeros.
        while (position >= extraSpans.size()) {
            extraSpans.add(0);
        }

        // This cast requires the RecyclerView to use a StaggeredGridLayoutManager.
        StaggeredGridLayoutManager.LayoutParams staggeredGridLayoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        if (holder instanceof BannerViewHolder) {
            BannerViewHolder bannerViewHolder = (BannerViewHolder) holder;

            feedCollectionDetail.overlayTitleLabelLayout.setVisibility(View.INVISIBLE);
            staggeredGridLayoutParams.setFullSpan(true);
            // The banner is recorded like a full-width post, so isNearSpecialCell forces nearby
            // posts square. With 3 columns, positions 1 to 6 are all square.
            extraSpans.set(position, 1);
            bannerViewHolder.contentIV.setTag(position);
            bannerViewHolder.imageIndicator.setVisibility(View.VISIBLE);
            bannerViewHolder.collectionTitle.setText(feedCollection.title);

            // The image request is sized to the full width and to the bannerHeight computed when
            // the holder was created.
            RestApiManager.getPixivPicasso(feedCollectionDetail.getApplicationContext()).load(feedCollection.banner)
                    .resize(displayMetrics.widthPixels, bannerHeight)
                    .centerCrop()
                    .into(bannerViewHolder.contentIV, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            // The indicator is hidden only on success and stays visible after a
                            // failed load.
                            bannerViewHolder.imageIndicator.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } else if (holder instanceof RegularViewHolder) {
            RegularViewHolder regularViewHolder = (RegularViewHolder) holder;
            // Shifted by one because position 0 holds the banner.
            final Post.MoebooruPost item = listPosts.get(position - 1);
            String urlForLoad = item.preview_url;

            double overrideImageWidth = displayMetrics.widthPixels;
            double overrideImageHeight;
            // Outside the neighbourhood of a special cell, a post becomes full-width when
            // validForHorizontalCell holds and its column test passes, double-height when
            // validForVerticalCell holds, and square otherwise.
            if (!isNearSpecialCell(position)) {
                if (item.validForHorizontalCell() && position % GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN == countSpan(position)) {
                    // The cell height follows the post's ratio: a width of 1080 with getRatios()
                    // 1.5 gives 720.
                    overrideImageHeight = (int) (displayMetrics.widthPixels / item.getRatios());
                    final int cellHeight = (int) overrideImageHeight;
                    holder.itemView.getLayoutParams().height = cellHeight;
                    staggeredGridLayoutParams.setFullSpan(true);
                    // Full-width cells load sample_url, while every other cell loads preview_url.
                    urlForLoad = item.sample_url;

                    extraSpans.set(position, 1);
                } else if (item.validForVerticalCell()) {
                    // The image is requested one column wide and twice that tall. The cell height
                    // divides before doubling, e.g. 1080 / 3 * 2 = 720.
                    overrideImageWidth = overrideImageWidth / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
                    overrideImageHeight = overrideImageWidth * 2;
                    final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN * 2;
                    holder.itemView.getLayoutParams().height = cellHeight;
                    staggeredGridLayoutParams.setFullSpan(false);

                    // A double-height cell records column count − 1, i.e. 2 with 3 columns.
                    extraSpans.set(position, GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN - 1);
                } else {
                    overrideImageWidth = overrideImageWidth / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
                    overrideImageHeight = overrideImageWidth;
                    final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
                    holder.itemView.getLayoutParams().height = cellHeight;
                    staggeredGridLayoutParams.setFullSpan(false);

                    extraSpans.set(position, 0);
                }
            } else {
                // Near a special cell, the post always gets a square cell, and its 0 overwrites
                // whatever span this position held from an earlier bind.
                overrideImageWidth = overrideImageWidth / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
                overrideImageHeight = overrideImageWidth;
                final int cellHeight = displayMetrics.widthPixels / GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN;
                holder.itemView.getLayoutParams().height = cellHeight;
                staggeredGridLayoutParams.setFullSpan(false);

                extraSpans.set(position, 0);
            }

            // The tag holds the listPosts index (position − 1) that the click listener passes to
            // redirectToFeedPager.
            holder.itemView.setTag(position - 1);

            // The image is resized to the computed width and height, center-cropped, and shows
            // default_poster until it loads.
            RestApiManager.getFeedPicasso(feedCollectionDetail.getApplicationContext()).load(urlForLoad)
                    .resize((int)overrideImageWidth, (int)overrideImageHeight)
                    .centerCrop()
                    .placeholder(R.drawable.default_poster)
                    .into(regularViewHolder.workIV, new com.squareup.picasso.Callback() {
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
        // The banner counts only when feedCollection is set, and a null listPosts adds nothing.
        int size = 0;
        if (feedCollection != null)
            ++size;

        if (listPosts != null)
            size += listPosts.size();

        return size;
    }

    static class CollectionDetailVH extends RecyclerView.ViewHolder {
        public CollectionDetailVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the banner image, title and loading indicator found in feed_collection_rv_item.
     */
    static class BannerViewHolder extends CollectionDetailVH {
        public int currentPosition;
        public ImageView contentIV;
        public TextView collectionTitle;
        public AVLoadingIndicatorView imageIndicator;

        public BannerViewHolder(View itemView) {
            super(itemView);

            contentIV = itemView.findViewById(R.id.content_image);
            collectionTitle = itemView.findViewById(R.id.collection_title);
            imageIndicator = itemView.findViewById(R.id.loading_indicator);
        }
    }

    /**
     * The itemView field shadows the base class field and is set to the same view.
     */
    static class RegularViewHolder extends CollectionDetailVH {
        public View itemView;
        public ImageView workIV;
        public AVLoadingIndicatorView imageIndicator;

        public RegularViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            workIV = itemView.findViewById(R.id.content_image);
            imageIndicator = itemView.findViewById(R.id.loading_indicator);
        }
    }
}
