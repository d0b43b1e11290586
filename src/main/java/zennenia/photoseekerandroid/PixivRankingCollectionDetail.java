/*
 * Shows the illustrations of a ranking collection, passed in the launching intent, as a staggered
 * grid that loads page by page through a tag search and is filtered by a rating threshold.
 * onCreate reads the collection, sets up the adapter and starts getCollectionDetailTask. Its
 * onPostExecute stores the filtered first page and installs the load-more listener. That listener
 * either follows next_url or lowers the threshold and then runs getMoreCollectionDetailTask, which
 * appends filtered pages to the same stored response. When a page filters down to nothing,
 * manualRequestLoadMore makes the same decision without waiting for a scroll, and reachedEnd stops
 * all further requests.
 */
package zennenia.photoseekerandroid;

import adapter.RankingCollectionDetailRVAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.RestApiManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import global.GlobalConstant;
import global.GlobalVariable;

import helper.ActivityHelper;
import helper.BundleHelper;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import pojo.Pixiv;
import pojo.PixivAppApi;

public class PixivRankingCollectionDetail extends AppCompatActivity {
    StaggeredGridLayoutManager rankingCollectionDetailLM;
    SuperRecyclerView rankingCollectionDetailRV;
    RankingCollectionDetailRVAdapter rankingCollectionDetailRVAdapter;
    /**
     * Read from the "feedCollection" extra; both tasks build their search tag from it with
     * getTagByThresHold and currentThreshold.
     */
    Pixiv.RankingCollection rankingCollection;
    TextView overlayTitleLabel;
    public View overlayTitleLabelLayout;

    private AdView mAdView;

    // this is set due to high amount of illusts been filtered bcoz of rating, so the threshold is lowered
    int currentThreshold = 10000;
    /**
     * Replaced by the first page and handed to the adapter; later pages are appended to its
     * illusts list and overwrite its next_url, and the adapter is then only notified.
     */
    PixivAppApi.PixivAAResponse pixivAAResponse;

