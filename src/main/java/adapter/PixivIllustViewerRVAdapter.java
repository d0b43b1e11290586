/*
 * Feeds a SuperRecyclerView that uses a StaggeredGridLayoutManager with the pages of one Pixiv
 * work, then one info view, then a grid of related works. Adapter positions map like this: 0 is
 * the first page, 1 to page_count-1 are the other pages, page_count is the info view, and each
 * later position is a related work. The first bind of the info view starts background tasks that
 * fetch the related works and, if none were passed in, the author's other works. Their results
 * land on the main thread in relatedWorks and userWorks and trigger a refresh. Scrolling near the
 * end asks for more related works through next_url until it runs out, and extraSpans records the
 * extra grid slots of each large related cell so later cells are laid out around them.
 */
package adapter;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalConstant;
import helper.ActivityHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.PixivIllustPager;

import org.lucasr.twowayview.TwoWayView;

import pojo.PixivAppApi;

/**
 * Holds its pager through a WeakReference, so each click listener, bind and task first re-reads it
 * with get() and does nothing once it is gone.
 */
public class PixivIllustViewerRVAdapter extends RecyclerView.Adapter<PixivIllustViewerRVAdapter.IllustViewerVHolder> {

    /**
     * The work being shown. Its page_count drives both the position mapping in getItemViewType and
     * the item count, and a null work makes getItemCount return 0.
     */
    PixivAppApi.PixivAAWork pixivAAWork;
    WeakReference<PixivIllustPager> pixivIllustPagerWeakReference;
    TwoWayViewTagAdapter tagAdapter;
    /**
     * Null until getRelatedWorkTask delivers. getMoreRelatedWorkTask appends to its illusts and
     * replaces its next_url. While it is null, no related positions are counted and onMoreAsked
     * does nothing.
     */
    PixivAppApi.PixivAAResponse relatedWorks;
    /**
     * Either passed to the constructor or filled by getUserWorkTask on its background thread. It
     * feeds the author strip in the info view and the profile redirects.
     */
    PixivAppApi.PixivAAResponse userWorks;

    TwoWayViewPixivUserWorkAdapter userWorkAdapter;
    /**
     * Set only in the constructor, and only if the pager is still alive then. onCreateViewHolder
     * and onBindViewHolder use both without a null check.
     */
    DisplayMetrics displayMetrics;
    LayoutInflater layoutInflater;
    /**
     * Chooses the preview drawn under the first page while its full image loads: SQUARE_IMAGE,
     * FULL_IMAGE, or anything else for no preview. The constructor always overwrites this default.
     */
    int placeHolderType = PixivAppApi.PlaceHolderType.NONE_IMAGE;
    /**
     * The info-view holder bound last, kept so notifyBottomViewRelated can fill the author strip
     * when user works arrive after that bind.
     */
    BottomViewHolder bottomViewHolder;
    /**
     * Kept so the related-work tasks can hide the load-more progress and detach the more listener
     * once next_url runs out.
     */
    SuperRecyclerView pixivIllustRV;

    /**
     * Views outside the list whose visibility the bind code toggles. Page and info binds show the
     * profile and favorite views and hide the related label, while deep related binds do the
     * opposite.
     */
    View headerView;
    View favoriteView;

    // Per related item: how many extra grid slots it occupies (0 for a plain square cell)
    ArrayList<Integer> extraSpans;

    /**
     * Called from getUserWorkTask once userWorks is set. If the info view has not been bound yet
     * this does nothing, which is enough because binding it later finds userWorks non-null and
     * builds the same adapter itself.
     */
    public void notifyBottomViewRelated() {
        if(bottomViewHolder != null) {
            bottomViewHolder.userWorkLoadingIndicator.hide();
            userWorkAdapter = new TwoWayViewPixivUserWorkAdapter(pixivIllustPagerWeakReference, this, userWorks);
            bottomViewHolder.userWorkTWView.setAdapter(userWorkAdapter);
        }
    }

