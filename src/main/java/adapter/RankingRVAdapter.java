/*
 * Feeds a RecyclerView with a ranked list of illustrations from one API response, one row per
 * entry in its illusts list. onCreateViewHolder inflates a row and attaches click listeners once;
 * those listeners later read the row position from view tags. onBindViewHolder refreshes those
 * tags, fills the text, sizes the image to the screen width and starts the image loads. The
 * hosting activity is held through a weak reference and fetched again before each use, while the
 * inflater and display metrics are captured once in the constructor. Rows bound as ad holders also
 * start an ad request through attachAdToView, which a per-holder flag guards.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.RestApiManager;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import helper.AdFetchingComplete;
import helper.AdHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;

import pojo.PixivAppApi;

public class RankingRVAdapter extends RecyclerView.Adapter<RankingRVAdapter.RankingVHolder>
{
    /**
     * Source of every row: the item count and each bound row come from its illusts list, and the
     * same object is handed to the activity on clicks.
     */
    PixivAppApi.PixivAAResponse pixivAAResponse;
    ArrayList<NativeAd> listAd;
    /**
     * Weak, so the adapter does not keep the activity alive; every use reads it again and gives up
     * when it has been cleared.
     */
    WeakReference<FeedActivity> feedActivityWeakReference;
    LayoutInflater inflater;
    DisplayMetrics displayMetrics;
    /**
     * Captures the inflater and display metrics once; if the activity is already gone at this
     * point, both fields stay null.
     */
    public RankingRVAdapter(PixivAppApi.PixivAAResponse pixivAAResponse, WeakReference<FeedActivity> feedActivityWeakReference)
    {
        this.pixivAAResponse = pixivAAResponse;
        this.feedActivityWeakReference = feedActivityWeakReference;
        listAd = new ArrayList<>();

        {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if (feedActivity != null)
            {
                displayMetrics = feedActivity.getResources().getDisplayMetrics();
                inflater = feedActivity.getLayoutInflater();
            }
        }
    }

    /**
     * Listeners are attached here, once per created row, so they cannot capture a position;
     * instead they read the Integer tag that onBindViewHolder writes on the clicked view.
     */
    @Override
    public RankingVHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = null;

        // Layout chosen by view type: REGULAR_VIEW gets the plain row, any other value gets the
        // row with an ad container.
        if (viewType == ViewType.REGULAR_VIEW)
        {
            itemView = inflater.inflate(R.layout.ranking_recyclerview_linear_item, parent, false);
        }
        else
        {
            itemView = inflater.inflate(R.layout.ranking_recyclerview_linear_item_with_ad, parent, false);
        }

        // The card for the image.
        itemView.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is the position set in onBindViewHolder, so a recycled row opens the
                // item it currently shows.
                FeedActivity feedActivity = feedActivityWeakReference.get();
                if (feedActivity != null)
                {
                    feedActivity.routeToPixivIllustPager(pixivAAResponse,(Integer) v.getTag(),v);
                }
            }
        });

        // One listener is shared by the user name and the profile image, so tapping either opens
        // the same profile.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int index = (Integer) v.getTag();
                FeedActivity feedActivity = feedActivityWeakReference.get();
                if (feedActivity != null)
                {
                    feedActivity.routeToPixivProfile(pixivAAResponse,index,v);
                }
            }
        };

        // Profile listener.
        itemView.findViewById(R.id.header_user_name).setOnClickListener(onClickListener);
        itemView.findViewById(R.id.header_profile_image).setOnClickListener(onClickListener);

        // Holder type follows the same viewType test as the layout, so an AdVHolder is built only
        // around the ad layout, which holds its extra views.
        if (viewType == ViewType.REGULAR_VIEW)
        {
            return new RegularVHolder(itemView);
        }
        else
            {
                return new AdVHolder(itemView);
            }
    }

    /**
     * Returns REGULAR_VIEW for every position, so onCreateViewHolder inflates the plain row layout
     * and builds a RegularVHolder each time.
     */
    @Override
    public int getItemViewType(int position)
    {
        return ViewType.REGULAR_VIEW;
    }

    /**
     * Both branches fill the row the same way; the ad branch also calls attachAdToView at the end.
     * AdVHolder is tested first because it extends RegularVHolder and would also pass the second
     * test.
     */
    @Override
    public void onBindViewHolder(final RankingVHolder holder, int position)
    {
        PixivAppApi.PixivAAWork work = pixivAAResponse.illusts.get(position);

        FeedActivity feedActivity = feedActivityWeakReference.get();
        // When the activity is gone, the row is left showing whatever it was last bound to.
        if (feedActivity == null)
        {
            return;
        }

        if (holder instanceof AdVHolder)
        {
            final AdVHolder newHolder = (AdVHolder) holder;
            // Width over height as floats, e.g. 800 by 1000 gives 0.8. With height 0, the float
            // division gives infinity instead of throwing, which yields height 0 and the medium
            // URL below.
            float aspectRatio = (float) work.width / (float) work.height;

            newHolder.contentIV.setTag(position);
            newHolder.headerUsernameTV.setTag(position);
            newHolder.headerProfileIV.setTag(position);

            // The image fills the screen width and keeps its proportions: at 1080 pixels wide and
            // ratio 0.8, the height is 1080 / 0.8 = 1350.
            int adjustedWidth = displayMetrics.widthPixels;
            int adjustedHeight = (int) (displayMetrics.widthPixels / aspectRatio);

            // Prevent the width and height from re-measuring.
            newHolder.contentIV.getLayoutParams().width = adjustedWidth;
            newHolder.contentIV.getLayoutParams().height = adjustedHeight;

            newHolder.headerUsernameTV.setText(work.user.name);
            newHolder.totalBookmarkTV.setText(work.total_bookmarks + "");
            newHolder.totalViewTV.setText(work.total_view + "");
            newHolder.tagTV.setText(work.formatted_tags());
            newHolder.titleTV.setText(work.title);
            newHolder.currentPosition = position;
            newHolder.imageIndicator.setVisibility(View.VISIBLE);

            // Rank is shown one-based, so position 0 displays 1.
            newHolder.rankingTV.setText((position + 1) + "");


            // 45 density-independent pixels converted to physical pixels, e.g. 135 at density 3,
            // used for both sides of the profile image.
            int profileImageMeasureSize = (int) (45f * displayMetrics.density);
            // Load profile image and then content.
            RestApiManager.getPixivPicasso(feedActivity.getApplicationContext())
                    .load(work.user.profile_image_urls.medium).resize(profileImageMeasureSize, profileImageMeasureSize).into(newHolder.headerProfileIV);

            String url = work.image_urls.medium;
            // Tall images get larger sources. A ratio below 0.25 (e.g. 1000 by 5000 gives 0.2)
            // uses the original file, taking the first page for multi-page works. A ratio from
            // 0.25 up to 0.5 uses the large URL, and anything wider keeps medium.
            if (aspectRatio < 0.25)
            {
                if (work.page_count > 1)
                {
                    url = work.meta_pages.get(0).image_urls.original;
                }
                else
                    {
                        url = work.meta_single_page.original_image_url;
                    }
            }
            else if (aspectRatio < 0.5)
            {
                url = work.image_urls.large;
            }


            // Decoded at the same size set on the layout params; the indicator made visible above
            // is hidden whether the load succeeds or fails.
            RestApiManager.getPixivPicasso(feedActivity.getApplicationContext())
                    .load(url).resize(adjustedWidth, adjustedHeight).into(newHolder.contentIV,new Callback()
            {
                @Override
                public void onSuccess()
                {
                    newHolder.imageIndicator.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e)
                {
                    newHolder.imageIndicator.setVisibility(View.INVISIBLE);
                }

            });


            // Set the overlay page count.
            if (work.page_count > 1)
            {
                // The page-count overlay appears only for works with more than one page; INVISIBLE
                // keeps its space in the layout when hidden.
                newHolder.pageCountView.setVisibility(View.VISIBLE);
                newHolder.pageCountTV.setText(work.page_count + "");
            }
            else
            {
                newHolder.pageCountView.setVisibility(View.INVISIBLE);
            }

            // The ad request starts after the row content is set; repeated binds while a request
            // is pending return early on the holder's isFetching flag.
            attachAdToView(newHolder,feedActivityWeakReference);


        }
        else if (holder instanceof RegularVHolder)
        {
            // Same steps as the ad branch above, without the ad request.
            final RegularVHolder newHolder = (RegularVHolder) holder;
            float aspectRatio = (float) work.width / (float) work.height;

            newHolder.contentIV.setTag(position);
            newHolder.headerUsernameTV.setTag(position);
            newHolder.headerProfileIV.setTag(position);

            int adjustedWidth = displayMetrics.widthPixels;
            int adjustedHeight = (int) (displayMetrics.widthPixels / aspectRatio);

            // Prevent the width and height from re-measuring.
            newHolder.contentIV.getLayoutParams().width = adjustedWidth;
            newHolder.contentIV.getLayoutParams().height = adjustedHeight;

            newHolder.headerUsernameTV.setText(work.user.name);
            newHolder.totalBookmarkTV.setText(work.total_bookmarks + "");
            newHolder.totalViewTV.setText(work.total_view + "");
            newHolder.tagTV.setText(work.formatted_tags());
            newHolder.titleTV.setText(work.title);
            newHolder.currentPosition = position;
            newHolder.imageIndicator.setVisibility(View.VISIBLE);

            newHolder.rankingTV.setText((position + 1) + "");


            int profileImageMeasureSize = (int) (45f * displayMetrics.density);
            // Load profile image and then content.
            RestApiManager.getPixivPicasso(feedActivity.getApplicationContext())
                    .load(work.user.profile_image_urls.medium).resize(profileImageMeasureSize, profileImageMeasureSize).into(newHolder.headerProfileIV);

            String url = work.image_urls.medium;
            if (aspectRatio < 0.25)
            {
                if (work.page_count > 1)
                {
                    url = work.meta_pages.get(0).image_urls.original;
                }
                else
                    {
                        url = work.meta_single_page.original_image_url;
                    }
            }
            else if (aspectRatio < 0.5)
            {
                url = work.image_urls.large;
            }


            RestApiManager.getPixivPicasso(feedActivity.getApplicationContext())
                    .load(url).resize(adjustedWidth, adjustedHeight).into(newHolder.contentIV,new Callback()
            {
                @Override
                public void onSuccess()
                {
                    newHolder.imageIndicator.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception e)
                {
                    newHolder.imageIndicator.setVisibility(View.INVISIBLE);
                }

            });


            // Set the overlay page count.
            if (work.page_count > 1)
            {
                newHolder.pageCountView.setVisibility(View.VISIBLE);
                newHolder.pageCountTV.setText(work.page_count + "");
            }
            else
            {
                newHolder.pageCountView.setVisibility(View.INVISIBLE);
            }

        }
    }


    @Override
    public int getItemCount()
    {
        // Zero when either the response or its illusts list is null, so an adapter built before
        // data arrives shows no rows.
        return (pixivAAResponse == null || pixivAAResponse.illusts == null  ? 0 : pixivAAResponse.illusts.size());
    }

    /**
     * Common base so the adapter can be typed on one holder class while binding chooses the
     * concrete type by instanceof.
     */
    static class RankingVHolder extends RecyclerView.ViewHolder
    {
        public RankingVHolder(View itemView)
        {
            super(itemView);

        }
    }

    /**
     * Looks up every child view once at construction, so binding does not repeat findViewById.
     */
    static class RegularVHolder extends RankingVHolder
    {
        public ImageView contentIV;
        public TextView headerUsernameTV;
        public TextView totalBookmarkTV;
        public TextView totalViewTV;
        public ImageView headerProfileIV;
        public AVLoadingIndicatorView imageIndicator;
        public TextView tagTV;
        public TextView titleTV;
        public int currentPosition;
        public TextView rankingTV;
        public View pageCountView;
        public TextView pageCountTV;

        public RegularVHolder(View itemView)
        {
            super(itemView);
            this.contentIV = itemView.findViewById(R.id.content_image);
            this.headerUsernameTV = itemView.findViewById(R.id.header_user_name);
            this.headerProfileIV = itemView.findViewById(R.id.header_profile_image);
            this.imageIndicator = itemView.findViewById(R.id.loading_indicator);
            totalBookmarkTV = itemView.findViewById(R.id.totalbookmark_label);
            totalViewTV = itemView.findViewById(R.id.viewcount_label);
            titleTV = itemView.findViewById(R.id.title_label);
            tagTV = itemView.findViewById(R.id.tag_label);
            rankingTV = itemView.findViewById(R.id.current_ranking);
            pageCountView = itemView.findViewById(R.id.overlay_illust_count_view);
            pageCountTV = itemView.findViewById(R.id.overlay_illust_count);

        }
    }

    /**
     * Adds the ad views to the regular row; the row view is also kept in its own field.
     */
    static class AdVHolder extends RegularVHolder
    {
        public NativeExpressAdView googleAdView;
        public View adView;
        public LinearLayout nativeAdContainer;
        public View itemView;

        /**
         * Raised at the start of an ad request and cleared by its callback while the holder is
         * still reachable; while it is true, attachAdToView returns at once.
         */
        public boolean isFetching = false;

        public AdVHolder(View itemView)
        {
            super(itemView);

            this.itemView = itemView;
            nativeAdContainer = itemView.findViewById(R.id.native_ad_container);
            googleAdView = itemView.findViewById(R.id.adView);
        }
    }

    /**
     * Integer codes returned by getItemViewType and tested in onCreateViewHolder.
     */
    static class ViewType
    {
        public static int REGULAR_VIEW = 0;
        public static int AD_VIEW = 1;
    }

    /**
     * Starts one ad request for the holder and, when it completes, shows the returned ad request
     * in the holder's Google ad view. The holder is captured only weakly, so a pending request
     * does not keep a detached row alive.
     */
    static void attachAdToView(final AdVHolder adVHolder,WeakReference<FeedActivity> feedActivityWeakReference)
    {
        if (adVHolder.isFetching)
        {
            return;
        }

        // Raised before anything else, so a bind arriving during this request is dropped at the
        // check above.
        adVHolder.isFetching = true;

        final WeakReference<AdVHolder> adVHolderWeakReference = new WeakReference<>(adVHolder);

        FeedActivity feedActivity = feedActivityWeakReference.get();
        if (feedActivity == null)
        {
            return;
        }

        final NativeAd ad = new NativeAd(feedActivity, "FACEBOOK_PLACEMENT_ID");

        // Any ad view left from an earlier bind is taken out of the native container before a new
        // request starts.
        if (adVHolder.adView != null)
        {
            adVHolder.nativeAdContainer.removeViewInLayout(adVHolder.adView);

            adVHolder.adView = null;
        }

        // The callback resolves both weak references again, since the activity or the holder may
        // be gone by the time it runs.
        AdHelper.requestNativeAd(new AdFetchingComplete()
        {
            @Override
            public void callBackAd(NativeAd nativeAd,AdRequest adRequest)
            {
                AdVHolder newAdHolder = adVHolderWeakReference.get();
                FeedActivity feedActivity = feedActivityWeakReference.get();
                // The Google ad is loaded and shown, and the native container hidden, only when
                // the activity, the holder and the request are all present.
                if (feedActivity != null && newAdHolder != null && adRequest != null)
                {

                    if (adRequest != null)
                    {
                        newAdHolder.googleAdView.loadAd(adRequest);
                        newAdHolder.googleAdView.setVisibility(View.VISIBLE);
                        newAdHolder.nativeAdContainer.setVisibility(View.INVISIBLE);
                    }

                    newAdHolder.isFetching = false;
                }
                else if (newAdHolder != null)
                {
                    // With an empty request or a missing activity, the flag is still cleared, so
                    // the next bind can try again.
                    newAdHolder.isFetching = false;
                }
            }
        });


        ad.loadAd();



    }
}
