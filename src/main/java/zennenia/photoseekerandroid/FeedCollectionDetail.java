/*
 * Shows the posts of one feed collection, passed in the "feedCollection" extra, as a staggered
 * grid that loads more pages as the user scrolls. onCreate builds the views and starts
 * getCollectionDetailTask for page 1. That task stores the filtered posts in listPosts, hands them
 * to the adapter, and only then installs the more listener, which bumps currentPage and runs
 * getMoreCollectionDetailTask to append later pages. Both tasks fetch by the collection's tag on
 * GlobalVariable.CURRENT_COLLECTION_NETWORK and share currentPage, listPosts and reachedEnd on the
 * activity. redirectToFeedPager opens FeedPagerViewer on a trimmed slice of listPosts.
 */
package zennenia.photoseekerandroid;

import adapter.FeedCollectionDetailRVAdapter;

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
import java.util.ArrayList;
import java.util.List;

import pojo.Feed;
import pojo.Post;

public class FeedCollectionDetail extends AppCompatActivity {
    SuperRecyclerView feedCollectionDetailRV;
    FeedCollectionDetailRVAdapter feedCollectionDetailRVAdapter;
    StaggeredGridLayoutManager feedCollectionDetailLM;
    Feed.Collection feedCollection;
    /**
     * Page of the latest request: 1 for the first task, and every load-more path adds one before
     * fetching, so page 2 is requested next.
     */
    int currentPage = 1;
    /**
     * Null until the first successful response; the first task assigns the filtered list and
     * getMoreCollectionDetailTask appends to it.
     */
    List<Post.MoebooruPost> listPosts;
    private AdView mAdView;
    /**
     * Set once a page comes back empty before filtering; onMoreAsked then returns without
     * fetching.
     */
    boolean reachedEnd = false;
    /**
     * Stays visible until some page yields at least one post after filtering.
     */
    View loadingLayout;
    public View overlayTitleLabelLayout;

