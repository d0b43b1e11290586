package zennenia.photoseekerandroid;

import adapter.FeedGridRVAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pojo.Pool;
import pojo.Post;

/**
 * Grid of posts for either one tag, paged from the network, or a pool, shown from its fixed post
 * list with no paging.
 */
public class FeedTagActivity extends AppCompatActivity {
    //show image with the specific tag
    List<Post.MoebooruPost> listPosts;
    List<String> filterTag;
    SuperRecyclerView feedGridRV;
    FeedGridRVAdapter feedGridRVAdapter;
    StaggeredGridLayoutManager feedGridLM;
    FloatingActionButton floatingActionButton;
    String currentNetwork;
    int currentPage = 1;
    Pool.MoebooruPool pool;
    /**
     * True while a page request is in flight. startGetMorePostTask only starts a request when it
     * is false.
     */
    boolean fetchingData = false;
    private AdView mAdView;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.addActivityToStack(this);

        GlobalVariable.showInterstitialAd();

        // Holds at most the one tag from the intent and is passed as the request's tag list.
        filterTag = new ArrayList<>();
        setContentView(R.layout.activity_feed_tag);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // feedGridLM is null in tag mode until the first page arrives.
                if(feedGridLM != null){
                    feedGridLM.scrollToPosition(0);
                }
            }
        });

        //getting intent data
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String tag = bundle.getString("filter_tag");
            if(tag != null){
                filterTag.add(tag);
                ((TextView) findViewById(R.id.title_label)).setText("tag: " + tag);
            }

            // Applied after the tag title, so a pool name replaces "tag: ..." when both extras are
            // present.
            this.pool = (Pool.MoebooruPool) bundle.getSerializable("pool");
            if(this.pool != null){
                ((TextView)findViewById(R.id.title_label)).setText(this.pool.name);
            }

            //get network data
            currentNetwork = bundle.getString("network");
        }

        //setting click event
        findViewById(R.id.searchImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(FeedTagActivity.this,SearchTagActivity.class);
                startActivity(searchIntent);
            }
        });

        //setting back button
        View backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //init the recycler view
        feedGridRV = findViewById(R.id.feedGridRV);

        // setNestedScrollingEnabled on a view needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            feedGridRV.setNestedScrollingEnabled(true);
        }
        //if this is a pool -> get the post data from the list of this pool

        if (pool != null){
            // Pool mode shows pool.posts as they are, with no more listener and no requests.
            listPosts = pool.posts;
            feedGridRVAdapter = new FeedGridRVAdapter(listPosts, this);
            feedGridRV.setAdapter(feedGridRVAdapter);//listPosts and feedGridRVAdapter must be called before so that it is not null
            feedGridLM = new StaggeredGridLayoutManager(GlobalConstant.FEED_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
            feedGridRV.setLayoutManager(feedGridLM);
        }
        else {
            //the more listener set up
            feedGridRV.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                    //more data is needed in the recycler view -> do the Api call
                    startGetMorePostTask();
                }
            }, 2);

            // The more listener, with a threshold of 2 items, exists before any adapter or
            // listPosts. The fetchingData flag raised in getPostTask's constructor keeps it from
            // fetching until the first page has set both.
            new getPostTask(this).execute();
        }

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.removeActivityFromStack(this);
        mAdView.destroy();
        
        super.onDestroy();
    }

    public void routeToFeedPager(int position){
        //redirect to the FeedPagerViewer (the view for a single image details)

        Intent feedPagerViewerIntent = new Intent(getApplicationContext(), FeedPagerViewer.class);

        // The position comes back from the trimmed result so it indexes the trimmed list.
        Post.FeedResponse trimmedResponse = BundleHelper.trimFeedResponse(listPosts,position);

        feedPagerViewerIntent.putExtra("posts", new ArrayList<>(trimmedResponse.listPosts));
        feedPagerViewerIntent.putExtra("postPosition", trimmedResponse.position);
        feedPagerViewerIntent.putExtra("network", currentNetwork);

        startActivity(feedPagerViewerIntent);
    }

    /**
     * The page is raised before starting. A retry after a failed request bypasses this, so it
     * reuses the same page.
     */
    void startGetMorePostTask(){
        //trigger this get only if the task is not running already
        if(!fetchingData){
            this.currentPage++;
            fetchingData = true;
            new getMorePostTask(this).execute();
        }
    }

    /**
     * Appends the next page to listPosts. fetchingData stays true until a non-null response
     * arrives.
     */
    static class getMorePostTask extends AsyncTask<Void, Void, Post.FeedResponse> {
        WeakReference<FeedTagActivity> feedTagActivityWeakReference;

        public getMorePostTask(FeedTagActivity feedTagActivity){
            this.feedTagActivityWeakReference = new WeakReference<>(feedTagActivity);
        }

        @Override
        protected Post.FeedResponse doInBackground(Void... params) {
            FeedTagActivity feedTagActivity = feedTagActivityWeakReference.get();
            if(feedTagActivity == null){
                return null;
            }
            return RestApiManager.sharedInstance.getPost(feedTagActivity.currentNetwork, feedTagActivity.currentPage, GlobalConstant.LIMIT_POST_PER_REQUEST, feedTagActivity.filterTag);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Post.FeedResponse postResponse) {
            super.onPostExecute(postResponse);

            FeedTagActivity feedTagActivity = feedTagActivityWeakReference.get();
            if(feedTagActivity == null){
                return;
            }

            //check if the response is null , if it is then should reload the response
            if(postResponse == null){
                //start a new task, no increase in current page (this means a failed request),
                //after a pause and only while the screen is open
                ActivityHelper.retryWhileOpen(feedTagActivity, new Runnable() {
                    @Override
                    public void run() {
                        new getMorePostTask(feedTagActivity).execute();
                    }
                });
                return;
            }

            // Counted before filterPost() trims listPosts in place.
            int beforeFilterSize = postResponse.listPosts.size();

            postResponse.filterPost();


            feedTagActivity.listPosts.addAll(postResponse.listPosts);

            // Cleared before the branch so startGetMorePostTask below passes its guard and moves
            // on to the next page.
            feedTagActivity.fetchingData = false;
            if(beforeFilterSize > 0 && postResponse.listPosts.size() == 0){
                //this means this batch is filtered out entirely
                feedTagActivity.startGetMorePostTask(); //just this one -> issue a new call
            }
            else if(postResponse.listPosts.size() > 0){
                feedTagActivity.feedGridRVAdapter.notifyDataSetChanged();
            }
            else {
                //done --> cannot get more data
                feedTagActivity.feedGridRV.removeMoreListener();
                // A page empty before filtering means no more data, so paging stops for good.
                feedTagActivity.feedGridRV.hideMoreProgress();
            }
        }
    }

    /**
     * Fetches the first page and builds the adapter and layout manager around it.
     */
    static class getPostTask extends AsyncTask<Void, Void, Post.FeedResponse>{
        WeakReference<FeedTagActivity> feedTagActivityWeakReference;

        public getPostTask(FeedTagActivity feedTagActivity){
            // Set in the constructor, so the retry on a null response keeps the flag raised with
            // no gap.
            feedTagActivity.fetchingData = true;
            this.feedTagActivityWeakReference = new WeakReference<FeedTagActivity>(feedTagActivity);
        }

        @Override
        protected Post.FeedResponse doInBackground(Void... params) {
            FeedTagActivity feedTagActivity = feedTagActivityWeakReference.get();
            if(feedTagActivity == null){
                return null;
            }
            return RestApiManager.sharedInstance.getPost(feedTagActivity.currentNetwork, feedTagActivity.currentPage, GlobalConstant.LIMIT_POST_PER_REQUEST, feedTagActivity.filterTag);
        }

        @Override
        protected void onPostExecute(Post.FeedResponse postResponse) {
            super.onPostExecute(postResponse);

            FeedTagActivity feedTagActivity = feedTagActivityWeakReference.get();
            if(feedTagActivity == null){
                return;
            }

            //check if the response is null , if it is then should reload the response
            //(after a pause and only while the screen is open)
            if(postResponse == null){
                ActivityHelper.retryWhileOpen(feedTagActivity, new Runnable() {
                    @Override
                    public void run() {
                        new getPostTask(feedTagActivity).execute();
                    }
                });
                return;
            }

            int beforeFilterSize = postResponse.listPosts.size(); //for case of filtering

            //apply filter here
            postResponse.filterPost(); //modify the list of the post in this response
            feedTagActivity.listPosts = postResponse.listPosts;
            // The adapter and layout manager are built only after the data exists, so the adapter
            // is never given a null list.
            feedTagActivity.feedGridRVAdapter = new FeedGridRVAdapter(feedTagActivity.listPosts, feedTagActivity);
            feedTagActivity.feedGridRV.setAdapter(feedTagActivity.feedGridRVAdapter);//listPosts and feedGridRVAdapter must be called before so that it is not null
            feedTagActivity.feedGridLM = new StaggeredGridLayoutManager(GlobalConstant.FEED_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
            feedTagActivity.feedGridRV.setLayoutManager(feedTagActivity.feedGridLM);
            // Only from here on may the more listener fetch later pages.
            feedTagActivity.fetchingData = false;
            if(beforeFilterSize > 0 && postResponse.listPosts.size() == 0){
                //the fetched page was filtered out entirely -> request the next one
                feedTagActivity.startGetMorePostTask();
            }
        }
    }
}
