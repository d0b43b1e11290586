/*
 * Hosts the app's main screen: a four-page ViewPager with Ranking, New, Explore and Profile pages.
 * Each page is a FeedTabFragment that inflates its layout and stores its views in this activity's
 * fields, so handlers and background tasks here work with those views directly. Lists load through
 * AsyncTask subclasses and OkHttp callbacks. These hold the activity through a WeakReference, stop
 * once it is gone, and update shared response objects and adapters on the UI thread. Each list has
 * a first-page load and a paging load, coordinated through fetching* flags and page counters or
 * next_url cursors. Remote-config collections, bottom-bar panes, pickers and route* methods that
 * open detail screens complete the screen.
 */
package zennenia.photoseekerandroid;

import adapter.FeedCollectionRVAdapter;
import adapter.FeedGridRVAdapter;
import adapter.GifGridRVAdapter;
import adapter.PixivProfileWorkRVAdapter;
import adapter.PoolLinearRVAdapter;
import adapter.RankingCollectionRVAdapter;
import adapter.RankingRVAdapter;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import global.ConfigFetchingComplete;
import global.FBRemoteConfig;
import global.FBRemoteConfigKey;
import global.GlobalConstant;
import global.GlobalVariable;
import global.Network;

import helper.ActivityHelper;
import helper.BundleHelper;
import helper.NetworkHelper;
import helper.PermissionHelper;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import pojo.Feed;
import pojo.Pixiv;
import pojo.PixivAccessToken;
import pojo.PixivAppApi;
import pojo.PixivAppApi.PixivAAResponse;
import pojo.Pool;
import pojo.Post;
import pojo.Post.FeedResponse;
import pojo.Tenor;

import static global.GlobalConstant.FEED_INDEX;
import static global.GlobalConstant.NEW_INDEX;
import static global.GlobalConstant.PREFS_NAME;
import static global.GlobalConstant.PROFILE_INDEX;
import static global.GlobalConstant.RANKING_INDEX;
import static global.GlobalConstant.SETTING_PIXIV_ACCOUNT_ID;
import static global.GlobalConstant.SETTING_PIXIV_DEVICE_TOKEN;
import static global.GlobalConstant.SETTING_PIXIV_EMAIL;
import static global.GlobalConstant.SETTING_PIXIV_PASSWORD;

/**
 * Owns the state for all four pages. Each list keeps one response or list object that its adapter
 * receives at creation. Later loads refill or extend that same object and call
 * notifyDataSetChanged instead of building a new adapter. Fields holding views stay null until the
 * fragment for their page has created its view.
 */
public class FeedActivity extends AppCompatActivity {
    /**
     * Zero-based ViewPager position of the selected page, set in onPageSelected. Handlers compare
     * it with the one-based page constants minus one: position 0 matches a constant of 1.
     */
    int currentViewpagerPage = 0;
    DisplayMetrics displayMetrics;
    SuperRecyclerView feedGridRV;
    StaggeredGridLayoutManager feedGridLM;
    FeedGridRVAdapter feedGridRVAdapter;
    /**
     * Set on the first visit to the pool tab, the GIF tab and the recommended tab. Opening those
     * tabs again then starts no further first-page load; later reloads come from pull-to-refresh.
     */
    boolean poolFetched = false;
    boolean gifFetched = false;
    boolean recommendedWorkFetched = false;
    SuperRecyclerView rankingRV;
    LinearLayoutManager rankingLM;
    RankingRVAdapter rankingRVAdapter;
    /**
     * First-page ranking result, which the ranking adapter is built on. Refreshes pass new data
     * through copyShadow and paging appends to its illusts, so the adapter's reference stays
     * current. The search button also hands it to the search screen.
     */
    PixivAAResponse rankingResponse;
    SwipeRefreshLayout feedSwipeContainer;
    SwipeRefreshLayout followingWorkSwipeContainer;
    SwipeRefreshLayout recommendedWorkSwipeContainer;
    SwipeRefreshLayout rankingSwipeContainer;
    SuperRecyclerView followingWorkRV;
    StaggeredGridLayoutManager followingWorkLM;
    PixivProfileWorkRVAdapter followingWorkRVAdapter;
    PixivProfileWorkRVAdapter recommendedWorkRVAdapter;
    /**
     * Same scheme as rankingResponse, for the following and recommended lists. next_url is the
     * cursor the paging tasks send, and null there means no further page exists.
     */
    PixivAAResponse followingWorkResponse;
    PixivAAResponse recommendedWorkResponse;
    StaggeredGridLayoutManager recommendedWorkLM;
    SuperRecyclerView rankingCollectionRV;
    SuperRecyclerView recommendedWorkRV;
    LinearLayoutManager rankingCollectionLM;
    SuperRecyclerView feedCollectionRV;
    GifGridRVAdapter gifGridRVAdapter;
    GridLayoutManager giphyGridLM;
    SuperRecyclerView giphyRV;
    /**
     * GIF result shown in the grid. Its next field is the cursor startGetMoreGiphyTask sends, and
     * later pages are appended to its results.
     */
    Tenor.TenorSearchResponse tenorSearchResponse;
    /**
     * True while a further GIF page is being fetched; startGetMoreGiphyTask returns early while it
     * is set.
     */
    boolean fetchingGifData = false;
    LinearLayoutManager feedCollectionLM;
    RankingCollectionRVAdapter rankingCollectionRVAdapter;
    FeedCollectionRVAdapter feedCollectionRVAdapter;
    ImageView profileImage;
    TextView profileName;
    TextView profileAccount;
    TextView titleLabel;
    TextView followingWorksEmptyMessage;

    /**
     * Post list held by FeedGridRVAdapter. Once first assigned it is cleared and refilled in place
     * rather than reassigned, so the adapter keeps seeing the current posts. routeToFeedPager
     * reads it to build the pager's list.
     */
    List<Post.MoebooruPost> listPosts;
    /**
     * Pool list shared with PoolLinearRVAdapter in the same in-place way; getMorePoolTask appends
     * to it.
     */
    List<Pool.MoebooruPool> listPools;

    SwipeRefreshLayout gifSwipeContainer;
    SuperRecyclerView poolRV;
    View poolLayout;
    PopupMenu network_popup;
    PopupMenu pixivMode_popup;
    EditText poolSearchbar;
    PoolLinearRVAdapter poolLinearRVAdapter;
    LinearLayoutManager poolLM;
    /**
     * Most recent dialog built by showNetworkAlertDialog; its onShow listener reads the positive
     * button through this field.
     */
    AlertDialog alertDialog;
    SwipeRefreshLayout poolSwipeContainer;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    BottomBar feedBottomBar;
    BottomBar rankingBottomBar;
    BottomBar newBottomBar;
    TabLayout tabLayout;

    /**
     * True while a pool search started from the search bar is running. While it is set, keystrokes
     * only update lastPoolQuery instead of starting another load.
     */
    boolean poolSearching = false;
    /**
     * Latest search-bar text. getPoolTask compares it with currentPoolQuery when a load ends to
     * decide whether to search again.
     */
    String lastPoolQuery = null;
    /**
     * Query both pool tasks send; it is null until text is typed.
     */
    String currentPoolQuery = null;
    /**
     * Ranking mode sent by both ranking tasks. The mode popup only ever sets it to
     * PixivAARankingMode constants.
     */
    String currentPixivMode = PixivAppApi.PixivAARankingMode.DAILY;
    /**
     * Ranking date as yyyy-MM-dd, or null to request without a date. The date picker sets it, and
     * stores null when yesterday is chosen.
     */
    String currentPixivDate = null;

    /**
     * These flags keep at most one load per list in flight: a set flag makes the matching
     * startGetMore* method do nothing. The first-page tasks set them in onPreExecute. For the
     * Pixiv lists, the flag is cleared only when a next_url exists.
     */
    boolean fetchingPostData = false;
    boolean fetchingPoolData = false;
    boolean fetchingRankingData = false;
    boolean fetchingFollowingWorkData = false;
    boolean fetchingRecommendedWorkData = false;
    /**
     * Set when the collection tab of the ranking bar or the explore bar is opened. requestFireBase
     * then builds that collection adapter if the config arrives after the tab was opened.
     */
    boolean requestRankingCollection = false;
    boolean requestFeedCollection = false;

    /**
     * One-based page numbers for posts and pools. Refreshes, searches and network switches reset
     * them to 1, and the paging tasks raise them by one before fetching.
     */
    int currentPostPage = 1;
    int currentPoolPage = 1;

    DatePickerDialog pixivDatepicker;
    /**
     * Formats yesterday's date, so the picker's choice can be compared with it as a string.
     */
    SimpleDateFormat pixivDateFormat;
    String yesterdayDateString;