    TextView overlayTitleLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_collection_detail);
        // Registered here and removed in onDestroy, so the helper's stack holds this activity only
        // while it exists.
        ActivityHelper.addActivityToStack(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        overlayTitleLabel = findViewById(R.id.overlayTitleLabel);
        overlayTitleLabelLayout = findViewById(R.id.overlayTitleLabelLayout);
        View backImageLayout = findViewById(R.id.backImageLayout);
        
        backImageLayout.setOnClickListener(new View.OnClickListener() {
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

        Bundle bundle = getIntent().getExtras();

        // Without this extra feedCollection stays null and the title stays unset, yet both fetch
        // tasks read feedCollection.tag, so the extra is needed.
        if(bundle != null){
            Serializable tempObject = bundle.getSerializable("feedCollection");
            if(tempObject != null){
                feedCollection = (Feed.Collection) tempObject;
                overlayTitleLabel.setText(feedCollection.title);
            }
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        loadingLayout =  findViewById(R.id.loadingLayout);
        RelativeLayout.LayoutParams loadingLayoutLP = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
        // Top margin is 16dp plus the height of a 16:9 box as wide as the screen. For example,
        // density 2.0 and a width of 1080 px give 32 + 1080 / 1920 * 1080 = 32 + 607.5 = 639.5,
        // cast to 639.
        loadingLayoutLP.setMargins(0, (int) ((16 * displayMetrics.density) + (displayMetrics.widthPixels / 1920.0 * 1080.0)), 0, 0);

        feedCollectionDetailRV = findViewById(R.id.feedCollectionDetailRV);
        feedCollectionDetailRVAdapter = new FeedCollectionDetailRVAdapter(feedCollection, this);
        feedCollectionDetailRV.setAdapter(feedCollectionDetailRVAdapter);
        // The same column count sets the more-listener threshold to two rows of items.
        feedCollectionDetailLM = new StaggeredGridLayoutManager(GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
        // The layout manager is set here, before any task runs, because the first task installs
        // the more listener and that must follow setLayoutManager.
        feedCollectionDetailRV.setLayoutManager(feedCollectionDetailLM);

        // currentPage is still 1, so this fetches the first page.
        new getCollectionDetailTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.removeActivityFromStack(this);
        // Released before super.onDestroy, matching the loadAd call in onCreate.
        mAdView.destroy();
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar's up arrow, goes back; returning true marks the
        // item handled.
        onBackPressed();
        return true;
    }

    /**
     * position indexes listPosts. BundleHelper.trimFeedResponse returns a shorter list and the
     * tapped post's index inside it, which the pager opens at.
     */
    public void redirectToFeedPager(int position){
        Intent feedPagerViewerIntent = new Intent(getApplicationContext(), FeedPagerViewer.class);

        Post.FeedResponse trimmedResponse = BundleHelper.trimFeedResponse(listPosts, position);

        // Copied into an ArrayList so the extra goes in as a Serializable, which FeedPagerViewer
        // reads back with getSerializable.
        feedPagerViewerIntent.putExtra("posts", new ArrayList<>(trimmedResponse.listPosts));
        feedPagerViewerIntent.putExtra("postPosition", trimmedResponse.position);
        // Same network the posts were fetched from, so the viewer can build its requests.
        feedPagerViewerIntent.putExtra("network", GlobalVariable.CURRENT_COLLECTION_NETWORK);
        startActivity(feedPagerViewerIntent);
    }

    /**
     * Used when a whole page was filtered away, so the next page is fetched without waiting for a
     * scroll.
     */
    void manualRequestLoadMore(){
        //increase the current page first so the next request fetches the following page
        currentPage++;
        new getMoreCollectionDetailTask(this).execute();
    }

    /**
     * Fetches page currentPage and appends its filtered posts to listPosts. It ends paging when a
     * page is empty before filtering.
     */
    static class getMoreCollectionDetailTask extends AsyncTask<Void, Void, Post.FeedResponse> {
        /**
         * Holds the activity weakly, and each step gets it again and stops once it has been
         * collected.
         */
        WeakReference<FeedCollectionDetail> feedCollectionDetailWeakReference;

        public getMoreCollectionDetailTask(FeedCollectionDetail feedCollectionDetail){
            this.feedCollectionDetailWeakReference = new WeakReference<>(feedCollectionDetail);
        }

        @Override
        protected Post.FeedResponse doInBackground(Void... params) {
            FeedCollectionDetail feedCollectionDetailActivity = feedCollectionDetailWeakReference.get();
            if(feedCollectionDetailActivity == null){
                return null;
            }

            // Needs feedCollection set; its single tag is the only filter sent with the request.
            final String tagString = feedCollectionDetailActivity.feedCollection.tag;

            // Anonymous ArrayList subclass whose initializer block adds the one tag.
            ArrayList tags = new ArrayList<String>(){
                {
                    add(tagString);
                }
            };

            return RestApiManager.sharedInstance.getPost(
                    GlobalVariable.CURRENT_COLLECTION_NETWORK,
                    feedCollectionDetailActivity.currentPage,
                    GlobalConstant.LIMIT_POST_PER_REQUEST,
                    tags
            );
        }

        @Override
        protected void onPostExecute(Post.FeedResponse postResponse) {
            super.onPostExecute(postResponse);
            FeedCollectionDetail feedCollectionDetailActivity = feedCollectionDetailWeakReference.get();
            if(feedCollectionDetailActivity == null){
                return;
            }

            // Reaching here with null means the request failed, since a missing activity already
            // returned above. The retry leaves currentPage alone, so the same page is fetched
            // again, after a pause and only while the screen is open.
            if(postResponse == null){
                //repeat the get request
                ActivityHelper.retryWhileOpen(feedCollectionDetailActivity, new Runnable() {
                    @Override
                    public void run() {
                        new getMoreCollectionDetailTask(feedCollectionDetailActivity).execute();
                    }
                });
                return;
            }

            // Size before filtering tells an empty page (the end) apart from a page whose posts
            // were all removed by filterPost.
            int beforeFilterSize = postResponse.listPosts.size();
            postResponse.filterPost();

            // listPosts is the same list the first task passed to setPostData, so appending here
            // grows what the adapter was given.
            feedCollectionDetailActivity.listPosts.addAll(postResponse.listPosts);

            // For example, 20 posts fetched and 5 left shows them; 20 fetched and 0 left requests
            // the next page; 0 fetched marks the end.
            if(postResponse.listPosts.size() > 0){
                feedCollectionDetailActivity.loadingLayout.setVisibility(View.INVISIBLE);
                feedCollectionDetailActivity.feedCollectionDetailRVAdapter.notifyDataSetChanged();
            }
            else if (beforeFilterSize > 0){
                //the response has data but all of it was filtered out
                //so need to request more
                feedCollectionDetailActivity.manualRequestLoadMore();
            }
            else {
                //reached the end
                feedCollectionDetailActivity.reachedEnd = true;
                // Removing the listener and the progress footer stops further onMoreAsked calls,
                // in addition to setting reachedEnd.
                feedCollectionDetailActivity.feedCollectionDetailRV.removeMoreListener();
                feedCollectionDetailActivity.feedCollectionDetailRV.hideMoreProgress();
            }

        }
    }

    /**
     * Loads the first page, hands it to the adapter, then installs the more listener. A failed
     * request retries (after a pause, while the screen is open) before the listener is set, so
     * the listener is set once per successful response.
     */
    static class getCollectionDetailTask extends AsyncTask<Void, Void, Post.FeedResponse>{
        WeakReference<FeedCollectionDetail> feedCollectionDetailWeakReference;

        public getCollectionDetailTask(FeedCollectionDetail feedCollectionDetail){
            this.feedCollectionDetailWeakReference = new WeakReference<>(feedCollectionDetail);
        }

        @Override
        protected Post.FeedResponse doInBackground(Void... params) {
            FeedCollectionDetail feedCollectionDetailActivity = feedCollectionDetailWeakReference.get();
            if(feedCollectionDetailActivity == null){
                return null;
            }
            final String tagString = feedCollectionDetailActivity.feedCollection.tag;

            ArrayList tags = new ArrayList<String>(){
                {
                    add(tagString);
                }
            };

            return RestApiManager.sharedInstance.getPost(
                    GlobalVariable.CURRENT_COLLECTION_NETWORK,
                    feedCollectionDetailActivity.currentPage,
                    GlobalConstant.LIMIT_POST_PER_REQUEST,
                    tags
            );
        }

        @Override
        protected void onPostExecute(Post.FeedResponse postResponse) {
            super.onPostExecute(postResponse);
            FeedCollectionDetail feedCollectionDetailActivity = feedCollectionDetailWeakReference.get();
            if(feedCollectionDetailActivity == null){
                return;
            }

            if(postResponse == null){
                //req failed, repeat the request after a pause while the screen is open
                ActivityHelper.retryWhileOpen(feedCollectionDetailActivity, new Runnable() {
                    @Override
                    public void run() {
                        new getCollectionDetailTask(feedCollectionDetailActivity).execute();
                    }
                });
                return;
            }

            // Same comparison as in the load-more task: posts fetched but all filtered out means
            // fetch the next page, while nothing fetched means the end.
            int beforeFilterSize = postResponse.listPosts.size();

            // will change the result postResponse.listPost to the filtered version
            postResponse.filterPost();

            //data post
            feedCollectionDetailActivity.listPosts = postResponse.listPosts;
            // Given to the adapter even when empty, so listPosts exists for
            // getMoreCollectionDetailTask to append to.
            feedCollectionDetailActivity.feedCollectionDetailRVAdapter.setPostData(postResponse.listPosts);

            if(postResponse.listPosts.size() > 0 ){
                feedCollectionDetailActivity.loadingLayout.setVisibility(View.INVISIBLE);
                feedCollectionDetailActivity.feedCollectionDetailRVAdapter.notifyDataSetChanged();
            }
            else if(beforeFilterSize > 0){
                //which means all the posts have been filtered out
                feedCollectionDetailActivity.manualRequestLoadMore();
            }
            else {
                // The listener below is still installed in this case, so onMoreAsked relies on
                // this flag to do nothing.
                feedCollectionDetailActivity.reachedEnd = true;
            }

            //set on more listener ( this must set *after* setLayoutManager(this) of the recyclerview)
            feedCollectionDetailActivity.feedCollectionDetailRV.setupMoreListener(new OnMoreListener() {
                // The library calls this when scrolling nears the end, within the threshold passed
                // after the listener: column count times two items.
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    FeedCollectionDetail feedCollectionDetail = feedCollectionDetailWeakReference.get();
                    if(feedCollectionDetail == null){
                        return;
                    }

                    // this flag is set to true when a page sends back no data -> the end
                    if(feedCollectionDetail.reachedEnd){
                        //we have reached the end of the series, no need to add more callbacks
                        return;
                    }

                    // request the next page
                    feedCollectionDetail.currentPage ++;
                    // The page is raised before the task starts, since doInBackground reads
                    // currentPage from the activity.
                    new getMoreCollectionDetailTask(feedCollectionDetail).execute();
                }
            }, GlobalConstant.FEED_CATEGORY_DETAIL_GRID_COLUMN * 2);
        }
    }

}
