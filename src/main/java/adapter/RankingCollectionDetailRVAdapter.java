/*
 * Shows one Pixiv ranking collection: a full-width banner at position 0, followed by its
 * illustrations in a staggered grid, where position p shows illustration p-1. While binding, each
 * illustration cell becomes a plain square, a full-width horizontal cell or a double-height
 * vertical cell. The extra grid spans each cell takes are recorded in extraSpans; countSpan and
 * isNearSpecialCell read that record so that special cells start on a column boundary and are kept
 * apart. Illustration rows need setPixivAAWorkResponse to have been called first. The like button
 * bookmarks or unbookmarks the tagged illustration through RestApiManager tasks.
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

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.PixivRankingCollectionDetail;

import pojo.Pixiv;
import pojo.PixivAppApi;

public class RankingCollectionDetailRVAdapter extends RecyclerView.Adapter<RankingCollectionDetailRVAdapter.RankingCollectionDetailVH> {
    LayoutInflater inflater;
    PixivAppApi.PixivAAResponse pixivAAResponse;
    DisplayMetrics displayMetrics;
    WeakReference<PixivRankingCollectionDetail> rankingCollectionDetailWeakReference;
    Pixiv.RankingCollection rankingCollection;
    /**
     * Width and height of a square cell, computed when a regular holder is created.
     */
    int imageHeight;
    /**
     * Set when the banner holder is created and read again when the banner is bound, to resize its
     * image.
     */
    int bannerHeight;

    /**
     * Indexed by adapter position: the number of spans a cell takes beyond one. Values are 1 for
     * the banner and horizontal cells, column count minus 1 for vertical cells, and 0 otherwise.
     * It grows lazily as positions are bound, so positions not yet bound count as 0.
     */
    ArrayList<Integer> extraSpans = new ArrayList<>();

    /**
     * Only position 0 uses BANNER_VIEW; every other position is REGULAR_VIEW.
     */
    static class ViewType {

        public static int BANNER_VIEW = 0;
        public static int REGULAR_VIEW = 1;


    }

    static class RankingCollectionDetailVH extends RecyclerView.ViewHolder {
        public RankingCollectionDetailVH(View v) {
            super(v);
        }

    }

    static class BannerViewHolder extends RankingCollectionDetailVH {
        public int currentPosition;
        public ImageView contentIV;
        public TextView collectionTitle;
        public AVLoadingIndicatorView imageIndicator;

        public BannerViewHolder(View v) {
            super(v);
            contentIV = v.findViewById(R.id.content_image);
            collectionTitle = v.findViewById(R.id.collection_title);
            imageIndicator = v.findViewById(R.id.loading_indicator);
        }
    }

    static class RegularViewHolder extends RankingCollectionDetailVH {
        public ImageView workIV;
        public View pageCountView;
        public TextView pageCountTV;
        public AVLoadingIndicatorView imageIndicator;
        public View itemView;
        public LikeButton favoriteButton;

        public RegularViewHolder(View v) {
            super(v);
            itemView = v;
            workIV = v.findViewById(R.id.illust_photo);
            pageCountView = v.findViewById(R.id.overlay_illust_count_view);
            pageCountTV = v.findViewById(R.id.overlay_illust_count);
            imageIndicator = v.findViewById(R.id.loading_indicator);
            favoriteButton = v.findViewById(R.id.favorite_button);

        }
    }


    /**
     * The activity's display metrics and inflater are read immediately; only a weak reference to
     * the activity is kept.
     */
    public RankingCollectionDetailRVAdapter(Pixiv.RankingCollection rankingCollection, PixivRankingCollectionDetail rankingCollectionDetail) {
        this.rankingCollection = rankingCollection;
        rankingCollectionDetailWeakReference = new WeakReference<>(rankingCollectionDetail);
        displayMetrics = rankingCollectionDetail.getResources().getDisplayMetrics();
        inflater = rankingCollectionDetail.getLayoutInflater();
    }


    /**
     * The setter calls no notify method itself, so the item count and bound rows change only on
     * the next layout pass or notify call.
     */
    public void setPixivAAWorkResponse(PixivAppApi.PixivAAResponse pixivAAResponse) {
        this.pixivAAResponse = pixivAAResponse;
    }

    @Override
    public RankingCollectionDetailVH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        if (viewType == ViewType.BANNER_VIEW) {

            v = inflater.inflate(R.layout.ranking_collection_rv_item, parent, false);
            //height
            bannerHeight = (int) (displayMetrics.widthPixels / 1920.0 * 1080.0);
            v.findViewById(R.id.content_image).getLayoutParams().height = bannerHeight;
            return new BannerViewHolder(v);
        } else {

            v = inflater.inflate(R.layout.ranking_work_square_item, parent, false);
            // Square cells share the screen width equally; for example, with 3 columns on a 1080
            // px screen each cell is 360 px.
            imageHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
            v.findViewById(R.id.illust_layout).getLayoutParams().height = imageHeight;
            v.findViewById(R.id.illust_layout).getLayoutParams().width = imageHeight;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixivRankingCollectionDetail rankingCollectionDetail = rankingCollectionDetailWeakReference.get();
                    if (rankingCollectionDetail == null) {
                        return;
                    }
                    // The tag holds the illustration index set in onBindViewHolder, not the
                    // adapter position.
                    rankingCollectionDetail.redirectToPixivIllustPager((Integer) v.getTag());
                }
            });

            ((LikeButton)v.findViewById(R.id.favorite_button)).setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    // The button's tag is the illustration index, so it indexes
                    // pixivAAResponse.illusts directly.
                    PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get((Integer) likeButton.getTag());
                    new RestApiManager.bookmarkIllustTask(work.id, work).execute();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get((Integer) likeButton.getTag());
                    new RestApiManager.unbookmarkIllustTask(work.id, work).execute();
                }
            });

            return new RegularViewHolder(v);

        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ViewType.BANNER_VIEW;
        } else {
            return ViewType.REGULAR_VIEW;
        }
    }


    @Override
    public void onViewRecycled(RankingCollectionDetailVH holder) {


        if (holder instanceof BannerViewHolder) {
            PixivRankingCollectionDetail rankingCollectionDetail = rankingCollectionDetailWeakReference.get();
            if (rankingCollectionDetail == null)
                return;
            rankingCollectionDetail.overlayTitleLabelLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums the extra spans of all positions before the given one, modulo the column count, giving
     * the column offset that special cells have introduced. For example, with 3 columns and
     * extraSpans [1,0,0,1], countSpan(4) is 1+0+0+1 = 2, and 2 % 3 = 2.
     */
    int countSpan(int position) {
        int span = 0;
        for (int i = 0; i < extraSpans.size() && i < position; i++) {
            span = span + extraSpans.get(i);
        }
        span = span % GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
        return span;
    }

    /**
     * Scans outward from the position in both directions at once and returns true when any
     * recorded special cell lies within twice the column count. The loop keeps stepping until both
     * sides run off the list, even after passing the distance limit. The banner records 1, so with
     * 3 columns positions 1 through 6 are always near it.
     */
    boolean isNearSpecialCell(int positionCheck) {
        int distance = 1;
        boolean searching = true;
        while (searching) {
            boolean found = false;
            int i;
            // i is assigned inside the condition, so the left-hand neighbour is checked only when
            // its index is not negative.
            if ((i = positionCheck - distance) >= 0) {
                found = true;
                if (extraSpans.get(i) != 0 && distance <= GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN * 2)
                    return true;
            }
            i = positionCheck + distance;
            if (i < extraSpans.size()) {
                found = true;
                if (extraSpans.get(i) != 0 && distance <= GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN * 2)
                    return true;
            }
            // found stays false only when both directions have left the list, which ends the
            // search.
            searching = found;
            distance++;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final RankingCollectionDetailVH holder, int position) {
        PixivRankingCollectionDetail rankingCollectionDetail = rankingCollectionDetailWeakReference.get();
        if (rankingCollectionDetail == null) {
            return;
        }

        // Grows extraSpans so that set(position) below is in range.
        while (position >= extraSpans.size())
            extraSpans.add(0);
        // The cast assumes the RecyclerView uses a StaggeredGridLayoutManager.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (holder instanceof BannerViewHolder) {
            final BannerViewHolder bannerVH = (BannerViewHolder) holder;
            rankingCollectionDetail.overlayTitleLabelLayout.setVisibility(View.INVISIBLE);
            // The banner spans all columns and records one extra span, which both countSpan and
            // isNearSpecialCell take into account.
            layoutParams.setFullSpan(true);
            extraSpans.set(position, 1);

            bannerVH.contentIV.setTag(position);
            bannerVH.imageIndicator.setVisibility(View.VISIBLE);

            bannerVH.collectionTitle.setText(rankingCollection.title);

            RestApiManager.getPixivPicasso(rankingCollectionDetail.getApplicationContext())
                    .load(rankingCollection.banner)
                    .resize(displayMetrics.widthPixels, bannerHeight)
                    .centerCrop()
                    .into(bannerVH.contentIV, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Only a successful load hides the spinner; on error it stays visible.
                            bannerVH.imageIndicator.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });


        } else if (holder instanceof RegularViewHolder) {
            // targetWidth starts at the full screen width and is divided by the column count for
            // cells that are one column wide.
            double targetWidth = displayMetrics.widthPixels, targetHeight;
            // Offset by one because position 0 is the banner.
            int illustIndex = position - 1;
            RegularViewHolder regularVH = (RegularViewHolder) holder;
            List<PixivAppApi.PixivAAWork> illusts = pixivAAResponse.illusts;
            PixivAppApi.PixivAAWork illust = illusts.get(illustIndex);

            String workImageUrl = null;

            // The proximity test comes first, so a cell near any recorded special cell becomes a
            // plain square and clears its own mark, even if it was special on an earlier bind.
            if (isNearSpecialCell(position)) {
                workImageUrl = illust.image_urls.square_medium;
                illust.isSpecialCell = false;
                int specifiedHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                targetWidth = targetWidth / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                holder.itemView.getLayoutParams().height = specifiedHeight;
                layoutParams.setFullSpan(false);

                extraSpans.set(position, 0);
                targetHeight = targetWidth;
            } else if (illust.validForHorizontalCell() && position % GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN == countSpan(position)) {
                workImageUrl = illust.image_urls.square_medium;
                illust.isSpecialCell = true;
                int specifiedHeight = (int) (displayMetrics.widthPixels / illust.getRatios());
                targetHeight = specifiedHeight;
                holder.itemView.getLayoutParams().height = specifiedHeight;
                layoutParams.setFullSpan(true);
                workImageUrl = illust.image_urls.medium;
                extraSpans.set(position, 1);
            } else if (illust.validForVerticalCell()) {

                workImageUrl = illust.image_urls.square_medium;
                illust.isSpecialCell = true;
                // The integer division happens before doubling; for example, 1080 / 3 * 2 = 720.
                // The cell stays one column wide but records the column count minus 1 as extra
                // spans.
                int specifiedHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN * 2;
                targetWidth = targetWidth / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                targetHeight = 2 * targetWidth;
                holder.itemView.getLayoutParams().height = specifiedHeight;
                layoutParams.setFullSpan(false);
                workImageUrl = illust.image_urls.medium;
                extraSpans.set(position, GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN - 1);
            } else {

                workImageUrl = illust.image_urls.square_medium;
                illust.isSpecialCell = false;
                int specifiedHeight = displayMetrics.widthPixels / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                targetWidth = targetWidth / GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                holder.itemView.getLayoutParams().height = specifiedHeight;
                layoutParams.setFullSpan(false);
                extraSpans.set(position, 0);
                targetHeight = targetWidth;
            }


            // Both tags hold the illustration index that the click listener and the like listener
            // look up.
            regularVH.itemView.setTag(illustIndex);
            regularVH.favoriteButton.setTag(illustIndex);

            // The page-count overlay is shown only for works with more than one page.
            if (illust.page_count > 1) {
                regularVH.pageCountView.setVisibility(View.VISIBLE);
                regularVH.pageCountTV.setText(illust.page_count + "");
            } else
                regularVH.pageCountView.setVisibility(View.INVISIBLE);

            regularVH.favoriteButton.setLiked(illust.is_bookmarked);



            // The image is resized to the cell's computed pixel size and center-cropped, so it
            // fills a square, horizontal or vertical cell without distortion.
            RestApiManager.getPixivPicasso(rankingCollectionDetail.getApplicationContext())
                    .load(workImageUrl)

                    .resize((int) targetWidth, (int) targetHeight)
                    .centerCrop()
                    .placeholder(R.drawable.default_poster)
                    .into(regularVH.workIV, new Callback() {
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
        // The banner counts as one row when a collection is set, plus one row per illustration in
        // the response.
        int size = 0;
        if (rankingCollection != null)
            ++size;

        if (pixivAAResponse != null && pixivAAResponse.illusts != null)
            size = size + pixivAAResponse.illusts.size();

        return size;
    }

}