    View loadingLayout;
    /**
     * Set once there is no next_url and the threshold cannot be lowered further; it is never
     * cleared, so the listener and manualRequestLoadMore stop requesting from then on.
     */
    boolean reachedEnd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixiv_ranking_collection_detail);
        ActivityHelper.addActivityToStack(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Interstitial Ads
        GlobalVariable.showInterstitialAd();

        //Ads initiation
        // Create an ad request.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        overlayTitleLabel = findViewById(R.id.overlayTitleLabel);
        overlayTitleLabelLayout = findViewById(R.id.overlayTitleLabelLayout);
        findViewById(R.id.backImageLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Serializable serializableCollection = extras.getSerializable("feedCollection");
            if(serializableCollection!= null){
                rankingCollection = (Pixiv.RankingCollection)serializableCollection;
                overlayTitleLabel.setText(rankingCollection.title);
            }
        }


        DisplayMetrics metrics = getResources().getDisplayMetrics();


        loadingLayout = findViewById(R.id.loadingLayout);
        RelativeLayout.LayoutParams loadingLP = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
        // Puts the loading view below a 16:9 area as wide as the screen, plus 16dp: at 1080px wide
        // and density 3, 1080/1920*1080 = 607.5, plus 48 gives 655.5, truncated to 655px.
        loadingLP.setMargins(0, (int) ((metrics.widthPixels/1920.0) * 1080  + 16 * metrics.density), 0, 0);

        rankingCollectionDetailRV = findViewById(R.id.rankingCollectionDetailRV);
        // The adapter is created before any data exists; the first task gives it the response once
        // it arrives.
        rankingCollectionDetailRVAdapter = new RankingCollectionDetailRVAdapter(rankingCollection,this);

        rankingCollectionDetailRV.setAdapter(rankingCollectionDetailRVAdapter);

        rankingCollectionDetailLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
        rankingCollectionDetailRV.setLayoutManager(rankingCollectionDetailLM);

        // calling RESTAPI for data
        new getCollectionDetailTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.removeActivityFromStack(this);
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        onBackPressed();
        return true;
    }


    /**
     * Trims the full response around the tapped position; the trimmed object's own position is
     * passed on as "illustPosition". The tapped item's isSpecialCell flag decides whether the
     * pager uses the full or the square placeholder.
     */
    public void redirectToPixivIllustPager(int position) {
        Intent intent = new Intent(getApplicationContext(), PixivIllustPager.class);

        PixivAppApi.PixivAAResponse trimmedResponse = BundleHelper.trimPixivResponse(pixivAAResponse, position);

        intent.putExtra("pixivAAResponse", trimmedResponse);
        intent.putExtra("illustPosition", trimmedResponse.position);

        if(trimmedResponse.illusts.get(trimmedResponse.position).isSpecialCell) {
            intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.FULL_IMAGE);
        } else {
            intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
        }
        startActivity(intent);
    }

    /**
     * Fetches the first page; the weak reference lets a closed activity be collected while the
     * request is still running.
     */
    static class getCollectionDetailTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivRankingCollectionDetail> pixivRankingCollectionDetailWeakReference;

        public getCollectionDetailTask(PixivRankingCollectionDetail activity) {
            pixivRankingCollectionDetailWeakReference = new WeakReference<PixivRankingCollectionDetail>(activity);
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivRankingCollectionDetail activity = pixivRankingCollectionDetailWeakReference.get();
            if (activity == null) return null;


            // A null next_url asks for the first page, matching the tag exactly for the current
            // threshold and sorted newest first.
            return RestApiManager.sharedInstance.getPixivAASearchResult(activity.rankingCollection.getTagByThresHold(activity.currentThreshold), PixivAppApi.PixivAASearchTarget.EXACT_MATCH_FOR_TAGS, PixivAppApi.PixivAASearchSort.DATE_DESC, null, null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse _pixivAAResponse) {
            super.onPostExecute(_pixivAAResponse);

            PixivRankingCollectionDetail activity = pixivRankingCollectionDetailWeakReference.get();
            if (activity == null) return;

            // Null also covers an activity that was gone when the request started. The retry runs
            // the same first-page request again after a pause, while the screen is open.
            if(_pixivAAResponse == null) {
                // retry
                ActivityHelper.retryWhileOpen(activity, new Runnable() {
                    @Override
                    public void run() {
                        new getCollectionDetailTask(activity).execute();
                    }
                });
                return;
            }

            // The threshold in force when the request was made is the one used to filter it, so
            // tag and filter stay in step.
            _pixivAAResponse.filterByRating(activity.currentThreshold);
            activity.pixivAAResponse = _pixivAAResponse;

            if (activity.pixivAAResponse != null) {
                // When the page filters down to nothing, the loading view stays visible while
                // manualRequestLoadMore keeps fetching.
                activity.rankingCollectionDetailRVAdapter.setPixivAAWorkResponse(activity.pixivAAResponse);

                if(activity.pixivAAResponse.illusts.size() > 0) {
                    activity.loadingLayout.setVisibility(View.INVISIBLE);
                    activity.rankingCollectionDetailRVAdapter.notifyDataSetChanged();
                }
                else {
                    // nothing left after filtering, request more
                    activity.manualRequestLoadMore();
                }
            }

            // setting up load more listener
            activity.rankingCollectionDetailRV.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    PixivRankingCollectionDetail _activity = pixivRankingCollectionDetailWeakReference.get();
                    if (_activity == null) return;

                    if(_activity.reachedEnd) return;

                    boolean needMoreRequest = false;

                    if(_activity.pixivAAResponse != null && _activity.pixivAAResponse.next_url != null) {
                        needMoreRequest = true;
                    }
                    // only adjust threshold when there are no more next_url available
                    else if(_activity.pixivAAResponse != null && _activity.pixivAAResponse.next_url == null) {

                        // The threshold steps down 10000, 5000, 3000, 1000, 500, each time with
                        // needMoreRequest set. At 500 no branch matches, so the listener marks the
                        // end; a null stored response ends it the same way.
                        if(_activity.currentThreshold == 10000) {
                            _activity.currentThreshold = 5000;
                            needMoreRequest = true;
                        }
                        else if(_activity.currentThreshold == 5000) {
                            _activity.currentThreshold = 3000;
                            needMoreRequest = true;
                        }
                        else if(_activity.currentThreshold == 3000) {
                            _activity.currentThreshold = 1000;
                            needMoreRequest = true;
                        }
                        else if(_activity.currentThreshold == 1000) {
                            _activity.currentThreshold = 500;
                            needMoreRequest = true;
                        }
                    }



                    // The new task reads currentThreshold and next_url from the activity when it
                    // runs. Right after a threshold step next_url is null, so it fetches the first
                    // page for the new tag.
                    if (needMoreRequest) {
                        new getMoreCollectionDetailTask(_activity).execute();
                    } else {
                        _activity.reachedEnd = true;
                        _activity.rankingCollectionDetailRV.hideMoreProgress();
                    }
                }
            }, GlobalConstant.PIXIV_CATEGORY_DETAIL_GRID_COLUMN * 2);
        }
    }

    /**
     * Fetches the next page, or the first page for a lowered threshold, and appends it to the
     * stored response.
     */
    static class getMoreCollectionDetailTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivRankingCollectionDetail> pixivRankingCollectionDetailWeakReference;
        public getMoreCollectionDetailTask(PixivRankingCollectionDetail activity) {
            pixivRankingCollectionDetailWeakReference = new WeakReference<PixivRankingCollectionDetail>(activity);
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivRankingCollectionDetail activity = pixivRankingCollectionDetailWeakReference.get();
            if (activity == null) return null;

            // Uses the stored next_url; after a threshold step it is null, so the request starts
            // over with the tag for the new threshold.
            return RestApiManager.sharedInstance.getPixivAASearchResult(activity.rankingCollection.getTagByThresHold(activity.currentThreshold), PixivAppApi.PixivAASearchTarget.EXACT_MATCH_FOR_TAGS, PixivAppApi.PixivAASearchSort.DATE_DESC, null, activity.pixivAAResponse.next_url);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse _pixivAAResponse) {
            super.onPostExecute(_pixivAAResponse);

            PixivRankingCollectionDetail activity = pixivRankingCollectionDetailWeakReference.get();
            // A null result leaves the stored response, threshold and reachedEnd unchanged, and
            // the same request runs again after a pause, while the screen is open.
            if (activity == null) {
                return;
            }
            if (_pixivAAResponse == null) {
                ActivityHelper.retryWhileOpen(activity, new Runnable() {
                    @Override
                    public void run() {
                        new getMoreCollectionDetailTask(activity).execute();
                    }
                });
                return;
            }

            _pixivAAResponse.filterByRating(activity.currentThreshold);

            // next_url is replaced even when the page filters down to nothing, so the following
            // manualRequestLoadMore continues from this page.
            activity.pixivAAResponse.next_url = _pixivAAResponse.next_url;
            activity.pixivAAResponse.illusts.addAll(_pixivAAResponse.illusts);

            // Only this page's count is checked: a page that filters down to nothing triggers
            // another request, even when earlier pages are already shown.
            if(_pixivAAResponse.illusts.size() > 0) {
                activity.loadingLayout.setVisibility(View.INVISIBLE);
                activity.rankingCollectionDetailRVAdapter.notifyDataSetChanged();
            } else {
                // nothing left after filtering, request more
                activity.manualRequestLoadMore();
            }
        }
    }

    /**
     * Makes the same next_url or threshold decision as the scroll listener, for pages that
     * filtered down to nothing. It can chain several requests, for example an empty page at 10000
     * with no next_url moves to 5000 and fetches at once.
     */
    public void manualRequestLoadMore() {
        if(reachedEnd) return;

        boolean needMoreRequest = false;

        if(pixivAAResponse != null && pixivAAResponse.next_url != null) {
            needMoreRequest = true;
        }
        // only adjust threshold when there are no more next_url available
        else if(pixivAAResponse != null && pixivAAResponse.next_url == null) {

            if(currentThreshold == 10000) {
                currentThreshold = 5000;
                needMoreRequest = true;
            }
            else if(currentThreshold == 5000) {
                currentThreshold = 3000;
                needMoreRequest = true;
            }
            else if(currentThreshold == 3000) {
                currentThreshold = 1000;
                needMoreRequest = true;
            }
            else if(currentThreshold == 1000) {
                currentThreshold = 500;
                needMoreRequest = true;
            }
        }

        if (needMoreRequest) {
            new getMoreCollectionDetailTask(this).execute();
        } else {
            reachedEnd = true;
            rankingCollectionDetailRV.hideMoreProgress();
        }
    }
}