    /**
     * Nothing is fetched here. The related and user-work requests start only when the info view is
     * first bound.
     */
    public PixivIllustViewerRVAdapter(PixivAppApi.PixivAAWork work, PixivAppApi.PixivAAResponse userWork, PixivIllustPager pixivIllustPager, SuperRecyclerView rv, View headerView, View favoriteView, int placeHolderType) {
        pixivIllustRV = rv;
        pixivAAWork = work;
        pixivIllustPagerWeakReference = new WeakReference<>(pixivIllustPager);
        this.placeHolderType = placeHolderType;
        this.userWorks = userWork;
        this.headerView = headerView;
        this.favoriteView = favoriteView;
        extraSpans = new ArrayList<>();

        // The 2 passed with the listener is the load-more threshold SuperRecyclerView uses to
        // trigger onMoreAsked. Requests are skipped until the first related fetch has set
        // relatedWorks, because the more task reads its next_url.
        rv.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                if(relatedWorks != null) {
                    Log.i("LOAD MORE: ", "RELATED");
                    startGetMoreRelatedWorkTask();
                }

            }
        },2);

        if(pixivIllustPagerWeakReference.get() != null) {
            displayMetrics = pixivIllustPagerWeakReference.get().getResources().getDisplayMetrics();
            layoutInflater = pixivIllustPagerWeakReference.get().getLayoutInflater();
        }
    }

    /**
     * Each branch inflates its layout and wires its listeners once per holder. The listeners look
     * up the pager, and for pages and related cells the tagged position, at click time, so
     * recycled holders act on the right item. The final branch handles RELATED_ITEM_VIEW and any
     * other type.
     */
    @Override
    public PixivIllustViewerRVAdapter.IllustViewerVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == ViewType.HEADER_VIEW) {
            View v = layoutInflater.inflate(R.layout.illust_viewer_header_view, parent, false);

            // Both the header and the info view send a profile tap to the pager with the work and
            // whatever userWorks holds at that moment, which may still be null.
            v.findViewById(R.id.profileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixivIllustPager p = pixivIllustPagerWeakReference.get();
                    if(p != null) { p.redirectToProfilePage(pixivAAWork, userWorks); }
                }
            });
            return new HeaderViewHolder(v);
        } else if(viewType == ViewType.INIT_CONTENT_IMAGE_VIEW) {
            View  v = layoutInflater.inflate(R.layout.illust_viewer_init_content_image, parent, false);
            // The first page always zooms at index 0, so this listener needs no tag.
            v.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixivIllustPager p = pixivIllustPagerWeakReference.get();
                    if(p != null) { p.redirectToZoomPhoto(pixivAAWork, 0); }
                }
            });
            return new InitContentImageHolder(v);
        } else if(viewType == ViewType.CONTENT_IMAGE_VIEW) {
            View  v = layoutInflater.inflate(R.layout.illust_viewer_content_image, parent, false);
            v.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the adapter position set in onBindViewHolder, which equals the
                    // page index because page i sits at position i.
                    int position = (int) v.getTag();
                    PixivIllustPager p = pixivIllustPagerWeakReference.get();
                    if(p != null) { p.redirectToZoomPhoto(pixivAAWork, position); }
                }
            });
            return new ContentImageHolder(v);
        } else if(viewType == ViewType.BOTTOM_INFO_VIEW) {
            View v = layoutInflater.inflate(R.layout.illust_viewer_bottom_view, parent, false);
            v.findViewById(R.id.profileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixivIllustPager mp = pixivIllustPagerWeakReference.get();
                    if(mp != null) { mp.redirectToProfilePage(pixivAAWork, userWorks); }
                }
            });
            return new BottomViewHolder(v);
        } else {
            // Related cells use the square ranking-item layout, which carries a like button for
            // bookmarking.
            View v = layoutInflater.inflate(R.layout.ranking_work_square_item, parent, false);
            // Starts as a square one related column wide, e.g. 1080 px over 3 columns gives 360 ×
            // 360. onBindViewHolder replaces the height for wide and tall cells.
            final int width = displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN;
            v.getLayoutParams().width = width;
            v.getLayoutParams().height = width;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is relatedIndex, set in onBindViewHolder.
                    int position = (int) v.getTag();


                    // The pager receives the whole related list plus the tapped index.
                    PixivIllustPager mp = pixivIllustPagerWeakReference.get();
                    if(mp != null) { mp.redirectPixivIllust(relatedWorks, position); }
                }
            });
            ((LikeButton) v.findViewById(R.id.favorite_button)).setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    // The tag is relatedIndex, an index into relatedWorks.illusts.
                    int position = (int) likeButton.getTag();
                    // The bookmark request takes both the work's id and the work object. The like
                    // state shown comes from is_bookmarked at bind time.
                    PixivAppApi.PixivAAWork w = relatedWorks.illusts.get(position);
                    new RestApiManager.bookmarkIllustTask(w.id, w).execute();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    // Unliking sends the matching unbookmark request for the same tagged index.
                    int position = (int) likeButton.getTag();
                    PixivAppApi.PixivAAWork w = relatedWorks.illusts.get(position);
                    new RestApiManager.unbookmarkIllustTask(w.id, w).execute();
                }
            });
            return new RelatedRowViewHolder(v);
        }
    }

    /**
     * Example with page_count 3: position 0 is the first page, 1 and 2 are further pages, 3 is the
     * info view, and 4 onward are related works. With page_count 1 the page branch never matches,
     * so position 1 is the info view.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == -1) {
            return ViewType.HEADER_VIEW;
        } else if(position == 0) {
            return ViewType.INIT_CONTENT_IMAGE_VIEW;
        } else if(position <= (pixivAAWork.page_count-1)) {
            return ViewType.CONTENT_IMAGE_VIEW;
        } else if(position == pixivAAWork.page_count) {
            return ViewType.BOTTOM_INFO_VIEW;
        } else {
            return ViewType.RELATED_ITEM_VIEW;
        }
    }

    @Override
    public void onBindViewHolder(final IllustViewerVHolder holder, final int pos) {
        // Binding stops when the pager is gone, since the image loads need its application
        // context.
        PixivIllustPager p = pixivIllustPagerWeakReference.get();
        if(p == null) { return; }

        // The cast requires the RecyclerView to use a StaggeredGridLayoutManager. setFullSpan on
        // these params decides whether an item takes the whole row.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

        if(holder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            layoutParams.setFullSpan(true);
            // The header fills only once per holder, and a later rebind keeps the loaded image and
            // text.
            if(headerViewHolder.initView) { return; }

            headerViewHolder.initView = true;

            // 40 dp in pixels, e.g. density 3 gives a 120 px square for the profile image.
            int w = (int) (40 * displayMetrics.density);

            RestApiManager.getPixivPicasso(p.getApplicationContext())
                    .load(pixivAAWork.user.profile_image_urls.medium).resize(w, w)
                    .into(headerViewHolder.profileIV);

            headerViewHolder.usernameTV.setText(pixivAAWork.user.name);
        } else if(holder instanceof InitContentImageHolder) {
            final InitContentImageHolder initContentImageHolder = (InitContentImageHolder) holder;
            // Binding any page restores the profile header that deep related binds hide. It runs
            // before the initView check, so it happens on every bind.
            headerView.findViewById(R.id.profileView).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.relatedTV).setVisibility(View.INVISIBLE);
            favoriteView.setVisibility(View.VISIBLE);

            layoutParams.setFullSpan(true);
            if(initContentImageHolder.initView) { return; }

            initContentImageHolder.initView = true;

            // Width-to-height ratio, with width cast to float first so the division is not integer
            // division. Example: a 1000 × 1500 image on a 1080 px screen gives r ≈ 0.667 and a
            // 1080 × 1620 cell.
            float r = (float) pixivAAWork.width/pixivAAWork.height;

            int cellWidth = displayMetrics.widthPixels;
            int cellHeight = (int) (displayMetrics.widthPixels/r);
            initContentImageHolder.contentIV.getLayoutParams().width = cellWidth;
            initContentImageHolder.contentIV.getLayoutParams().height = cellHeight;

            // Only works with r above 0.25 get a preview. Taller ones, and r of exactly 0.25, show
            // the loading indicator alone.
            if(r > 0.25) {
                if(placeHolderType == PixivAppApi.PlaceHolderType.SQUARE_IMAGE) {
                    // The square preview takes the smaller of the cell's width and height, so in
                    // the 1080 × 1620 example it is 1080 px.
                    int dimen = Math.min(displayMetrics.widthPixels, (int) (displayMetrics.widthPixels/r));
                    initContentImageHolder.previewIV.getLayoutParams().width = dimen;
                    initContentImageHolder.previewIV.getLayoutParams().height = dimen;
                    RestApiManager.getPixivPicasso(p.getApplicationContext())
                            .load(pixivAAWork.image_urls.square_medium).resize(dimen, dimen)
                            .into(initContentImageHolder.previewIV);
                } else if(placeHolderType == PixivAppApi.PlaceHolderType.FULL_IMAGE) {
                    RestApiManager.getPixivPicasso(p.getApplicationContext())
                            .load(pixivAAWork.image_urls.medium).resize(cellWidth, cellHeight)
                            .into(initContentImageHolder.previewIV);
                }

            }

            // Very tall images use the original file, others the large rendition
            String url = null;
            // With r below 0.25 the URL comes from the first entry of meta_pages when there are
            // several pages, else from meta_single_page. pos is always 0 here.
            if(r < 0.25) {
                if(pixivAAWork.page_count > 1) {
                    url = pixivAAWork.meta_pages.get(pos).image_urls.original;
                } else {
                    url = pixivAAWork.meta_single_page.original_image_url;
                }
            } else {
                url = pixivAAWork.image_urls.large;
            }

            initContentImageHolder.imageIndicator.setVisibility(View.VISIBLE);
            RestApiManager.getPixivPicasso(p.getApplicationContext())
                    .load(url).resize(cellWidth, cellHeight)
                    .into(initContentImageHolder.contentIV, new Callback() {
                        @Override
                        public void onSuccess() {
                            // On success the indicator and the preview both go, leaving only the
                            // full image.
                            initContentImageHolder.imageIndicator.setVisibility(View.GONE);
                            initContentImageHolder.previewIV.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Clearing the flag lets the next bind of this holder run the whole
                            // load again. The indicator stays visible until then.
                            initContentImageHolder.initView = false;
                        }
                    });
        } else if(holder instanceof ContentImageHolder) {
            final ContentImageHolder contentImageHolder = (ContentImageHolder) holder;
            // The tag carries the position, equal to the page index, for the zoom listener. This
            // holder has no initView flag, so each bind reloads, which matters because a recycled
            // holder can be reused for a different page.
            contentImageHolder.contentIV.setTag(pos);
            contentImageHolder.imageIndicator.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.profileView).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.relatedTV).setVisibility(View.INVISIBLE);
            favoriteView.setVisibility(View.VISIBLE);

            layoutParams.setFullSpan(true);

            // Not resized, unlike the first page. The placeholder covers the view until the large
            // image arrives.
            RestApiManager.getPixivPicasso(p.getApplicationContext())
                    .load(pixivAAWork.meta_pages.get(pos).image_urls.large)
                    .placeholder(R.drawable.default_backdrop)
                    .into(contentImageHolder.contentIV, new Callback() {
                        @Override
                        public void onSuccess() {
                            contentImageHolder.imageIndicator.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // The indicator is hidden on failure too, leaving the placeholder in
                            // view.
                            contentImageHolder.imageIndicator.setVisibility(View.GONE);
                        }
                    });
        } else if(holder instanceof BottomViewHolder) {
            BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
            // Remembered so a late user-work result can reach this holder through
            // notifyBottomViewRelated.
            this.bottomViewHolder = bottomViewHolder;
            headerView.findViewById(R.id.profileView).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.relatedTV).setVisibility(View.INVISIBLE);
            favoriteView.setVisibility(View.VISIBLE);

            layoutParams.setFullSpan(true);
            // Everything after this runs once per info holder, including both network requests, so
            // a rebind does not fetch again.
            if(bottomViewHolder.initView) { return; }

            bottomViewHolder.initView = true;

            int w = (int) (50 * displayMetrics.density);

            RestApiManager.getPixivPicasso(p.getApplicationContext())
                    .load(pixivAAWork.user.profile_image_urls.medium).resize(w, w)
                    .into(bottomViewHolder.bottomProfileIV);

            bottomViewHolder.illustTitleTV.setText(pixivAAWork.title);
            // Only the illust and manga types set this label. Any other type keeps the layout's
            // text.
            if(pixivAAWork.type.compareTo(PixivAppApi.PixivAAWorkType.ILLUST) == 0) {
                bottomViewHolder.bottomUsernameTV.setText(pixivAAWork.user.name + " 's illusts");
            } else if(pixivAAWork.type.compareTo(PixivAppApi.PixivAAWorkType.MANGA) == 0) {
                bottomViewHolder.bottomUsernameTV.setText(pixivAAWork.user.name + " 's manga");
            }

            bottomViewHolder.totalBookmarkTV.setText("" + pixivAAWork.total_bookmarks);
            bottomViewHolder.viewCountTV.setText("" + pixivAAWork.total_view);

            bottomViewHolder.tagTV.setText("Tags (" + pixivAAWork.tags.length + "): ");

            // The caption is HTML and is shown as styled text.
            bottomViewHolder.captionTV.setText(Html.fromHtml(pixivAAWork.caption));

            tagAdapter = new TwoWayViewTagAdapter(p, pixivAAWork.tags);
            bottomViewHolder.tagTWView.setAdapter(tagAdapter);

            // Until this result arrives, getItemCount includes no related positions.
            new getRelatedWorkTask(this).execute();

            // User works passed to the constructor are shown at once. Otherwise they are fetched
            // and delivered through notifyBottomViewRelated.
            if(userWorks != null) {
                bottomViewHolder.userWorkLoadingIndicator.hide();
                userWorkAdapter = new TwoWayViewPixivUserWorkAdapter(pixivIllustPagerWeakReference, this, userWorks);
                bottomViewHolder.userWorkTWView.setAdapter(userWorkAdapter);
            } else {
                new getUserWorkTask(this).execute();
            }

        } else if(holder instanceof RelatedRowViewHolder) {
            final RelatedRowViewHolder relatedRowViewHolder = (RelatedRowViewHolder) holder;
            // One related column wide, used as the row height in the header-switch test below.
            final int width = displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN;

            // Related works come after the page images and the bottom view. Example: page_count 3
            // puts pages at 0–2 and the bottom view at 3, so position 4 is relatedIndex 0.
            int relatedIndex = pos-pixivAAWork.page_count-1;

            PixivAppApi.PixivAAWork w = relatedWorks.illusts.get(relatedIndex);
            // Pad with zeros so set(relatedIndex) below stays in range. Items not yet bound count as
            // plain cells for countSpan and isNearSpecialCell.
            while(relatedIndex >= extraSpans.size()) {
                extraSpans.add(0);
            }

            // Decode size for the image, based on the category column count, a separate constant
            // from the related column count used for the cell height.
            int cellWidth = displayMetrics.widthPixels/ GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
            int cellHeight;
            String picAddress = w.image_urls.square_medium;
            // Works under 500 bookmarks, and any work near a recorded large cell, stay plain
            // squares, which keeps large cells apart. Recording 0 here also clears a large size
            // left from an earlier bind of this index.
            if(w.total_bookmarks < 500 || isNearSpecialCell(relatedIndex)) {
                cellHeight = cellWidth;
                holder.itemView.getLayoutParams().height = displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN;
                layoutParams.setFullSpan(false);
                extraSpans.set(relatedIndex, 0);
            } else {
                // A wide work spans the row only when its index modulo the column count equals
                // countSpan. Example with 3 columns: relatedIndex 7 needs earlier extra slots summing
                // to 1, 4, 7….
                if(w.validForHorizontalCell() && (relatedIndex % GlobalConstant.PIXIV_RELATED_GRID_COLUMN) == countSpan(relatedIndex)) {
                    // Popular wide work spans the full row
                    cellHeight = (int) (displayMetrics.widthPixels/w.getRatios());
                    // Example: on a 1080 px screen a ratio of 1.5 gives 1080 / 1.5 = 720 px for
                    // the full-row cell.
                    holder.itemView.getLayoutParams().height = cellHeight;
                    layoutParams.setFullSpan(true);
                    cellWidth = displayMetrics.widthPixels;
                    picAddress = w.image_urls.medium;
                    // This 1 shifts countSpan for every later index, so the alignment test for
                    // later wide works changes with it.
                    extraSpans.set(relatedIndex, 1);
                } else if(w.validForVerticalCell()) {
                    // Popular tall work takes a double-height cell
                    holder.itemView.getLayoutParams().height = (displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN)*2;
                    cellWidth = displayMetrics.widthPixels/ GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                    cellHeight = (int) (2.0 * ((double) displayMetrics.widthPixels/ GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN));
                    layoutParams.setFullSpan(false);
                    picAddress = w.image_urls.medium;
                    extraSpans.set(relatedIndex, GlobalConstant.PIXIV_RELATED_GRID_COLUMN-1);
                } else {
                    // Reached by popular works that are not placed wide and are not valid for a
                    // tall cell.
                    holder.itemView.getLayoutParams().height = displayMetrics.widthPixels/ GlobalConstant.PIXIV_RELATED_GRID_COLUMN;
                    layoutParams.setFullSpan(false);
                    cellWidth = displayMetrics.widthPixels/ GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN;
                    cellHeight = cellWidth;
                    extraSpans.set(relatedIndex, 0);
                }
            }

            // Both tags hold relatedIndex, the index into relatedWorks.illusts, not the adapter
            // position. The click and like listeners read them back.
            relatedRowViewHolder.itemView.setTag(relatedIndex);
            relatedRowViewHolder.favoriteButton.setTag(relatedIndex);
            // The like state is set from is_bookmarked on each bind, so a recycled button shows
            // the current work's state.
            relatedRowViewHolder.favoriteButton.setLiked(w.is_bookmarked);

            // Once scrolled past about a screen of related items, the header shows the related label
            if(relatedIndex >= (Math.round((double) displayMetrics.heightPixels/width)*
                    GlobalConstant.PIXIV_RELATED_GRID_COLUMN+1)) {
                // Example: a 1920 px tall, 1080 px wide screen with 3 columns gives width 360 and
                // round(5.33) = 5, so items from relatedIndex 16 on switch the header. This branch
                // never switches it back; binding a page or the bottom view does.
                headerView.findViewById(R.id.profileView).setVisibility(View.INVISIBLE);
                headerView.findViewById(R.id.relatedTV).setVisibility(View.VISIBLE);
                favoriteView.setVisibility(View.INVISIBLE);
            }

            // Multi-page works show their page count in an overlay.
            if(w.page_count > 1) {
                relatedRowViewHolder.illustCountView.setVisibility(View.VISIBLE);
                relatedRowViewHolder.illustCountLabel.setText(""+w.page_count);
            } else {
                relatedRowViewHolder.illustCountView.setVisibility(View.GONE);
            }

            // centerCrop trims the image to the decode size computed above, and the callbacks do
            // nothing.
            RestApiManager.getPixivPicasso(p.getApplicationContext())
                    .load(picAddress).resize(cellWidth, cellHeight)
                    .centerCrop()
                    .placeholder(R.drawable.default_poster)
                    .into(relatedRowViewHolder.illustPhoto, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });

        }
    }

    /**
     * Sums the extra slots taken by related items before relatedIndex, modulo the related column
     * count. It reads the values recorded when each item was last bound. Example with 3 columns:
     * entries 0, 2, 0, 1 before relatedIndex 4 sum to 3, and 3 % 3 = 0.
     */
    int countSpan(int relatedIndex) {
        int sum = 0;
        for(int i=0;i < extraSpans.size() && i < relatedIndex;i++) {
            sum += extraSpans.get(i);
        }
        return (sum % GlobalConstant.PIXIV_RELATED_GRID_COLUMN);
    }

    /**
     * True when any recorded entry within 2 * PIXIV_RELATED_GRID_COLUMN positions on either side
     * is non-zero. The loop walks outward until both directions run off extraSpans. Farther entries
     * are visited but never return true. Indices past the end of extraSpans count as plain.
     */
    boolean isNearSpecialCell(int relatedIndex) {
        // Example with 3 columns: if only entry 3 is non-zero, index 9 meets it at i = 6 and
        // returns true, while index 10 meets it at i = 7 and keeps walking.
        int i = 1;
        boolean valid = true;
        while(valid) {
            valid = false;
            if(relatedIndex-i >= 0) {
                valid = true;
                if(extraSpans.get(relatedIndex-i) != 0 && i <= (GlobalConstant.PIXIV_RELATED_GRID_COLUMN*2)) {
                    return true;
                }

            }

            if(relatedIndex+i < extraSpans.size()) {
                valid = true;
                if(extraSpans.get(relatedIndex+i) != 0 && i <= (GlobalConstant.PIXIV_RELATED_GRID_COLUMN*2)) {
                    return true;
                }
            }
            i++;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        if(pixivAAWork != null) {
            // One position per page plus the info view. Example: page_count 3 and 30 related works
            // give 34.
            int count = 1 + pixivAAWork.page_count;
            if(relatedWorks != null) {
                count += relatedWorks.illusts.size();
            }
            return count;
        }
        return 0;
    }

    /**
     * Shared by the more listener and the retry after a failed load.
     */
    void startGetMoreRelatedWorkTask() {
        new getMoreRelatedWorkTask(this).execute();
    }

    /**
     * Holds the adapter weakly, like the other tasks, so a pending request does not keep it alive.
     * It is started only after relatedWorks has been set.
     */
    static class getMoreRelatedWorkTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivIllustViewerRVAdapter> pixivIllustViewerRVAdapterWeakReference;

        public getMoreRelatedWorkTask(PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter) {
            pixivIllustViewerRVAdapterWeakReference = new WeakReference<>(pixivIllustViewerRVAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter = pixivIllustViewerRVAdapterWeakReference.get();
            if(pixivIllustViewerRVAdapter != null) {
                // Asks for related works of the same work id, continuing from next_url.
                return RestApiManager.sharedInstance.getPixivAARelatedWork(
                        pixivIllustViewerRVAdapter.pixivAAWork.id, pixivIllustViewerRVAdapter.relatedWorks.next_url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);

            PixivIllustViewerRVAdapter adapter = pixivIllustViewerRVAdapterWeakReference.get();
            if(adapter == null) { return; }

            // A null response starts the same request again after a pause, while the pager is
            // open.
            if(pixivAAResponse == null) {
                PixivIllustPager pixivIllustPager = adapter.pixivIllustPagerWeakReference.get();
                if(pixivIllustPager != null)
                    ActivityHelper.retryWhileOpen(pixivIllustPager, new Runnable() {
                        @Override
                        public void run() {
                            adapter.startGetMoreRelatedWorkTask();
                        }
                    });
                return;
            }

            // The new items go at the end, so existing related indexes and their extraSpans
            // entries keep their meaning.
            adapter.relatedWorks.illusts.addAll(pixivAAResponse.illusts);
            adapter.relatedWorks.next_url = pixivAAResponse.next_url;

            // A full refresh rebinds the visible items, so their cell sizes are recomputed against
            // the longer list.
            adapter.notifyDataSetChanged();

            // With no next page the progress is hidden and the listener removed, so no further
            // requests start.
            if(adapter.relatedWorks.next_url == null) {
                adapter.pixivIllustRV.hideMoreProgress();
                adapter.pixivIllustRV.removeMoreListener();
            }

        }
    }

    /**
     * Fetches on the background thread; relatedWorks is assigned on the main thread right before
     * the adapter is notified, which happens even when the fetch returned null.
     */
    static class getRelatedWorkTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivIllustViewerRVAdapter> pixivIllustViewerRVAdapterWeakReference;

        public getRelatedWorkTask(PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter) {
            pixivIllustViewerRVAdapterWeakReference = new WeakReference<>(pixivIllustViewerRVAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("GET RELATED ", "WORK");
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter = pixivIllustViewerRVAdapterWeakReference.get();
            if(pixivIllustViewerRVAdapter != null) {
                // A null next_url asks for the first page of related works.
                return RestApiManager.sharedInstance.getPixivAARelatedWork(pixivIllustViewerRVAdapter.pixivAAWork.id, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);

            PixivIllustViewerRVAdapter adapter = pixivIllustViewerRVAdapterWeakReference.get();
            if(adapter != null) {
                // Assigned even when the result is null, which leaves no related positions
                // counted.
                adapter.relatedWorks = pixivAAResponse;
                adapter.notifyDataSetChanged();
            }

            // On a null result the more listener stays attached, but onMoreAsked skips while
            // relatedWorks is null.
            if(adapter == null || adapter.relatedWorks == null) {
                return;
            }

            // A single page of results ends load-more right away.
            if(adapter.relatedWorks.next_url == null) {
                adapter.pixivIllustRV.hideMoreProgress();
                adapter.pixivIllustRV.removeMoreListener();
            }
        }
    }

    /**
     * Writes userWorks on the background thread and hands off to the info view in onPostExecute on
     * the main thread.
     */
    static class getUserWorkTask extends AsyncTask<Void, Void, Void> {
        WeakReference<PixivIllustViewerRVAdapter> pixivIllustViewerRVAdapterWeakReference;

        public getUserWorkTask(PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter) {
            pixivIllustViewerRVAdapterWeakReference = new WeakReference<>(pixivIllustViewerRVAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("GET USER ", "WORK");
        }

        @Override
        protected Void doInBackground(Void... params) {
            PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter = pixivIllustViewerRVAdapterWeakReference.get();
            if(pixivIllustViewerRVAdapter != null && pixivIllustViewerRVAdapter.pixivAAWork != null) {
                // Queries by the author's id and this work's type.
                pixivIllustViewerRVAdapter.userWorks = RestApiManager.sharedInstance.getPixivAAUserWork(
                        pixivIllustViewerRVAdapter.pixivAAWork.user.id, pixivIllustViewerRVAdapter.pixivAAWork.type, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter = pixivIllustViewerRVAdapterWeakReference.get();
            // When the fetch yields null nothing is updated, and the info view's loading indicator
            // stays shown.
            if(pixivIllustViewerRVAdapter != null && pixivIllustViewerRVAdapter.userWorks != null) {
                pixivIllustViewerRVAdapter.notifyBottomViewRelated();
            }
        }
    }

    /**
     * Holder for one related-work cell. Its views are looked up once here, so binding avoids
     * repeated findViewById calls.
     */
    static class RelatedRowViewHolder extends PixivIllustViewerRVAdapter.IllustViewerVHolder {
        public ImageView illustPhoto;
        public AVLoadingIndicatorView loadingIndicator;
        public View illustCountView;
        public TextView illustCountLabel;
        /**
         * Hides RecyclerView.ViewHolder's own itemView field and holds the same view, as in the
         * other holders.
         */
        public View itemView;

        public LikeButton favoriteButton;

        public RelatedRowViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.illustPhoto = itemView.findViewById(R.id.illust_photo);
            loadingIndicator = itemView.findViewById(R.id.loading_indicator);
            illustCountView = itemView.findViewById(R.id.overlay_illust_count_view);
            illustCountLabel = itemView.findViewById(R.id.overlay_illust_count);
            favoriteButton = itemView.findViewById(R.id.favorite_button);
        }
    }

    /**
     * Holds the info view's widgets, including the two horizontal lists for tags and author works.
     */
    static class BottomViewHolder extends PixivIllustViewerRVAdapter.IllustViewerVHolder {
        public TextView illustTitleTV;
        public TextView bottomUsernameTV;
        public TextView totalBookmarkTV;
        public TextView viewCountTV;
        public TextView tagTV;
        public TwoWayView tagTWView;
        public TextView captionTV;
        public ImageView bottomProfileIV;
        public TwoWayView userWorkTWView;
        /**
         * Set on first bind. While it is true, the adapter skips refilling and refetching for this
         * holder.
         */
        public boolean initView = false;
        public AVLoadingIndicatorView userWorkLoadingIndicator;

        public View itemView;

        public BottomViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.illustTitleTV = itemView.findViewById(R.id.illust_title);
            this.totalBookmarkTV = itemView.findViewById(R.id.totalscore_label);
            this.viewCountTV = itemView.findViewById(R.id.viewcount_label);
            this.tagTV = itemView.findViewById(R.id.tag_label);
            this.tagTWView = itemView.findViewById(R.id.tag_collection_view);
            this.captionTV = itemView.findViewById(R.id.caption_text);
            this.bottomUsernameTV = itemView.findViewById(R.id.bottom_user_name);
            this.bottomProfileIV = itemView.findViewById(R.id.bottom_profile_img);
            this.userWorkTWView = itemView.findViewById(R.id.related_collection_view);
            this.userWorkLoadingIndicator = itemView.findViewById(R.id.related_loading_indicator);
        }
    }

    /**
     * Holder for pages after the first. It keeps no init flag and is refilled on every bind.
     */
    static class ContentImageHolder extends PixivIllustViewerRVAdapter.IllustViewerVHolder {
        public ImageView contentIV;
        public AVLoadingIndicatorView imageIndicator;
        public View itemView;

        public ContentImageHolder(View v) {
            super(v);
            this.itemView = v;
            contentIV = v.findViewById(R.id.content_image);
            imageIndicator = v.findViewById(R.id.overlay_loading_icon);

        }
    }

    /**
     * Holder for the first page, with a preview image beneath the full one.
     */
    static class InitContentImageHolder extends PixivIllustViewerRVAdapter.IllustViewerVHolder {
        public ImageView contentIV;
        /**
         * Set on first bind and cleared again if the full image fails to load.
         */
        public boolean initView = false;
        public ImageView previewIV;
        public AVLoadingIndicatorView imageIndicator;
        public View itemView;

        public InitContentImageHolder(View v) {
            super(v);
            this.itemView = v;
            previewIV = v.findViewById(R.id.preview_image);
            contentIV = v.findViewById(R.id.content_image);
            imageIndicator = v.findViewById(R.id.overlay_loading_icon);
        }
    }

    /**
     * Header holder, filled once per holder under its initView flag.
     */
    static class HeaderViewHolder extends PixivIllustViewerRVAdapter.IllustViewerVHolder {
        public boolean initView = false;
        public ImageView profileIV;
        public TextView usernameTV;
        public View itemView;

        public HeaderViewHolder(View v) {
            super(v);
            this.itemView = v;
            profileIV = v.findViewById(R.id.header_profile_image);
            usernameTV = v.findViewById(R.id.header_user_name);
        }
    }

    /**
     * Common base, so one adapter type parameter covers all five holder kinds.
     */
    static class IllustViewerVHolder extends RecyclerView.ViewHolder {
        public IllustViewerVHolder(View v) {
            super(v);
        }
    }

    /**
     * Type codes returned by getItemViewType and matched in onCreateViewHolder. Any code other
     * than the first four falls to the related-cell branch.
     */
    static class ViewType {
        static int HEADER_VIEW = 0;
        static int INIT_CONTENT_IMAGE_VIEW = 1;
        static int CONTENT_IMAGE_VIEW = 2;
        static int BOTTOM_INFO_VIEW = 3;
        static int RELATED_ITEM_VIEW = 4;
    }
}