    /**
     * Fetches remote config and uses Gson to parse its ranking and feed collection JSON into
     * GlobalVariable lists. On success it also starts IntroActivity if the intro was not shown. A
     * collection adapter is built here only if its tab was already opened and none exists yet.
     * Otherwise the bottom-bar listener builds it from the global list when the tab opens, so
     * whichever comes second does the work.
     */
    public void requestFireBase(boolean introShown) {
        FBRemoteConfig.getFBRemoteConfig(this, new ConfigFetchingComplete() {
            @Override
            public void fetch(FirebaseRemoteConfig mFirebaseRemoteConfig, boolean success) {
                if (success) {
                    // The anonymous TypeToken subclass captures the generic
                    // ArrayList<RankingCollection> type. Gson needs it to build elements of the
                    // right class instead of plain maps.
                    Type type = new TypeToken<ArrayList<Pixiv.RankingCollection>>() {
                    }.getType();
                    GlobalVariable.listRankingCollection = RestApiManager._gson.fromJson(mFirebaseRemoteConfig.getString(FBRemoteConfigKey.RANKING_CATEGORY), type);

                    // Pairs with the ranking bar's collection-tab listener. The null check keeps a
                    // second adapter from replacing one that listener already attached.
                    if (requestRankingCollection && rankingCollectionRVAdapter == null) {
                        rankingCollectionRVAdapter = new RankingCollectionRVAdapter(GlobalVariable.listRankingCollection, new WeakReference<>(FeedActivity.this));
                        rankingCollectionRV.setAdapter(rankingCollectionRVAdapter);
                        rankingCollectionLM = new LinearLayoutManager(getApplicationContext());
                        rankingCollectionRV.setLayoutManager(rankingCollectionLM);
                    }

                    type = new TypeToken<ArrayList<Feed.Collection>>() {
                    }.getType();

                    GlobalVariable.listFeedCollection = RestApiManager._gson.fromJson(mFirebaseRemoteConfig.getString(FBRemoteConfigKey.FEED_CATEGORY), type);

                    // Same pairing for the explore bar's collection tab and the feed collection
                    // list.
                    if (requestFeedCollection && feedCollectionRVAdapter == null) {
                        feedCollectionRVAdapter = new FeedCollectionRVAdapter(GlobalVariable.listFeedCollection, new WeakReference<>(FeedActivity.this));
                        feedCollectionRV.setAdapter(feedCollectionRVAdapter);
                        feedCollectionLM = new LinearLayoutManager(getApplicationContext());
                        feedCollectionRV.setLayoutManager(feedCollectionLM);
                    }


                    // introShown comes from the stored preference read in onCreate, and this
                    // method does not update it; it only opens the intro screen.
                    if (!introShown) {
                        Intent intent = new Intent(getApplicationContext(), IntroActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // A failed fetch calls this again after a pause, while the screen is open,
                    // with the same introShown, until one succeeds. The collections and the intro
                    // are set up only after a successful fetch.
                    ActivityHelper.retryWhileOpen(FeedActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            requestFireBase(introShown);
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the whole screen. It loads config and ranking when online, or shows the network
     * dialog when offline, then wires the pager, the three bottom bars, the tab icons, the pickers
     * and the toolbar buttons. Page views appear later, when the pager creates each
     * FeedTabFragment, so the listeners set up here reach those view fields only on user action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        PermissionHelper.verifyStoragePermissions(this);

        //Get metric : Get screen resolution
        displayMetrics = getResources().getDisplayMetrics();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Whether the intro has been shown before, defaulting to false on first launch. It is
        // passed to requestFireBase, which acts on it once the config arrives.
        boolean introShown = settings.getBoolean(GlobalConstant.INFO_KEY, false);

        // Offline, neither config nor ranking is requested. The dialog's Retry button restarts the
        // activity once a connection exists.
        if (NetworkHelper.isNetworkConnected(this)) {
            //GET REMOTE CONFIG
            requestFireBase(introShown);
            // Starts the ranking load directly; the ranking fragment's setUserVisibleHint may also
            // start one when that page first becomes visible.
            startGetRankingTask();
        } else
            showNetworkAlertDialog();

        // Runs on every launch, online or not, so the rating library records the launch each time.
        showAppRatingDialog();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleLabel = findViewById(R.id.title_label);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Keeps the fragments for all four pages alive. The views they stored in this activity's
        // fields then stay valid while the user moves between pages.
        mViewPager.setOffscreenPageLimit(4);

        rankingBottomBar = findViewById(R.id.rankingBottomBar);
        // Switches the ranking page between the collection list and the illustration list. The
        // false argument stops the library from calling the listener for the initially selected
        // tab, so nothing runs until the user changes tabs.
        rankingBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_collection) {
                    rankingCollectionRV.setVisibility(View.VISIBLE);
                    rankingSwipeContainer.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    rankingCollectionRV.startAnimation(alphaAnimation);
                    // Mode and date apply only to the illustration ranking, so their buttons are
                    // gone while the collection list shows.
                    findViewById(R.id.rankingmode_button).setVisibility(View.GONE);
                    findViewById(R.id.rankingdate_button).setVisibility(View.GONE);
                    // Recorded before the adapter check. If the global list is still null because
                    // config has not arrived, requestFireBase sees this flag and builds the
                    // adapter later.
                    requestRankingCollection = true;
                    if (rankingCollectionRVAdapter == null && GlobalVariable.listRankingCollection != null) {
                        rankingCollectionRVAdapter = new RankingCollectionRVAdapter(GlobalVariable.listRankingCollection, new WeakReference<>(FeedActivity.this));
                        rankingCollectionRV.setAdapter(rankingCollectionRVAdapter);
                        rankingCollectionLM = new LinearLayoutManager(getApplicationContext());
                        rankingCollectionRV.setLayoutManager(rankingCollectionLM);
                    }
                } else if (tabId == R.id.tab_illust) {
                    rankingCollectionRV.setVisibility(View.INVISIBLE);
                    rankingSwipeContainer.setVisibility(View.VISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    rankingSwipeContainer.startAnimation(alphaAnimation);
                    findViewById(R.id.rankingmode_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.rankingdate_button).setVisibility(View.VISIBLE);
                }
            }
        }, false);

        newBottomBar = findViewById(R.id.newBottomBar);
        // Switches the new-works page between works from followed users and recommended works,
        // fading the chosen list in.
        newBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_following_work) {
                    followingWorkSwipeContainer.setVisibility(View.VISIBLE);
                    recommendedWorkSwipeContainer.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    followingWorkSwipeContainer.startAnimation(alphaAnimation);
                    // The empty-state text appears only once a loaded following list has zero
                    // items. Before the first load, followingWorkResponse is null and nothing is
                    // shown.
                    if (followingWorkResponse != null && followingWorkResponse.illusts.size() == 0)
                        followingWorksEmptyMessage.setVisibility(View.VISIBLE);
                } else if (tabId == R.id.tab_recommended_work) {
                    followingWorkSwipeContainer.setVisibility(View.INVISIBLE);
                    recommendedWorkSwipeContainer.setVisibility(View.VISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    recommendedWorkSwipeContainer.startAnimation(alphaAnimation);

                    // Recommended works are loaded on the first visit to this tab only; refreshes
                    // come from pull-to-refresh.
                    if (!recommendedWorkFetched) {
                        recommendedWorkFetched = true;
                        startGetRecommendedWorkTask();
                    }

                    // Hidden here because the empty message belongs to the following list.
                    followingWorksEmptyMessage.setVisibility(View.GONE);
                }
            }
        }, false);

        feedBottomBar = findViewById(R.id.feedBottomBar);
        // Switches the explore page among four panes: collections, posts, pools and GIFs. Each
        // branch shows one pane, hides the other three and fades the shown one in over 500 ms. The
        // page-change and network buttons are shown only for posts, since both act on the post
        // list.
        feedBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                if (tabId == R.id.tab_collection) {
                    feedCollectionRV.setVisibility(View.VISIBLE);
                    feedSwipeContainer.setVisibility(View.INVISIBLE);
                    poolLayout.setVisibility(View.INVISIBLE);
                    gifSwipeContainer.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    feedCollectionRV.startAnimation(alphaAnimation);
                    findViewById(R.id.change_page_button).setVisibility(View.GONE);
                    findViewById(R.id.network_button).setVisibility(View.GONE);
                    requestFeedCollection = true;
                    if (feedCollectionRVAdapter == null && GlobalVariable.listFeedCollection != null) {
                        feedCollectionRVAdapter = new FeedCollectionRVAdapter(GlobalVariable.listFeedCollection, new WeakReference<>(FeedActivity.this));
                        feedCollectionRV.setAdapter(feedCollectionRVAdapter);
                        feedCollectionLM = new LinearLayoutManager(getApplicationContext());
                        feedCollectionRV.setLayoutManager(feedCollectionLM);
                    }
                } else if (tabId == R.id.tab_feeds) {
                    feedCollectionRV.setVisibility(View.INVISIBLE);
                    feedSwipeContainer.setVisibility(View.VISIBLE);
                    poolLayout.setVisibility(View.INVISIBLE);
                    gifSwipeContainer.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    feedSwipeContainer.startAnimation(alphaAnimation);
                    findViewById(R.id.change_page_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.network_button).setVisibility(View.VISIBLE);
                } else if (tabId == R.id.tab_pool) {
                    feedCollectionRV.setVisibility(View.INVISIBLE);
                    feedSwipeContainer.setVisibility(View.INVISIBLE);
                    poolLayout.setVisibility(View.VISIBLE);
                    gifSwipeContainer.setVisibility(View.INVISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    poolLayout.startAnimation(alphaAnimation);
                    findViewById(R.id.change_page_button).setVisibility(View.GONE);
                    findViewById(R.id.network_button).setVisibility(View.GONE);
                    // Pools and GIFs load lazily, on their first visit only.
                    if (!poolFetched) {
                        poolFetched = true;
                        startGetPoolTask();
                    }
                } else if (tabId == R.id.tab_gif) {
                    feedCollectionRV.setVisibility(View.INVISIBLE);
                    feedSwipeContainer.setVisibility(View.INVISIBLE);
                    poolLayout.setVisibility(View.INVISIBLE);
                    gifSwipeContainer.setVisibility(View.VISIBLE);

                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1f);
                    alphaAnimation.setDuration(500);
                    gifSwipeContainer.startAnimation(alphaAnimation);
                    findViewById(R.id.change_page_button).setVisibility(View.GONE);
                    findViewById(R.id.network_button).setVisibility(View.GONE);
                    if (!gifFetched) {
                        gifFetched = true;
                        startGetGifTask();
                    }
                }
            }
        }, false);

        tabLayout = findViewById(R.id.tabs);
        // Creates one tab per pager page, titled by getPageTitle, before the icons below are
        // applied.
        tabLayout.setupWithViewPager(mViewPager);

        // Tabs are indexed from zero while the page constants start at one, hence the minus one.
        // Ranking starts red as the initially highlighted page.
        tabLayout.getTabAt(RANKING_INDEX - 1).setIcon(R.drawable.ic_ranking_red);
        tabLayout.getTabAt(FEED_INDEX - 1).setIcon(R.drawable.ic_feed_gray);
        tabLayout.getTabAt(NEW_INDEX - 1).setIcon(R.drawable.ic_star_gray);
        tabLayout.getTabAt(PROFILE_INDEX - 1).setIcon(R.drawable.ic_profile_gray);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Converts to the one-based constants. Each block below either sets up its page or
                // hides that page's bar and buttons, so at most one bottom bar stays visible; the
                // profile page shows none.
                int realPosition = position + 1;
                //Ranking
                if (realPosition == RANKING_INDEX) {
                    tabLayout.getTabAt(RANKING_INDEX - 1).setIcon(R.drawable.ic_ranking_red);
                    tabLayout.getTabAt(FEED_INDEX - 1).setIcon(R.drawable.ic_feed_gray);
                    tabLayout.getTabAt(NEW_INDEX - 1).setIcon(R.drawable.ic_star_gray);
                    tabLayout.getTabAt(PROFILE_INDEX - 1).setIcon(R.drawable.ic_profile_gray);
                    // Mode and date buttons come back only when the ranking bar is on
                    // illustrations, matching that bar's own listener.
                    if (rankingBottomBar.getCurrentTabId() == R.id.tab_illust) {
                        findViewById(R.id.rankingmode_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.rankingdate_button).setVisibility(View.VISIBLE);
                    }
                    rankingBottomBar.setVisibility(View.VISIBLE);
                } else {
                    rankingBottomBar.setVisibility(View.INVISIBLE);
                    findViewById(R.id.rankingmode_button).setVisibility(View.GONE);
                    findViewById(R.id.rankingdate_button).setVisibility(View.GONE);
                }

                //Feed
                if (realPosition == FEED_INDEX) {
                    tabLayout.getTabAt(position).setIcon(R.drawable.ic_feed_red);
                    tabLayout.getTabAt(RANKING_INDEX - 1).setIcon(R.drawable.ic_ranking_gray);
                    tabLayout.getTabAt(NEW_INDEX - 1).setIcon(R.drawable.ic_star_gray);
                    tabLayout.getTabAt(PROFILE_INDEX - 1).setIcon(R.drawable.ic_profile_gray);
                    feedBottomBar.setVisibility(View.VISIBLE);
                    // Likewise, the page-change and network buttons return only when the explore
                    // bar is on the posts pane.
                    if (feedBottomBar.getCurrentTabId() == R.id.tab_feeds) {
                        findViewById(R.id.change_page_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.network_button).setVisibility(View.VISIBLE);
                    }
                } else {
                    feedBottomBar.setVisibility(View.INVISIBLE);
                    findViewById(R.id.change_page_button).setVisibility(View.GONE);
                    findViewById(R.id.network_button).setVisibility(View.GONE);
                }

                //New
                if (realPosition == NEW_INDEX) {
                    tabLayout.getTabAt(position).setIcon(R.drawable.ic_star_red);
                    tabLayout.getTabAt(FEED_INDEX - 1).setIcon(R.drawable.ic_feed_gray);
                    tabLayout.getTabAt(RANKING_INDEX - 1).setIcon(R.drawable.ic_ranking_gray);
                    tabLayout.getTabAt(PROFILE_INDEX - 1).setIcon(R.drawable.ic_profile_gray);
                    newBottomBar.setVisibility(View.VISIBLE);
                } else {
                    newBottomBar.setVisibility(View.INVISIBLE);
                }

                //Profile
                if (realPosition == PROFILE_INDEX) {
                    tabLayout.getTabAt(NEW_INDEX - 1).setIcon(R.drawable.ic_star_gray);
                    tabLayout.getTabAt(FEED_INDEX - 1).setIcon(R.drawable.ic_feed_gray);
                    tabLayout.getTabAt(RANKING_INDEX - 1).setIcon(R.drawable.ic_ranking_gray);
                    tabLayout.getTabAt(position).setIcon(R.drawable.ic_profile_red);
                }

                // Search applies to the ranking, new and explore pages; the profile page hides the
                // button.
                if (realPosition == RANKING_INDEX || realPosition == FEED_INDEX || realPosition == NEW_INDEX) {
                    findViewById(R.id.action_search).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.action_search).setVisibility(View.GONE);
                }

                // Stored zero-based; the search, network and page-change handlers compare it with
                // INDEX - 1.
                currentViewpagerPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Yesterday is both the picker's starting date and its latest selectable date. The same
        // Calendar is then moved to a fixed earliest date, so the max date has to be read before
        // calendar.set overwrites it.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        pixivDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        yesterdayDateString = pixivDateFormat.format(calendar.getTime());

        pixivDatepicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, hence month + 1. Both parts are zero-padded to
                // two digits to match yyyy-MM-dd: month index 2 and day 5 become -03-05.
                String chosenDate = year + "-" + (((month + 1) < 10) ? ("0" + (month + 1)) : (month + 1)) + "-" + ((dayOfMonth < 10) ? ("0" + dayOfMonth) : dayOfMonth);
                Log.i("DATE SET", chosenDate);
                // Choosing yesterday stores null, the same state as the first load, so the request
                // goes without a date; any other day is sent as chosen. Each choice reloads the
                // first ranking page.
                if (chosenDate.equalsIgnoreCase(yesterdayDateString))
                    currentPixivDate = null;
                else
                    currentPixivDate = chosenDate;
                startGetRankingTask();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // The latest-date limit is applied only on Lollipop and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            pixivDatepicker.getDatePicker().setMaxDate(calendar.getTime().getTime());
        calendar.set(2007, Calendar.SEPTEMBER, 13);
        pixivDatepicker.getDatePicker().setMinDate(calendar.getTime().getTime());

        findViewById(R.id.action_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ranking and new pages open illustration search, with the loaded ranking
                // result when there is one. The explore page opens GIF search when the GIF pane is
                // current, and tag search otherwise.
                if (currentViewpagerPage == (RANKING_INDEX - 1) || currentViewpagerPage == (NEW_INDEX - 1)) {
                    Intent intent = new Intent(FeedActivity.this, PixivSearchResult.class);
                    if (rankingResponse != null)
                        intent.putExtra("pixivAAResponse", rankingResponse);

                    startActivity(intent);
                } else {
                    if (feedBottomBar.getCurrentTabId() == R.id.tab_gif) {
                        Intent intent = new Intent(FeedActivity.this, GifSearchActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(FeedActivity.this, SearchTagActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        network_popup = new PopupMenu(this, findViewById(R.id.network_button));
        network_popup.getMenuInflater().inflate(R.menu.network_popup, network_popup.getMenu());
        // Switches the post source. A choice acts only on the explore page, and only when it
        // differs from CURRENT_NETWORK. It then reloads from page 1. Returning false marks the
        // click as not consumed.
        network_popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.konachan_network:
                        if (currentViewpagerPage == FEED_INDEX - 1)
                            if (GlobalVariable.CURRENT_NETWORK != Network.KONACHAN) {
                                GlobalVariable.CURRENT_NETWORK = Network.KONACHAN;
                                currentPostPage = 1;
                                startGetPostTask();
                            }
                        break;
                    case R.id.yandere_network:
                        if (currentViewpagerPage == FEED_INDEX - 1)
                            if (GlobalVariable.CURRENT_NETWORK != Network.YANDERE) {
                                GlobalVariable.CURRENT_NETWORK = Network.YANDERE;
                                currentPostPage = 1;
                                startGetPostTask();
                            }
                        break;
                }
                return false;
            }
        });

        pixivMode_popup = new PopupMenu(this, findViewById(R.id.rankingmode_button));
        pixivMode_popup.getMenuInflater().inflate(R.menu.rankingmode_popup, pixivMode_popup.getMenu());
        pixivMode_popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Each item sets its mode and reloads the first ranking page, unless that constant
                // is already current; the chosen date stays as it was.
                switch (item.getItemId()) {
                    case R.id.daily_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.DAILY) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.DAILY;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.weekly_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.WEEKLY) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.WEEKLY;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.monthly_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.MONTHLY) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.MONTHLY;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.rookie_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.ROOKIE) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.ROOKIE;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.original_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.ORIGINAL) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.ORIGINAL;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.popularmale_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.POPULAR_MALE) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.POPULAR_MALE;
                            startGetRankingTask();
                        }
                        break;
                    case R.id.popularfemale_mode:
                        if (currentPixivMode != PixivAppApi.PixivAARankingMode.POPULAR_FEMALE) {
                            currentPixivMode = PixivAppApi.PixivAARankingMode.POPULAR_FEMALE;
                            startGetRankingTask();
                        }
                        break;
                }
                return false;
            }
        });

        // The three toolbar buttons only open their popup or picker; the choices take effect in
        // the listeners above.
        findViewById(R.id.rankingmode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pixivMode_popup.show();
            }
        });

        findViewById(R.id.network_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                network_popup.show();
            }
        });

        findViewById(R.id.rankingdate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pixivDatepicker.show();
            }
        });

        findViewById(R.id.about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.change_page_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a post page number. The field accepts digits only, but an empty entry
                // still fails to parse.
                final AlertDialog.Builder alert = new AlertDialog.Builder(FeedActivity.this);
                final EditText edittext = new EditText(getBaseContext());
                alert.setMessage("Enter page index : ");
                alert.setTitle("Change Page");
                alert.setIcon(R.drawable.ic_page_change);

                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittext.setTextColor(Color.BLACK);
                edittext.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                alert.setView(edittext);

                alert.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The choice is applied only while the explore page is selected.
                        if (currentViewpagerPage == FEED_INDEX - 1) {
                            String value = edittext.getText().toString();
                            try {
                                int page = Integer.parseInt(value);

                                // The page must be positive and differ from the current one. With
                                // currentPostPage 3, entering 3 or 0 shows "Invalid page index",
                                // and entering 7 loads page 7 as a fresh list. Non-numeric text
                                // throws in parseInt and is only logged.
                                if (currentPostPage != page && page > 0) {
                                    currentPostPage = page;
                                    // Set ahead of the task so paging does not start while the
                                    // chosen page loads; getPostTask sets it again in
                                    // onPreExecute.
                                    fetchingPostData = true;
                                    startGetPostTask();
                                } else {
                                    Snackbar.make(feedGridRV, "Invalid page index", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                }
                            } catch (Exception e) {
                                Log.e("invalid page index", value);
                            }
                        }
                    }
                });

                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Canceled.
                            }
                        });

                alert.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (profileAccount != null)
            profileAccount.setText(GlobalVariable._pixivUsername);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the post grid adapter with an index into listPosts. BundleHelper trims the list
     * around that index. The pager receives the trimmed posts, the position returned with them and
     * the current post network.
     */
    public void routeToFeedPager(int position, boolean isMapping) {
        Intent intent = new Intent(getApplicationContext(), FeedPagerViewer.class);
        Post.FeedResponse trimResponse = BundleHelper.trimFeedResponse(listPosts, position);
        // Copied into an ArrayList, which is Serializable, so the posts can go into the intent as
        // one extra.
        intent.putExtra("posts", new ArrayList<>(trimResponse.listPosts));
        intent.putExtra("postPosition", trimResponse.position);
        intent.putExtra("network",GlobalVariable.CURRENT_NETWORK);
        startActivity(intent);
    }

    /**
     * Opens the tagged-post screen for one pool, passing the pool network rather than the post
     * network.
     */
    public void routeToFeedTagFromPool(Pool.MoebooruPool pool) {
        Intent intent = new Intent(getApplicationContext(), FeedTagActivity.class);
        intent.putExtra("pool", pool);
        intent.putExtra("network", GlobalVariable.CURRENT_POOL_NETWORK);
        startActivity(intent);
    }

    /**
     * Trims the GIF result around gifPosition, as for posts, and passes the trimmed result with
     * its matching position.
     */
    public void routeToGifPager(Tenor.TenorSearchResponse response, int gifPosition, View transitionView) {
        Intent intent = new Intent(getApplicationContext(), GifPager.class);
        Tenor.TenorSearchResponse trimResponse = BundleHelper.trimTenorSearchResponse(response, gifPosition);
        intent.putExtra("gifSearchResponse", trimResponse);
        intent.putExtra("gifPosition", trimResponse.position);
        startActivity(intent);
    }

    /**
     * Opens the illustration pager for an item from any Pixiv list on this screen. It passes the
     * trimmed response, its position and the FULL_IMAGE placeholder type.
     */
    public void routeToPixivIllustPager(PixivAAResponse response, int illustPosition, View transitionView) {
        Intent intent = new Intent(getApplicationContext(), PixivIllustPager.class);
        PixivAAResponse trimResponse = BundleHelper.trimPixivResponse(response, illustPosition);
        intent.putExtra("pixivAAResponse", trimResponse);
        intent.putExtra("illustPosition", trimResponse.position);
        intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.FULL_IMAGE);
        startActivity(intent);
    }

    public void routeToRankingCollectionDetail(Pixiv.RankingCollection collection) {
        Intent intent = new Intent(getApplicationContext(), PixivRankingCollectionDetail.class);
        intent.putExtra("feedCollection", collection);
        startActivity(intent);
    }

    public void routeToFeedCollectionDetail(Feed.Collection collection) {
        Intent intent = new Intent(getApplicationContext(), FeedCollectionDetail.class);
        intent.putExtra("feedCollection", collection);
        startActivity(intent);
    }

    /**
     * Opens the profile of the user who made the illustration at userPosition in the given
     * response.
     */
    public void routeToPixivProfile(PixivAAResponse response, int userPosition, View transitionView) {
        Intent intent = new Intent(getApplicationContext(), PixivProfileActivity.class);
        intent.putExtra("pixivAAUser", response.illusts.get(userPosition).user);
        startActivity(intent);
    }

    /**
     * The first-page start methods check the network and show the retry dialog when offline. Of
     * the paging methods, only startGetMoreGiphyTask checks.
     */
    void startGetPostTask() {
        if (NetworkHelper.isNetworkConnected(this))
            new getPostTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * Guard only: a set fetchingPostData means a load is running or the last page came back empty,
     * and then nothing starts. getMorePostTask sets the flag itself.
     */
    void startGetMorePost() {
        if (!fetchingPostData)
            new getMorePostTask(this).execute();
    }

    void startGetPoolTask() {
        if (NetworkHelper.isNetworkConnected(this))
            new getPoolTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * Same guard for pools. AsyncTask.execute runs onPreExecute, which sets the flag, before it
     * returns, so a second scroll event is already blocked.
     */
    void startGetMorePoolTask() {
        if (!fetchingPoolData)
            new getMorePoolTask(this).execute();
    }

    void startGetRankingTask() {
        if (NetworkHelper.isNetworkConnected(this))
            new getRankingTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * Here the flag is set before the task starts. getMoreRankingTask clears it when the page
     * fails or when another page exists.
     */
    void startGetMoreRankingTask() {
        if (!fetchingRankingData) {
            fetchingRankingData = true;
            new getMoreRankingTask(this).execute();
        }
    }

    void startGetFollowingWorkTask() {
        if (NetworkHelper.isNetworkConnected(this))
            new getFollowingWorkTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * While the flag is true, no further page is requested. The task clears it when the response
     * has a next_url, or when the request failed. After the last page it therefore stays set,
     * and later calls fall through to the branch below.
     */
    void startGetMoreFollowingWorkTask() {
        if (!fetchingFollowingWorkData) {
            fetchingFollowingWorkData = true;
            new getMoreFollowingWorkTask(this).execute();
        } else if(followingWorkResponse.next_url == null) {
            followingWorkRV.hideMoreProgress();
        }
    }

    void startGetRecommendedWorkTask() {
        if (NetworkHelper.isNetworkConnected(this))
            new getRecommendedWorkTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * Mirrors startGetMoreFollowingWorkTask for the recommended list.
     */
    void startGetMoreRecommendedWorkTask() {
        if (!fetchingRecommendedWorkData) {
            fetchingRecommendedWorkData = true;
            new getMoreRecommendedWorkTask(this).execute();
        } else if(recommendedWorkResponse.next_url == null) {
            recommendedWorkRV.hideMoreProgress();
        }
    }

    /**
     * Loads the signed-in user's name, account and avatar for the profile page.
     */
    void startGetProfileInfo(){
        if (NetworkHelper.isNetworkConnected(this))
            new getProfileInfoTask(this).execute();
        else
            showNetworkAlertDialog();
    }

    /**
     * Loads the first GIF page. The first response creates the adapter and grid; later responses
     * refresh the same result object and adapter. OkHttp runs its callbacks off the UI thread, so
     * view work is posted with runOnUiThread. The weak reference lets the callbacks stop once the
     * activity is gone.
     */
    void startGetGifTask() {
        if (NetworkHelper.isNetworkConnected(this)) {
            // The spinner is shown only on refreshes; the first load has no grid yet.
            if (tenorSearchResponse != null)
                gifSwipeContainer.setRefreshing(true);
            final WeakReference<FeedActivity> feedActivityWeakReference = new WeakReference<>(this);
            RestApiManager.sharedInstance.getTenorGif(null,null,Tenor.TenorSearchFilterMode.OFF,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    final FeedActivity feedActivity = feedActivityWeakReference.get();
                    if(feedActivity==null)  return;

                    // A failed refresh stops its spinner.
                    feedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            feedActivity.gifSwipeContainer.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    FeedActivity feedActivity = feedActivityWeakReference.get();
                    if(feedActivity==null)  return;

                    // Reads the whole body as text. Gson returns null for an empty body, and the
                    // check below catches that.
                    String _tenorSearchResponse = response.body().string();
                    final Tenor.TenorSearchResponse tenorSearchResponse = RestApiManager._gson.fromJson(_tenorSearchResponse, Tenor.TenorSearchResponse.class);
                    if(tenorSearchResponse!=null && feedActivity!=null) {
                        if (feedActivity.tenorSearchResponse == null) {
                            feedActivity.tenorSearchResponse = tenorSearchResponse;

                            // The adapter is built on the callback thread, but it is attached to
                            // the view and given its layout manager on the UI thread.
                            feedActivity.gifGridRVAdapter = new GifGridRVAdapter(tenorSearchResponse, feedActivity);

                            (new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FeedActivity feedActivity = feedActivityWeakReference.get();
                                            if(feedActivity==null)  return;

                                            feedActivity.giphyRV.setAdapter(feedActivity.gifGridRVAdapter);
                                            feedActivity.giphyGridLM = new GridLayoutManager(feedActivity, GlobalConstant.GIPHY_GRID_COLUMN);
                                            feedActivity.giphyRV.setLayoutManager(feedActivity.giphyGridLM);
                                        }
                                    });
                                }
                            }).run();
                        } else {
                            (new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FeedActivity feedActivity = feedActivityWeakReference.get();
                                            if(feedActivity==null)  return;

                                            // Copied on the UI thread, where the adapter reads the list.
                                            feedActivity.tenorSearchResponse.copyShadow(tenorSearchResponse);

                                            if (feedActivity.gifSwipeContainer.isRefreshing())
                                                feedActivity.gifSwipeContainer.setRefreshing(false);

                                            feedActivity.gifGridRVAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).run();
                        }
                    }
                }
            });
        }
        else
            showNetworkAlertDialog();
    }

    /**
     * Fetches the next GIF page using the cursor from the last response, so tenorSearchResponse
     * must already hold the first page.
     */
    void startGetMoreGiphyTask() {
        // One page at a time: the flag is cleared once the page is in the grid or has failed.
        if (fetchingGifData)
            return;

        if (NetworkHelper.isNetworkConnected(this)) {
            // Set before the request, so scroll events that arrive while it runs return at the
            // check above.
            fetchingGifData = true;
            final WeakReference<FeedActivity> feedActivityWeakReference = new WeakReference<>(this);
            RestApiManager.sharedInstance.getTenorGif(null,tenorSearchResponse.next,Tenor.TenorSearchFilterMode.OFF,new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    final FeedActivity feedActivity = feedActivityWeakReference.get();
                    if(feedActivity==null)  return;

                    // The page failed: the spinner goes, and scrolling to the end asks for it again.
                    feedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            feedActivity.fetchingGifData = false;
                            feedActivity.giphyRV.hideMoreProgress();
                            feedActivity.giphyRV.setLoadingMore(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    FeedActivity feedActivity = feedActivityWeakReference.get();
                    if(feedActivity==null)  return;

                    String _tenorSearchResponse = response.body().string();
                    final Tenor.TenorSearchResponse tenorSearchResponse = RestApiManager._gson.fromJson(_tenorSearchResponse, Tenor.TenorSearchResponse.class);

                    (new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FeedActivity feedActivity = feedActivityWeakReference.get();
                                    if(feedActivity==null)  return;

                                    // Results are appended on the UI thread, where the adapter
                                    // reads them, and the cursor is replaced, so the next call
                                    // continues from here.
                                    feedActivity.tenorSearchResponse.results.addAll(tenorSearchResponse.results);
                                    feedActivity.tenorSearchResponse.weburl = tenorSearchResponse.weburl;
                                    feedActivity.tenorSearchResponse.next = tenorSearchResponse.next;
                                    feedActivity.fetchingGifData = false;

                                    feedActivity.gifGridRVAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }).run();
                }
            });
        }
        else
            showNetworkAlertDialog();
    }

    /**
     * Builds a dialog whose Retry button does not close it. The button is registered with a null
     * listener, and the real handler is attached in onShow, once the button exists; this replaces
     * the dialog's own close-on-click. Retry restarts this activity with its original intent when
     * a connection exists, and does nothing otherwise.
     */
    void showNetworkAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedActivity.this);
        builder.setPositiveButton("Retry", null);
        alertDialog = builder.create();
        alertDialog.setTitle("Network Error!");
        alertDialog.setMessage("Please check your internet connection and try again.");
        alertDialog.setIcon(R.drawable.ic_warning);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (NetworkHelper.isNetworkConnected(FeedActivity.this)) {
                            // finish followed by startActivity with getIntent rebuilds the screen,
                            // so every load starts afresh from onCreate.
                            FeedActivity.this.finish();
                            FeedActivity.this.startActivity(FeedActivity.this.getIntent());
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Configures the rating prompt and records this launch through monitor(). The prompt appears
     * only once the launch-count and reminder thresholds set here are met. The button listener
     * adds no behaviour.
     */
    void showAppRatingDialog() {
        AppRate.with(this)
                .setTitle("Rate Anime Illust")
                .setMessage("If you enjoy using Anime Illust, please rate us on Play Store.")
                .setTextLater("Later")
                .setTextRateNow("Rate now")
                .setTextNever("No, thanks")
                .setLaunchTimes(5)
                .setRemindInterval(2)
                .setDebug(false)
                .setShowLaterButton(true)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {

                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Requests a Pixiv access token in the background and fills the profile views from its user; a
     * null token leaves the views as they are. The profile views must exist when it finishes, and
     * it is started from the profile fragment's first visibility.
     */
    static class getProfileInfoTask extends AsyncTask<Void, Void, PixivAccessToken> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getProfileInfoTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected PixivAccessToken doInBackground(Void... voids) {
            return RestApiManager.sharedInstance.requestPixivAccessToken();
        }

        @Override
        protected void onPostExecute(PixivAccessToken pixivAccessToken) {
            super.onPostExecute(pixivAccessToken);

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if(pixivAccessToken!=null) {
                feedActivity.profileName.setText(pixivAccessToken.user.name);
                feedActivity.profileAccount.setText(pixivAccessToken.user.account);
                // Loads the 170-pixel avatar through the Pixiv Picasso instance, showing
                // default_poster until the image arrives.
                RestApiManager.getPixivPicasso(feedActivity).load(pixivAccessToken.user.profile_image_urls.px_170x170).placeholder(R.drawable.default_poster).into(feedActivity.profileImage);
            }
        }
    }

    /**
     * Fetches the page after recommendedWorkResponse.next_url and appends it to the response
     * object the adapter holds. It is started only by startGetMoreRecommendedWorkTask, which has
     * already set the flag, so onPreExecute does no extra work.
     */
    static class getMoreRecommendedWorkTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getMoreRecommendedWorkTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAARecommendedWork(feedActivity.recommendedWorkResponse.next_url);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _response) {
            super.onPostExecute(_response);

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (_response != null) {
                // Appending to the existing object keeps the adapter's reference valid. next_url
                // is replaced so the next call continues after this page.
                feedActivity.recommendedWorkResponse.illusts.addAll(_response.illusts);
                feedActivity.recommendedWorkResponse.next_url = _response.next_url;
                feedActivity.recommendedWorkRVAdapter.notifyDataSetChanged();
                // The flag is cleared only if another page exists. When next_url is null it stays
                // set and paging stops.
                if(_response.next_url != null)
                    feedActivity.fetchingRecommendedWorkData = false;
            } else {
                // The next scroll to the end asks for the same page again.
                feedActivity.recommendedWorkRV.hideMoreProgress();
                feedActivity.recommendedWorkRV.setLoadingMore(false);
                feedActivity.fetchingRecommendedWorkData = false;
            }
        }
    }

    /**
     * Loads the first page of recommended works, from the tab's first visit or a pull-to-refresh.
     * It sets the paging flag in onPreExecute so paging cannot start during the load. On the first
     * success it builds the adapter and grid; later successes refresh the existing response in
     * place and scroll to the top.
     */
    static class getRecommendedWorkTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getRecommendedWorkTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                feedActivity.fetchingRecommendedWorkData = true;
                // The refresh spinner is turned on only for reloads, when a list is already shown.
                if (feedActivity.recommendedWorkResponse != null)
                    feedActivity.recommendedWorkSwipeContainer.setRefreshing(true);
            }
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAARecommendedWork(null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _recommendedWorkResponse) {
            super.onPostExecute(_recommendedWorkResponse);

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (feedActivity.recommendedWorkSwipeContainer.isRefreshing())
                feedActivity.recommendedWorkSwipeContainer.setRefreshing(false);

            if (_recommendedWorkResponse != null) {
                if (feedActivity.recommendedWorkRVAdapter != null) {
                    // The existing response is updated through copyShadow rather than replaced,
                    // because the adapter keeps the original object.
                    feedActivity.recommendedWorkResponse.copyShadow(_recommendedWorkResponse);

                    feedActivity.recommendedWorkRVAdapter.notifyDataSetChanged();
                    feedActivity.recommendedWorkLM.scrollToPosition(0);

                } else {
                    feedActivity.recommendedWorkResponse = _recommendedWorkResponse;
                    feedActivity.recommendedWorkRVAdapter = new PixivProfileWorkRVAdapter(feedActivity.recommendedWorkResponse, feedActivity);
                    feedActivity.recommendedWorkRV.setAdapter(feedActivity.recommendedWorkRVAdapter);
                    // Columns come from PIXIV_RECOMMENDED_WORK_COLUMN. The layout manager is kept
                    // in a field so refreshes can scroll back to the top.
                    feedActivity.recommendedWorkLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_RECOMMENDED_WORK_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    feedActivity.recommendedWorkRV.setLayoutManager(feedActivity.recommendedWorkLM);
                }

                // With no next page the flag stays set, so startGetMoreRecommendedWorkTask takes
                // its hide-progress branch from then on.
                if(_recommendedWorkResponse.next_url != null)
                    feedActivity.fetchingRecommendedWorkData = false;
            } else {
                // A null response starts another full load after a pause, while the screen is
                // open, and this repeats until one succeeds.
                feedActivity.fetchingRecommendedWorkData = false;
                ActivityHelper.retryWhileOpen(feedActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The retry builds a new task, because an AsyncTask instance can be
                        // executed only once.
                        new getRecommendedWorkTask(feedActivity).execute();
                    }
                });
            }
        }
    }

    /**
     * Following-works counterpart of getMoreRecommendedWorkTask. It appends the page after
     * followingWorkResponse.next_url to the adapter's response, and paging continues only while a
     * next_url remains.
     */
    static class getMoreFollowingWorkTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getMoreFollowingWorkTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAAWorkFromFollowing(feedActivity.followingWorkResponse.next_url);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _followingWorkResponse) {
            super.onPostExecute(_followingWorkResponse);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (_followingWorkResponse != null) {
                feedActivity.followingWorkResponse.illusts.addAll(_followingWorkResponse.illusts);
                feedActivity.followingWorkResponse.next_url = _followingWorkResponse.next_url;
                feedActivity.followingWorkRVAdapter.notifyDataSetChanged();
                // Checks the merged response's next_url, which was just copied from this page, so
                // the result is the same as checking the page itself.
                if(feedActivity.followingWorkResponse.next_url != null)
                    feedActivity.fetchingFollowingWorkData = false;
            } else {
                // The next scroll to the end asks for the same page again.
                feedActivity.followingWorkRV.hideMoreProgress();
                feedActivity.followingWorkRV.setLoadingMore(false);
                feedActivity.fetchingFollowingWorkData = false;
            }
        }
    }

    /**
     * First-page load of works from followed users, started on the new-works page's first
     * visibility or on pull-to-refresh. It fills or refreshes the list like the recommended task,
     * and also shows the empty message for a zero-item result. A null result only ends the refresh
     * spinner: the list stays as it was and the flag stays set, with no retry.
     */
    static class getFollowingWorkTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getFollowingWorkTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                feedActivity.fetchingFollowingWorkData = true;
                if (feedActivity.followingWorkResponse != null)
                    feedActivity.followingWorkSwipeContainer.setRefreshing(true);
            }
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAAWorkFromFollowing(null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _followingWorkResponse) {
            super.onPostExecute(_followingWorkResponse);

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (feedActivity.followingWorkSwipeContainer.isRefreshing())
                feedActivity.followingWorkSwipeContainer.setRefreshing(false);

            if (_followingWorkResponse != null) {
                // An empty first page also hides the load-more spinner, since there is nothing to
                // page from.
                if(_followingWorkResponse.illusts.size()==0) {
                    feedActivity.followingWorksEmptyMessage.setVisibility(View.VISIBLE);
                    feedActivity.followingWorkRV.hideMoreProgress();
                }
                else
                    feedActivity.followingWorksEmptyMessage.setVisibility(View.GONE);
                if (feedActivity.followingWorkRVAdapter != null) {
                    feedActivity.followingWorkResponse.copyShadow(_followingWorkResponse);

                    feedActivity.followingWorkRVAdapter.notifyDataSetChanged();
                    feedActivity.followingWorkLM.scrollToPosition(0);

                } else {
                    // On the first success this object becomes the one the adapter holds; the
                    // following tab's listener reads its size for the empty message.
                    feedActivity.followingWorkResponse = _followingWorkResponse;
                    feedActivity.followingWorkRVAdapter = new PixivProfileWorkRVAdapter(feedActivity.followingWorkResponse, feedActivity);
                    feedActivity.followingWorkRV.setAdapter(feedActivity.followingWorkRVAdapter);
                    feedActivity.followingWorkLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_FOLLOWING_WORK_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    feedActivity.followingWorkRV.setLayoutManager(feedActivity.followingWorkLM);
                }

                if(_followingWorkResponse.next_url != null)
                    feedActivity.fetchingFollowingWorkData = false;
            }
        }
    }

    /**
     * Fetches the ranking page after rankingResponse.next_url and appends it. currentPixivMode and
     * currentPixivDate are read when the background step runs, so the request uses the values in
     * effect at that moment.
     */
    static class getMoreRankingTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getMoreRankingTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAARanking(feedActivity.currentPixivMode, feedActivity.currentPixivDate, feedActivity.rankingResponse.next_url);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _rankingResponse) {
            super.onPostExecute(_rankingResponse);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (_rankingResponse != null) {

                feedActivity.rankingResponse.illusts.addAll(_rankingResponse.illusts);
                feedActivity.rankingResponse.next_url = _rankingResponse.next_url;
                feedActivity.rankingRVAdapter.notifyDataSetChanged();
                if(feedActivity.rankingResponse.next_url != null)
                    feedActivity.fetchingRankingData = false;

            } else {
                // The next scroll to the end asks for the same page again.
                feedActivity.rankingRV.hideMoreProgress();
                feedActivity.rankingRV.setLoadingMore(false);
                feedActivity.fetchingRankingData = false;
            }
        }
    }

    /**
     * First-page ranking load. It is started from onCreate, the ranking page's first visibility,
     * pull-to-refresh, a mode change or a date change. The null cursor argument asks for the first
     * page for currentPixivMode and currentPixivDate.
     */
    static class getRankingTask extends AsyncTask<Void, Void, PixivAAResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getRankingTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                // Blocks paging while the first page loads. A ranking already shown from an
                // earlier load also gets the refresh spinner.
                feedActivity.fetchingRankingData = true;
                if (feedActivity.rankingResponse != null)
                    feedActivity.rankingSwipeContainer.setRefreshing(true);
            }
        }

        @Override
        protected PixivAAResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                return RestApiManager.sharedInstance.getPixivAARanking(feedActivity.currentPixivMode, feedActivity.currentPixivDate, null);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(PixivAAResponse _rankingResponse) {
            super.onPostExecute(_rankingResponse);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (feedActivity.rankingSwipeContainer.isRefreshing())
                feedActivity.rankingSwipeContainer.setRefreshing(false);

            if (_rankingResponse != null) {

                if (feedActivity.rankingRVAdapter != null) {
                    // Reloads refill the adapter's object and jump to the top, because a new mode
                    // or date produces a different list.
                    feedActivity.rankingResponse.copyShadow(_rankingResponse);

                    feedActivity.rankingRVAdapter.notifyDataSetChanged();
                    feedActivity.rankingLM.scrollToPosition(0);

                } else {
                    feedActivity.rankingResponse = _rankingResponse;
                    // RankingRVAdapter receives the task's weak reference rather than the activity
                    // itself.
                    feedActivity.rankingRVAdapter = new RankingRVAdapter(feedActivity.rankingResponse, feedActivityWeakReference);
                    feedActivity.rankingRV.setAdapter(feedActivity.rankingRVAdapter);
                    feedActivity.rankingLM = new LinearLayoutManager(feedActivity.getApplicationContext());
                    feedActivity.rankingRV.setLayoutManager(feedActivity.rankingLM);
                }

                // As in the paging task, the flag is cleared only while more pages remain.
                if (_rankingResponse.next_url != null)
                    feedActivity.fetchingRankingData = false;

            } else {
                // A null response clears the flag and starts another full reload after a pause,
                // while the screen is open. This repeats until a non-null response arrives.
                feedActivity.fetchingRankingData = false;
                ActivityHelper.retryWhileOpen(feedActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The reload uses currentPixivMode and currentPixivDate as they are when
                        // the retry runs.
                        new getRankingTask(feedActivity).execute();
                    }
                });
            }
        }
    }

    /**
     * Appends the next page of pools for the current query and pool network, dropping pools with
     * no posts. An empty or null page hides the load-more spinner and leaves fetchingPoolData set.
     * Paging then stays stopped until a first-page load clears the flag.
     */
    static class getMorePoolTask extends AsyncTask<Void, Void, List<Pool.MoebooruPool>> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getMorePoolTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                feedActivity.fetchingPoolData = true;
                // Raised on the UI thread before the background read, so the request asks for the
                // page after the last one loaded.
                feedActivity.currentPoolPage++;
            }
        }

        @Override
        protected List<Pool.MoebooruPool> doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                try {
                    // Any exception from getPool becomes a null result, which is handled like an
                    // empty page.
                    return RestApiManager.sharedInstance.getPool(GlobalVariable.CURRENT_POOL_NETWORK, feedActivity.currentPoolPage, feedActivity.currentPoolQuery);
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<Pool.MoebooruPool> _pools) {
            super.onPostExecute(_pools);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (_pools != null && _pools.size() != 0) {
                // Removes pools whose post_count is 0. Stepping i back after a removal rechecks
                // the element that shifted into slot i. For counts [5, 0, 0, 7], i = 1 removes
                // twice and leaves [5, 7].
                for (int i = 0; i < _pools.size(); i++)
                    if (_pools.get(i).post_count == 0) {
                        _pools.remove(i);
                        i--;
                    }

                feedActivity.listPools.addAll(_pools);
                feedActivity.poolLinearRVAdapter.notifyDataSetChanged();
                feedActivity.fetchingPoolData = false;
            } else {
                feedActivity.poolRV.hideMoreProgress();
            }
        }
    }

    /**
     * First-page pool load for the current query. It is started by the pool tab's first visit,
     * pull-to-refresh, search-bar typing, or by itself when the query changed during a load. On
     * completion it refills the shared list, drops empty pools and builds the adapter the first
     * time. It then either searches again for newer text or clears the searching and fetching
     * flags.
     */
    static class getPoolTask extends AsyncTask<Void, Void, List<Pool.MoebooruPool>> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getPoolTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                feedActivity.fetchingPoolData = true;
                // Shows the spinner only when a pool list is already on screen.
                if (feedActivity.listPools != null)
                    feedActivity.poolSwipeContainer.setRefreshing(true);
            }
        }

        @Override
        protected List<Pool.MoebooruPool> doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                // getPool may return null.
                return RestApiManager.sharedInstance.getPool(GlobalVariable.CURRENT_POOL_NETWORK, feedActivity.currentPoolPage, feedActivity.currentPoolQuery);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<Pool.MoebooruPool> _pools) {
            super.onPostExecute(_pools);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            // Replaced here on the main thread, where the adapter reads the list. On a refresh, a
            // null result leaves listPools empty rather than null.
            if (feedActivity.listPools != null) {
                // Calling removeAll with the list itself empties it while keeping the object the
                // adapter holds.
                feedActivity.listPools.removeAll(feedActivity.listPools);
                if (_pools != null)
                    feedActivity.listPools.addAll(_pools);

            } else
                feedActivity.listPools = _pools;

            // A null first result leaves listPools null and returns here, before any view work. The
            // search ends and the spinner stops, so the next keystroke or pull loads again.
            if(feedActivity.listPools==null) {
                feedActivity.poolSearching = false;
                feedActivity.poolSwipeContainer.setRefreshing(false);
                return;
            }

            if (feedActivity.poolSwipeContainer.isRefreshing())
                feedActivity.poolSwipeContainer.setRefreshing(false);

            if (feedActivity.poolLinearRVAdapter != null) {
                for (int i = 0; i < feedActivity.listPools.size(); i++)
                    if (feedActivity.listPools.get(i).post_count == 0) {
                        feedActivity.listPools.remove(i);
                        i--;
                    }

                feedActivity.poolLinearRVAdapter.notifyDataSetChanged();

            } else {
                // The adapter is created with the pool network current at this moment.
                feedActivity.poolLinearRVAdapter = new PoolLinearRVAdapter(feedActivity.listPools, feedActivity, GlobalVariable.CURRENT_POOL_NETWORK);

                // The adapter already holds this list, so the list filtered here is what it
                // renders first.
                for (int i = 0; i < feedActivity.listPools.size(); i++)
                    if (feedActivity.listPools.get(i).post_count == 0) {
                        feedActivity.listPools.remove(i);
                        i--;
                    }

                feedActivity.poolRV.setAdapter(feedActivity.poolLinearRVAdapter);
                feedActivity.poolLM = new LinearLayoutManager(feedActivity.getApplicationContext());
                feedActivity.poolRV.setLayoutManager(feedActivity.poolLM);
            }

            // The query changed while fetching: search again with the latest text
            if (!TextUtils.equals(feedActivity.currentPoolQuery, feedActivity.lastPoolQuery)) {
                // Example: a search for "a" is running while the user types "ab" and then "abc".
                // Only lastPoolQuery changes during that time. When "a" finishes, the two texts
                // differ, so "abc" is loaded from page 1 with poolSearching still set.
                feedActivity.currentPoolQuery = feedActivity.lastPoolQuery;
                feedActivity.currentPoolPage = 1;
                feedActivity.startGetPoolTask();
            } else {
                // Searching ends only when the loaded query matches the latest text, so the next
                // keystroke starts a fresh load.
                feedActivity.poolSearching = false;
                feedActivity.fetchingPoolData = false;
            }
        }
    }

    /**
     * Appends the next post page for the current network. The page number is raised in the
     * constructor, on the thread that calls startGetMorePost, before the background read. An empty
     * or failed page hides the spinner and keeps fetchingPostData set, so paging stops until
     * getPostTask succeeds.
     */
    static class getMorePostTask extends AsyncTask<Void, Void, FeedResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getMorePostTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
            feedActivity.currentPostPage++;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                feedActivity.fetchingPostData = true;
            }
        }

        @Override
        protected FeedResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity != null) {
                try {
                    return RestApiManager.sharedInstance.getPost(GlobalVariable.CURRENT_NETWORK, feedActivity.currentPostPage, GlobalConstant.LIMIT_POST_PER_REQUEST, null);
                } catch (Exception e) {
                    Log.e("getPost: ", e.toString());
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(FeedResponse _feedResponse) {
            super.onPostExecute(_feedResponse);
            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            // A null response, a null list or zero posts all count as the end of the feed;
            // otherwise filterPost is applied before the posts are appended.
            if (_feedResponse != null && _feedResponse.listPosts != null && _feedResponse.listPosts.size() != 0) {
                _feedResponse.filterPost();

                feedActivity.listPosts.addAll(_feedResponse.listPosts);
                feedActivity.feedGridRVAdapter.notifyDataSetChanged();
                feedActivity.fetchingPostData = false;
            } else {
                feedActivity.feedGridRV.hideMoreProgress();
            }
        }
    }

    /**
     * First-page post load. It is started by the explore page's first visibility, pull-to-refresh,
     * a network change or the page dialog, and loads whatever currentPostPage those callers set.
     * The first success builds the staggered grid; later successes refill listPosts in place and
     * scroll to the top.
     */
    static class getPostTask extends AsyncTask<Void, Void, Post.FeedResponse> {

        WeakReference<FeedActivity> feedActivityWeakReference;

        public getPostTask(FeedActivity feedActivity) {
            super();
            this.feedActivityWeakReference = new WeakReference<>(feedActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity!=null) {
                // The spinner is shown only when posts are already on screen.
                if (feedActivity.listPosts != null)
                    feedActivity.feedSwipeContainer.setRefreshing(true);

                feedActivity.fetchingPostData = true;
            }
        }

        @Override
        protected Post.FeedResponse doInBackground(Void... args) {
            FeedActivity feedActivity = feedActivityWeakReference.get();
            if(feedActivity==null)  return null;

            return RestApiManager.sharedInstance.getPost(GlobalVariable.CURRENT_NETWORK, feedActivity.currentPostPage, GlobalConstant.LIMIT_POST_PER_REQUEST, null);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Post.FeedResponse _feedResponse) {
            super.onPostExecute(_feedResponse);

            FeedActivity feedActivity = feedActivityWeakReference.get();

            if(feedActivity==null) {
                return;
            }

            if (_feedResponse != null) {

                _feedResponse.filterPost();

                if (feedActivity.listPosts != null) {
                    // Cleared and refilled rather than replaced, so FeedGridRVAdapter keeps its
                    // list.
                    feedActivity.listPosts.removeAll(feedActivity.listPosts);
                    if (_feedResponse.listPosts != null)
                        feedActivity.listPosts.addAll(_feedResponse.listPosts);

                } else
                    feedActivity.listPosts = _feedResponse.listPosts;

                if (feedActivity.feedSwipeContainer.isRefreshing())
                    feedActivity.feedSwipeContainer.setRefreshing(false);

                if (feedActivity.feedGridRVAdapter != null) {
                    // Scrolls before notifying, so the refreshed grid shows from its first item.
                    feedActivity.feedGridLM.scrollToPosition(0);

                    feedActivity.feedGridRVAdapter.notifyDataSetChanged();
                } else {
                    feedActivity.feedGridRVAdapter = new FeedGridRVAdapter(feedActivity.listPosts, feedActivity);
                    feedActivity.feedGridRV.setAdapter(feedActivity.feedGridRVAdapter);
                    feedActivity.feedGridLM = new StaggeredGridLayoutManager(GlobalConstant.FEED_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    feedActivity.feedGridRV.setLayoutManager(feedActivity.feedGridLM);
                }

                feedActivity.fetchingPostData = false;
            } else {
                // A null response starts the same page load again, after a pause and only while
                // the screen is open. fetchingPostData stays true during the retries, so paging
                // is held off until one succeeds.
                ActivityHelper.retryWhileOpen(feedActivity, new Runnable() {
                    @Override
                    public void run() {
                        // The runnable holds the activity strongly until it runs, and the new task
                        // loads currentPostPage as it stands at that time.
                        new getPostTask(feedActivity).execute();
                    }
                });
            }
        }
    }

    /**
     * Supplies four pages, each a FeedTabFragment whose section number is its position plus one,
     * matching the one-based page constants. Titles come from the same constants, and a position
     * matching none gets a null title.
     */
    static class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FeedTabFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == RANKING_INDEX - 1)
                return "Ranking";
            else if (position == NEW_INDEX - 1)
                return "New";
            else if (position == FEED_INDEX - 1)
                return "Explore";
            else if (position == PROFILE_INDEX - 1)
                return "Profile";
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    /**
     * One page of the pager. onCreateView inflates the layout for its section number and stores
     * the views and their listeners in the activity's fields, where the tasks and handlers find
     * them. setUserVisibleHint starts that page's first load the first time it becomes visible.
     */
    public static class FeedTabFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Per-instance guard, so the first load runs once for this fragment.
         */
        boolean hasInitialized = false;

        /**
         * The section number travels in the arguments bundle, which the framework keeps when it
         * recreates the fragment.
         */
        public static FeedTabFragment newInstance(int sectionNumber) {
            FeedTabFragment fragment = new FeedTabFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView;
            // Cast to FeedActivity, because the page writes straight into that activity's fields.
            final FeedActivity feedActivity = (FeedActivity) getActivity();
            final int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            if (sectionNumber == FEED_INDEX) {
                rootView = inflater.inflate(R.layout.fragment_feed, container, false);

                feedActivity.feedGridRV = rootView.findViewById(R.id.feedGridRV);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    feedActivity.feedGridRV.setNestedScrollingEnabled(true);
                // As scrolling nears the end of the posts, the next page is requested; the 2 is
                // the library's threshold for how close to the end that is.
                feedActivity.feedGridRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMorePost();
                    }
                }, 2);

                feedActivity.feedSwipeContainer = rootView.findViewById(R.id.swipeContainer);

                feedActivity.feedSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh goes back to page 1, which also undoes a page picked in
                        // the dialog.
                        feedActivity.currentPostPage = 1;

                        feedActivity.startGetPostTask();
                    }
                });

                // Configure the refreshing colors
                feedActivity.feedSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

                feedActivity.feedCollectionRV = rootView.findViewById(R.id.feedCollectionRV);

                feedActivity.poolRV = rootView.findViewById(R.id.poolRV);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    feedActivity.poolRV.setNestedScrollingEnabled(true);
                feedActivity.poolRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMorePoolTask();
                    }
                }, 2);

                feedActivity.poolSwipeContainer = rootView.findViewById(R.id.poolSwipeContainer);
                feedActivity.poolLayout = rootView.findViewById(R.id.poolLayout);

                feedActivity.poolSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        feedActivity.currentPoolPage = 1;

                        feedActivity.startGetPoolTask();
                    }
                });

                // Configure the refreshing colors
                feedActivity.poolSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

                feedActivity.poolSearchbar = rootView.findViewById(R.id.pool_searchbar);
                feedActivity.poolSearchbar.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The first keystroke starts a search. Keystrokes while it runs only
                        // record their text for getPoolTask to pick up when it finishes.
                        if (!feedActivity.poolSearching) {
                            feedActivity.poolSearching = true;
                            // A new query restarts from the first page of results.
                            feedActivity.currentPoolPage = 1;
                            feedActivity.lastPoolQuery = s.toString();
                            feedActivity.currentPoolQuery = s.toString();
                            feedActivity.startGetPoolTask();
                        } else {
                            feedActivity.lastPoolQuery = s.toString();
                        }
                    }
                });

                feedActivity.gifSwipeContainer = rootView.findViewById(R.id.gifSwipeContainer);
                feedActivity.giphyRV = rootView.findViewById(R.id.giphyRV);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    feedActivity.giphyRV.setNestedScrollingEnabled(true);
                feedActivity.giphyRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMoreGiphyTask();
                    }
                }, 2);
                // Refresh reuses startGetGifTask, which refreshes the existing result in place
                // once one exists.
                feedActivity.gifSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        feedActivity.startGetGifTask();
                    }
                });
                feedActivity.gifSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

            } else if (sectionNumber == RANKING_INDEX) {
                rootView = inflater.inflate(R.layout.fragment_pixiv, container, false);

                feedActivity.rankingRV = rootView.findViewById(R.id.rankingRV);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    feedActivity.rankingRV.setNestedScrollingEnabled(true);
                feedActivity.rankingRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMoreRankingTask();
                    }
                }, 2);

                feedActivity.rankingSwipeContainer = rootView.findViewById(R.id.swipeContainer);
                feedActivity.rankingCollectionRV = rootView.findViewById(R.id.rankingCollectionRV);

                // Ranking refresh keeps the current mode and date.
                feedActivity.rankingSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {

                        feedActivity.startGetRankingTask();
                    }
                });
                // Configure the refreshing colors
                feedActivity.rankingSwipeContainer.setColorSchemeResources(R.color.colorPrimary);
            } else if (sectionNumber == NEW_INDEX) {
                rootView = inflater.inflate(R.layout.fragment_new, container, false);

                // Must be set before any following-work load finishes, since the tasks and the tab
                // listener write to it.
                feedActivity.followingWorksEmptyMessage = rootView.findViewById(R.id.followingWorksEmptyMessage);
                feedActivity.followingWorkRV = rootView.findViewById(R.id.followingWorkRV);

                feedActivity.recommendedWorkRV = rootView.findViewById(R.id.recommendedWorkRV);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    feedActivity.followingWorkRV.setNestedScrollingEnabled(true);
                    feedActivity.recommendedWorkRV.setNestedScrollingEnabled(true);
                }
                feedActivity.followingWorkRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMoreFollowingWorkTask();
                    }
                }, 2);

                feedActivity.followingWorkSwipeContainer = rootView.findViewById(R.id.followingWorkSwipeContainer);

                feedActivity.followingWorkSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        feedActivity.startGetFollowingWorkTask();
                    }
                });
                // Configure the refreshing colors
                feedActivity.followingWorkSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

                feedActivity.recommendedWorkRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        feedActivity.startGetMoreRecommendedWorkTask();
                    }
                }, 2);

                feedActivity.recommendedWorkSwipeContainer = rootView.findViewById(R.id.recommendedWorkSwipeContainer);

                feedActivity.recommendedWorkSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        feedActivity.startGetRecommendedWorkTask();
                    }
                });
                // Configure the refreshing colors
                feedActivity.recommendedWorkSwipeContainer.setColorSchemeResources(R.color.colorPrimary);
            } else if (sectionNumber == PROFILE_INDEX) {
                rootView = inflater.inflate(R.layout.fragment_profile, container, false);

                View.OnClickListener followingArtistListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(feedActivity.getApplicationContext(), FollowingArtistActivity.class);
                        feedActivity.startActivity(intent);
                    }
                };

                rootView.findViewById(R.id.artistIcon).setOnClickListener(followingArtistListener);
                rootView.findViewById(R.id.artistTextView).setOnClickListener(followingArtistListener);

                View.OnClickListener bookmarkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(feedActivity.getApplicationContext(), BookmarkedWorkActivity.class);
                        feedActivity.startActivity(intent);
                    }
                };

                rootView.findViewById(R.id.bookmarkIcon).setOnClickListener(bookmarkListener);
                rootView.findViewById(R.id.bookmarkTextView).setOnClickListener(bookmarkListener);

                // Logout removes the stored Pixiv credentials and account settings and drops the
                // cached access token. It then starts the app's launch activity and closes every
                // activity in this task's affinity, so no signed-in screen remains.
                rootView.findViewById(R.id.logoutTextView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Are you sure you want to log out?");

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences.Editor editor = feedActivity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                                editor.remove(SETTING_PIXIV_EMAIL);
                                editor.remove(SETTING_PIXIV_ACCOUNT_ID);
                                editor.remove(SETTING_PIXIV_PASSWORD);
                                editor.remove(SETTING_PIXIV_DEVICE_TOKEN);
                                editor.remove(GlobalConstant.SETTING_PIXIV_USERNAME_CHANGED);
                                // apply writes to disk asynchronously, but the removals take
                                // effect in memory at once for this process.
                                editor.apply();

                                RestApiManager.removePixivAccessToken();

                                Intent i = feedActivity.getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(feedActivity.getBaseContext().getPackageName());
                                feedActivity.startActivity(i);
                                feedActivity.finishAffinity();

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                });

                View.OnClickListener settingListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(feedActivity.getApplicationContext(), AccountSettingActivity.class);
                        feedActivity.startActivity(intent);
                    }
                };

                rootView.findViewById(R.id.settingIcon).setOnClickListener(settingListener);
                rootView.findViewById(R.id.settingTextView).setOnClickListener(settingListener);

                // Profile views used by getProfileInfoTask and onResume; they stay null until this
                // page is created.
                feedActivity.profileImage = rootView.findViewById(R.id.avatarImage);
                feedActivity.profileName = rootView.findViewById(R.id.nameTextView);
                feedActivity.profileAccount = rootView.findViewById(R.id.accountTextView);
            } else
                rootView = null;
            return rootView;
        }

        /**
         * FragmentPagerAdapter calls this as pages come into and out of view. If the fragment has
         * no activity yet, nothing starts on that call and hasInitialized stays false.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            FeedActivity feedActivity = null;
            if(this.getActivity()!=null)
                feedActivity = (FeedActivity) this.getActivity();

            if (feedActivity != null && isVisibleToUser && !hasInitialized) {
                hasInitialized = true;
                // Each section starts its own first load: posts, ranking, following works or
                // profile info.
                if (getArguments().getInt(ARG_SECTION_NUMBER) == FEED_INDEX)
                    feedActivity.startGetPostTask();
                else if (getArguments().getInt(ARG_SECTION_NUMBER) == RANKING_INDEX)
                    feedActivity.startGetRankingTask();
                else if (getArguments().getInt(ARG_SECTION_NUMBER) == NEW_INDEX)
                    feedActivity.startGetFollowingWorkTask();
                else if (getArguments().getInt(ARG_SECTION_NUMBER) == PROFILE_INDEX)
                    feedActivity.startGetProfileInfo();
            }

        }
    }
}
