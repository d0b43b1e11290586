/*
 * Supplies square thumbnails of one user's works to a horizontal list inside the illustration
 * pager, one cell per entry of the response's illusts list. getView inflates a cell when no
 * recycled view is given, and only then attaches the like and click listeners. A reused cell gets
 * its tags, like state, page overlay and image refreshed, and the listeners find the current item
 * through the position tag. Liking or unliking starts a bookmark or unbookmark task for that work,
 * and tapping the image asks the pager to open the works list at that index. The pager is held
 * weakly, and image loading is skipped once it is gone.
 */
package adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import api.RestApiManager;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.PixivIllustPager;

import pojo.PixivAppApi;

public class TwoWayViewPixivUserWorkAdapter implements ListAdapter {
    PixivAppApi.PixivAAResponse userWorks;
    PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter;
    /**
     * Weak, so the adapter does not keep the pager alive; the inflater and metrics are taken from
     * it once in the constructor and stay null if it is already gone.
     */
    WeakReference<PixivIllustPager> pixivIllustPagerWeakReference;
    LayoutInflater inflater;
    DisplayMetrics displayMetrics;

    public TwoWayViewPixivUserWorkAdapter(WeakReference<PixivIllustPager> pixivIllustPagerWeakReference
            , PixivIllustViewerRVAdapter pixivIllustViewerRVAdapter, PixivAppApi.PixivAAResponse userWorks) {
        this.userWorks = userWorks;
        this.pixivIllustPagerWeakReference = pixivIllustPagerWeakReference;
        this.pixivIllustViewerRVAdapter = pixivIllustViewerRVAdapter;
        PixivIllustPager pixivIllustPager = pixivIllustPagerWeakReference.get();

        if (pixivIllustPager != null) {
            inflater = (LayoutInflater) pixivIllustPager.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            displayMetrics = pixivIllustPager.getResources().getDisplayMetrics();
        }

    }

    @Override

    public boolean areAllItemsEnabled() {
        // Cells report as disabled, so the list does not treat them as selectable items; taps are
        // handled by the image's own listener.
        return false;
    }


    @Override

    public boolean isEnabled(int position) {
        return false;
    }


    /**
     * Observers are not stored, so the list receives no change notifications from this adapter.
     */
    @Override

    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }


    @Override

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }


    @Override

    public int getCount() {
        // A null response gives zero; otherwise the result is the list size, which is already zero
        // for an empty list.
        return (userWorks != null && userWorks.illusts.size() > 0 ? userWorks.illusts.size() : 0);
    }


    @Override

    public Object getItem(int i) {
        return null;
    }


    @Override

    public long getItemId(int i) {
        return 0;
    }


    @Override

    public boolean hasStableIds() {
        return false;
    }


    @Override

    public View getView(final int position, View view, ViewGroup viewGroup) {
        /**
         * The poster size.
         */
        int posterRelativeSizeInDP = 180;
        // 180 dp in pixels, e.g. 360 at density 2, used both for the cell size and for the image
        // decode size.
        int posterSize = (int) (displayMetrics.density * posterRelativeSizeInDP);

        final PixivAppApi.PixivAAWork work = userWorks.illusts.get(position);


        // Listeners are attached only to newly inflated cells. A recycled cell keeps them, and
        // they look up the work from the tag that the other branch updates.
        if (view == null) {
            final View rowView = inflater.inflate(R.layout.ranking_work_square_item, viewGroup, false);

            rowView.getLayoutParams().width = (int) (displayMetrics.density * posterRelativeSizeInDP);
            rowView.getLayoutParams().height = (int) (displayMetrics.density * posterRelativeSizeInDP);

            LikeButton dynamicLikeButton = rowView.findViewById(R.id.favorite_button);
            dynamicLikeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {
                    // The work is read by tag at tap time rather than captured, since the cell may
                    // since have been rebound to another position.
                    PixivAppApi.PixivAAWork work = userWorks.illusts.get((Integer) likeButton.getTag());


                    new RestApiManager.bookmarkIllustTask(work.id, work).execute();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    PixivAppApi.PixivAAWork work = userWorks.illusts.get((Integer) likeButton.getTag());


                    new RestApiManager.unbookmarkIllustTask(work.id, work).execute();
                }
            });


            // The same position goes on the cell, the like button and the image, each read by a
            // different listener or callback.
            rowView.setTag(position);
            dynamicLikeButton.setTag(position);
            dynamicLikeButton.setLiked(work.is_bookmarked);
            rowView.findViewById(R.id.illust_photo).setTag(position);


            PixivIllustPager pixivIllustPager = pixivIllustPagerWeakReference.get();
            if (pixivIllustPager == null) {
                return rowView;
            }

            RestApiManager.getPixivPicasso(pixivIllustPager.getApplicationContext())
                    .load(work.image_urls.square_medium).placeholder(R.drawable.default_poster).resize(posterSize, posterSize).into((ImageView) rowView.findViewById(R.id.illust_photo), new Callback() {
                @Override
                public void onSuccess() {
                    // The indicator is hidden only if the cell still shows this position, so a
                    // cell rebound in the meantime keeps its indicator for the newer load; on
                    // error it stays visible.
                    if ((Integer) rowView.getTag() == position) {
                        rowView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });

            if (work.page_count > 1) {
                rowView.findViewById(R.id.overlay_illust_count_view).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.overlay_illust_count)).setText(work.page_count + "");
            } else {
                rowView.findViewById(R.id.overlay_illust_count_view).setVisibility(View.GONE);
            }

            // Opens the pager on the whole works list at the tapped index.
            rowView.findViewById(R.id.illust_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    PixivIllustPager pixivIllustPager = pixivIllustPagerWeakReference.get();
                    if (pixivIllustPager != null) {
                        pixivIllustPager.redirectPixivIllust(userWorks, position);
                    }
                }
            });


            return rowView;
        } else {
            final View rowView = view;
            final LikeButton dynamicLikeButton = rowView.findViewById(R.id.favorite_button);
            view.setTag(position);
            rowView.findViewById(R.id.illust_photo).setTag(position);
            dynamicLikeButton.setTag(position);
            dynamicLikeButton.setLiked(work.is_bookmarked);
            // A reused cell may have hidden its indicator for an earlier image, so it is shown
            // again before the new load.
            rowView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);


            if (work.page_count > 1) {
                rowView.findViewById(R.id.overlay_illust_count_view).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.overlay_illust_count)).setText(work.page_count + "");
            } else {
                rowView.findViewById(R.id.overlay_illust_count_view).setVisibility(View.GONE);
            }


            PixivIllustPager pixivIllustPager = pixivIllustPagerWeakReference.get();
            if (pixivIllustPager == null) {
                // Without the pager, the reused cell is returned with its previous image still in
                // place.
                return view;
            }

            RestApiManager.getPixivPicasso(pixivIllustPager.getApplicationContext())
                    .load(work.image_urls.square_medium).placeholder(R.drawable.default_poster).resize(posterSize, posterSize).into((ImageView) rowView.findViewById(R.id.illust_photo), new Callback() {
                @Override
                public void onSuccess() {
                    if ((Integer) rowView.getTag() == position) {
                        rowView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });

            return view;
        }
    }


    @Override

    public int getItemViewType(int i) {
        // A single view type lets any recycled cell be reused for any position.
        return 0;
    }


    @Override

    public int getViewTypeCount() {
        return 1;
    }


    @Override

    public boolean isEmpty() {
        // True exactly when getCount is zero.
        return getCount() == 0;
    }

}
