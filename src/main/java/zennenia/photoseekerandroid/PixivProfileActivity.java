/*
 * Shows one artist's profile as three swipeable pages: profile details, illustrations and manga.
 * onCreate reads the user, and optionally the first page of each work list, from the Intent
 * extras, then wires the ViewPager, the tabs and a scroll-to-top button. Each PlaceholderFragment
 * inflates its page and stores its views back into fields of this activity. The profile page
 * starts the detail request, while each work page starts its first load from setUserVisibleHint
 * once its view exists. AsyncTasks fetch on a background thread and update the shared lists,
 * adapters and flags in onPostExecute, and later pages are appended through next_url.
 */
package zennenia.photoseekerandroid;

import adapter.PixivProfileWorkRVAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import data.helper.PixivUserDbHelper;

import global.GlobalConstant;
import global.GlobalVariable;

import helper.ActivityHelper;
import helper.BundleHelper;

import java.io.Serializable;
import java.util.ArrayList;

import pojo.PixivAppApi;

/**
 * The fragments reach into these package-private fields directly by casting getActivity(), so the
 * fields are the shared state between the activity, its pages and its tasks.
 */
public class PixivProfileActivity extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Banner view loaded in onCreate and destroyed in onDestroy.
     */
    private AdView mAdView;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Hidden on every page change and after a click; floatingButtonIsHidden mirrors that
     * visibility.
     */
    FloatingActionButton floatingActionButton;
    /**
     * Read from the "pixivAAUser" extra; its id drives every request, and the like button flips
     * its is_followed flag.
     */
    PixivAppApi.PixivAAUser pixivAAUser;
    /**
     * Written by getProfileDetailTask on its background thread and read in that task's
     * onPostExecute.
     */
    PixivAppApi.PixivAAUserDetail pixivAAUserDetail;
    /**
     * Set by PlaceholderFragment.onCreateView; each stays null until its page's view is created,
     * which setUserVisibleHint tests before starting a load.
     */
    View profileView,illustView,mangaView;
    TabLayout tabLayout;
    /**
     * Set once the first load for each list has begun, so revisiting the page does not start it
     * again. A failed first load clears it.
     */
    boolean initProfileIllust = false, initProfileManga = false;
    boolean floatingButtonIsHidden = true;
    /**
     * Guards against overlapping page loads for each list. It is cleared when the server reports a
     * next page URL, or when a page request fails. A list with no more pages therefore keeps it
     * set, and later "more" requests do nothing.
     */
    boolean fetchingIllustData = false,fetchingMangaData = false;
    int previousIllustPosition = -1,previousMangaPosition = -1;

    /**
     * The recycler views come from the fragments; adapters and layout managers are built only when
     * a first page of data is shown, so the layout managers can still be null when the button is
     * clicked.
     */
    SuperRecyclerView illustRV, mangaRV;
    PixivProfileWorkRVAdapter illustRVAdapter,mangaRVAdapter;
    StaggeredGridLayoutManager illustLM,mangaLM;

    /**
     * 0 is the profile page, 1 illusts and 2 manga, matching getPageTitle; the button click reads
     * it.
     */
    int currentViewpagerPosition = 0;
    /**
     * Either preloaded from the extras or set by the first-load task; the "more" tasks then append
     * to the same object and read its next_url.
     */
    PixivAppApi.PixivAAResponse userIllusts, userManga;

    PixivUserDbHelper pixivUserDbHelper;

    /**
     * One indefinite snackbar is reused by the detail and first-load tasks. Each task replaces its
     * text and dismisses it when finished, so when two loads overlap, the first to finish hides it
     * for both.
     */
    Snackbar main_snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixiv_profile);

        // Paired with removeActivityFromStack in onDestroy.
        ActivityHelper.addActivityToStack(this);

        // Set the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Show interstitial Ad
        GlobalVariable.showInterstitialAd();

        // Banner ad initialization
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        pixivUserDbHelper = new PixivUserDbHelper(PixivProfileActivity.this);

        // userIllusts and userManga are only replaced when their extra is present; a missing extra
        // leaves them null, and the first visit to that page fetches from the server instead.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            pixivAAUser = (PixivAppApi.PixivAAUser) extras.getSerializable("pixivAAUser");
            Serializable temp = extras.getSerializable("userIllusts");
            if (temp != null) {
                userIllusts = (PixivAppApi.PixivAAResponse) temp;
            }
            temp = extras.getSerializable("userManga");
            if (temp != null){
                userManga = (PixivAppApi.PixivAAResponse) temp;
            }

            // Show artist name
            ((TextView)findViewById(R.id.title_label)).setText(pixivAAUser.name);


        }
        // Back button listener
        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With three pages, a limit of 3 keeps every page's fragment view alive after it is built,
        // so the view and recycler fields the fragments store here stay attached while the user
        // swipes.
        mViewPager.setOffscreenPageLimit(3);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tracks the page for the button, which acts only on the visible list.
                currentViewpagerPosition = position;
                // The button always starts hidden on a new page because its target list changes
                // with the page.
                floatingActionButton.setVisibility(View.INVISIBLE);
                floatingButtonIsHidden = true;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // LENGTH_INDEFINITE keeps it visible until a task dismisses it; the action has a null
        // listener.
        main_snackbar = Snackbar.make(mViewPager,"",Snackbar.LENGTH_INDEFINITE)
                .setAction("Action", null);

        tabLayout = findViewById(R.id.tabs);
        // Tab labels come from SectionsPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);

        // Floating button
        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scroll back to position 0
                if (currentViewpagerPosition == 1){
                    if (illustLM != null) {
                        illustLM.scrollToPosition(0);
                    }
                }else if(currentViewpagerPosition == 2){
                    if (mangaLM != null){
                        mangaLM.scrollToPosition(0);
                    }
                }
                floatingActionButton.setVisibility(View.INVISIBLE);
                floatingButtonIsHidden = true;
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Remove this activity from stack
        ActivityHelper.removeActivityFromStack(PixivProfileActivity.this);
        // Released before super.onDestroy while the view is still valid.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pixiv_profile, menu);
        return true;
    }

    /**
     * Opens the illustration pager at the tapped work. The response is first trimmed around
     * position by BundleHelper, and the index sent is the one stored in the trimmed response,
     * because after trimming the tapped item's index can differ from position.
     */
    public void redirectPixivIllust(PixivAppApi.PixivAAResponse pixivAAResponse, int position, View view){
        Intent myIntent = new Intent(getApplicationContext(),PixivIllustPager.class);
        PixivAppApi.PixivAAResponse trimmedPixivAAResponse = BundleHelper.trimPixivResponse(pixivAAResponse,position);
        myIntent.putExtra("pixivAAResponse",trimmedPixivAAResponse);
        myIntent.putExtra("illustPosition",trimmedPixivAAResponse.position);
        myIntent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
        startActivity(myIntent);
    }

    /**
     * Caches the fragments it creates in listFragment so each page keeps one instance.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> listFragment = new ArrayList<>();
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Expects positions to be first requested in increasing order: with n cached
            // fragments, a request for position n appends section n+1. Example: at size 1,
            // position 1 adds newInstance(2) and returns it, and a later request for position 0
            // returns the cached fragment.
            if (listFragment.size() <= position) {
                listFragment.add(PlaceholderFragment.newInstance(position + 1));
            }

            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            // Three pages: profile, illusts and manga.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Profile";
                case 1:
                    return "Illust";
                case 2:
                    return "Manga";
                case 3:
                    return "Novel";
                default:
                    return null;
            }
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them; the
         * section number travels in the arguments instead.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Picks the layout by section number (1 profile, 2 illust, 3 manga) and stores the
         * inflated view and its list into the activity. Any other number returns a null view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = null;
            if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {

                // Profile
                rootView = inflater.inflate(R.layout.fragment_pixiv_profile, container, false);

                ((LikeButton)rootView.findViewById(R.id.favoriteButton)).setOnLikeListener(new OnLikeListener() {
                    // The local follow flag changes before the request, and the tasks never read
                    // the result, so the button state and the local flag do not wait for the
                    // server.
                    @Override
                    public void liked(LikeButton likeButton) {
                        ((PixivProfileActivity)getActivity()).pixivAAUser.is_followed = true;
                        new followArtistTask(((PixivProfileActivity)getActivity()).pixivAAUser.id).execute();

                    }

                    // Same pattern as liked, with the unfollow request.
                    @Override
                    public void unLiked(LikeButton likeButton) {
                        ((PixivProfileActivity)getActivity()).pixivAAUser.is_followed = false;
                        new unfollowArtistTask(((PixivProfileActivity)getActivity()).pixivAAUser.id).execute();
                    }
                });

                ((LikeButton)rootView.findViewById(R.id.favoriteButton)).setLiked(((PixivProfileActivity)getActivity()).pixivAAUser.is_followed);

                ((PixivProfileActivity)getActivity()).profileView = rootView;

                // Loads the avatar with a placeholder, shows the name and starts the detail
                // request, so the request runs each time this page's view is created.
                if (((PixivProfileActivity)getActivity()).pixivAAUser != null){
                    RestApiManager.getPixivPicasso(getActivity())
                            .load(((PixivProfileActivity) getActivity()).pixivAAUser.profile_image_urls.medium)
                            .placeholder(R.drawable.default_poster)
                            .into((ImageView) rootView.findViewById(R.id.profileImage));

                    ((TextView)rootView.findViewById(R.id.profileText)).setText(((PixivProfileActivity)getActivity()).pixivAAUser.name);

                    ((PixivProfileActivity)getActivity()).getProfileDetail();

                }

                // View.setNestedScrollingEnabled exists only from Lollipop, so older versions skip
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    rootView.findViewById(R.id.profileScrollView).setNestedScrollingEnabled(true);
            }else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2){

                    // Illust
                    rootView = inflater.inflate(R.layout.fragment_pixiv_profile_illust, container, false);

                    ((PixivProfileActivity)getActivity()).illustView = rootView;

                    ((PixivProfileActivity)getActivity()).illustRV = rootView.findViewById(R.id.illustRV);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ((PixivProfileActivity)getActivity()).illustRV.setNestedScrollingEnabled(true);

            }else if (getArguments().getInt(ARG_SECTION_NUMBER) == 3){

                    // Manga
                    rootView = inflater.inflate(R.layout.fragment_pixiv_profile_manga, container, false);

                    ((PixivProfileActivity)getActivity()).mangaView = rootView;

                    ((PixivProfileActivity)getActivity()).mangaRV = rootView.findViewById(R.id.mangaRV);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        ((PixivProfileActivity)getActivity()).mangaRV.setNestedScrollingEnabled(true);

            }
            return rootView;
        }

        /**
         * FragmentPagerAdapter sends these hints around fragment creation and page changes, so
         * this can run before the fragment is attached or before its view exists.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            // May be null when the hint arrives before the fragment is attached.
            FragmentActivity activity =  getActivity();

            if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                if (activity != null) {

                    // The load starts on any hint call once illustView is set and the flag is
                    // clear. The flag is set before getProfileIllust so later hints cannot start a
                    // second first load.
                    if (!((PixivProfileActivity) activity).initProfileIllust && ((PixivProfileActivity) activity).illustView != null) {

                        ((PixivProfileActivity) activity).initProfileIllust = true;

                        ((PixivProfileActivity) activity).getProfileIllust();

                    }
                }
            }else if(getArguments().getInt(ARG_SECTION_NUMBER) == 3){
                if (activity != null) {

                    // Same rule for the manga page, using mangaView and initProfileManga.
                    if (!((PixivProfileActivity) activity).initProfileManga && ((PixivProfileActivity) activity).mangaView != null) {

                        ((PixivProfileActivity) activity).initProfileManga = true;

                        ((PixivProfileActivity) activity).getProfileManga();

                    }
                }
            }
        }
    }

    /**
     * Called from the profile page's onCreateView, which has already stored profileView for the
     * task to fill.
     */
    public void getProfileDetail(){
        new getProfileDetailTask().execute();
    }

    /**
     * With a preloaded first page, the list is shown straight away without a request; otherwise
     * the first page is fetched.
     */
    public void getProfileIllust(){
        if (userIllusts != null) {
            // Blocks "more" requests while the list is being set up; it is only cleared below when
            // a next page exists.
            fetchingIllustData = true;
            illustRVAdapter = new PixivProfileWorkRVAdapter(userIllusts, PixivProfileActivity.this);
            illustRV.setAdapter(illustRVAdapter);
            illustLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_PROFILE_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
            illustRV.setLayoutManager(illustLM);

            if (userIllusts.next_url != null) {
                // SuperRecyclerView calls onMoreAsked when the list scrolls within 2 items of its
                // end.
                illustRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        startGetMoreIllust();
                    }
                }, 2);
                // Cleared only now, so the listener can start a page request.
                fetchingIllustData = false;
            }
        }else {
            new getProfileIllustTask().execute();
        }
    }

    /**
     * Mirrors getProfileIllust for the manga list, fields and task.
     */
    public void getProfileManga(){
        if (userManga != null) {
            fetchingMangaData = true;
            mangaRVAdapter = new PixivProfileWorkRVAdapter(userManga, PixivProfileActivity.this);
            mangaRV.setAdapter(mangaRVAdapter);
            mangaLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_PROFILE_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
            mangaRV.setLayoutManager(mangaLM);

            if (userManga.next_url != null) {
                mangaRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        startGetMoreManga();
                    }
                }, 2);
                fetchingMangaData = false;
            }
        }else{
            new getProfileMangaTask().execute();
        }
    }

    /**
     * The flag keeps one page request at a time; it stays set after the last page, so calls then
     * do nothing.
     */
    void startGetMoreIllust(){
        if (!fetchingIllustData) {
            new getMoreProfileIllustTask().execute();
        }

    }

    /**
     * Same guard for the manga list.
     */
    void startGetMoreManga(){
        if (!fetchingMangaData) {
            new getMoreProfileMangaTask().execute();
        }
    }

    /**
     * Fills the detail text views in profileView. The snackbar is dismissed on every outcome.
     */
    class getProfileDetailTask extends AsyncTask<Void, Void, Void>{
        /**
         * Shows the shared snackbar while the details load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            main_snackbar.setText("Loading profile details ...");
            main_snackbar.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread; views are only touched in onPostExecute.
            pixivAAUserDetail = RestApiManager.sharedInstance.getPixivAAUserDetail(pixivAAUser.id);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (main_snackbar.isShown()){
                main_snackbar.dismiss();
            }
            // Empty fields get a fallback text: an empty gender reads "Gender : N/A", an empty
            // birth "Birthday : -/-", and an empty comment "...". A null detail leaves the views
            // as inflated.
            if (pixivAAUserDetail != null) {

                ((TextView) profileView.findViewById(R.id.genderText)).setText("Gender : " + (!pixivAAUserDetail.profile.gender.equalsIgnoreCase("") ? pixivAAUserDetail.profile.gender : "N/A"));
                ((TextView) profileView.findViewById(R.id.locationText)).setText("Location : " + (!pixivAAUserDetail.profile.region.equalsIgnoreCase("") ? pixivAAUserDetail.profile.region : "N/A"));
                ((TextView) profileView.findViewById(R.id.birthdayText)).setText("Birthday : " + (!pixivAAUserDetail.profile.birth.equalsIgnoreCase("") ? pixivAAUserDetail.profile.birth : "-/-"));

                ((TextView) profileView.findViewById(R.id.selfIntroText)).setText(!"".equals(pixivAAUserDetail.user.comment) ? pixivAAUserDetail.user.comment : "...");
            }
        }
    }

    /**
     * First page of the user's illustrations, used when none came with the Intent.
     */
    class getProfileIllustTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request so no "more" request can start until a next page is known.
            fetchingIllustData = true;
            main_snackbar.setText("Loading user's illusts ...");
            main_snackbar.show();
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... voids) {
            // A null next URL asks for the first page.
            return RestApiManager.sharedInstance.getPixivAAUserWork(pixivAAUser.id, PixivAppApi.PixivAAWorkType.ILLUST,null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);
            if (main_snackbar.isShown()){
                main_snackbar.dismiss();
            }
            if (pixivAAResponse != null) {
                // Check data = 0
                if (pixivAAResponse.illusts.size() == 0){
                    // An empty first page shows the empty message instead of the list; userIllusts
                    // stays null and the flag stays set, so no paging follows.
                    illustRV.setVisibility(View.GONE);
                    illustView.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                }else{
                    // This response becomes the shared list that getMoreProfileIllustTask appends
                    // to.
                    userIllusts = pixivAAResponse;

                    illustRVAdapter = new PixivProfileWorkRVAdapter(userIllusts, PixivProfileActivity.this);
                    illustRV.setAdapter(illustRVAdapter);
                    illustLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_PROFILE_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    illustRV.setLayoutManager(illustLM);

                    // Without a next URL no listener is added and the flag stays set, so a
                    // single-page list never pages.
                    if (userIllusts.next_url != null) {
                        illustRV.setupMoreListener(new OnMoreListener() {
                            @Override
                            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                                startGetMoreIllust();
                            }
                        }, 2);
                        fetchingIllustData = false;
                    }
                }
            } else {
                // Showing the page again starts the first load again.
                initProfileIllust = false;
            }
        }
    }

    /**
     * Manga counterpart of getProfileIllustTask, with the same flag, empty and failure handling.
     */
    class getProfileMangaTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fetchingMangaData = true;
            main_snackbar.setText("Loading user's manga ...");
            main_snackbar.show();
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... voids) {
            // A null next URL asks for the first page of manga.
            return RestApiManager.sharedInstance.getPixivAAUserWork(pixivAAUser.id, PixivAppApi.PixivAAWorkType.MANGA,null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);
            if (main_snackbar.isShown()){
                main_snackbar.dismiss();
            }
            if (pixivAAResponse != null) {
                // Check data = 0
                if (pixivAAResponse.illusts.size() == 0){
                    // An empty first page hides the list and shows the empty message; the flag
                    // stays set.
                    mangaRV.setVisibility(View.GONE);
                    mangaView.findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                }else {
                    userManga = pixivAAResponse;
                    mangaRVAdapter = new PixivProfileWorkRVAdapter(userManga, PixivProfileActivity.this);
                    mangaRV.setAdapter(mangaRVAdapter);
                    mangaLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_PROFILE_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    mangaRV.setLayoutManager(mangaLM);

                    if (userManga.next_url != null) {
                        mangaRV.setupMoreListener(new OnMoreListener() {
                            @Override
                            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                                startGetMoreManga();
                            }
                        }, 2);
                        fetchingMangaData = false;
                    }
                }
            } else {
                initProfileManga = false;
            }
        }
    }

    /**
     * Fetches the page at userIllusts.next_url and appends it to the shown list.
     */
    class getMoreProfileIllustTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{
        @Override
        protected void onPreExecute() {
            // Set before the request so further onMoreAsked calls are ignored until this one ends.
            fetchingIllustData = true;
            super.onPreExecute();
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... voids) {
            // Reads next_url at run time; it is replaced only in onPostExecute, so one request per
            // URL is sent.
            return RestApiManager.sharedInstance.getPixivAAUserWork(pixivAAUser.id, PixivAppApi.PixivAAWorkType.ILLUST,userIllusts.next_url);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);
            if (pixivAAResponse !=  null) {
                // next_url is updated before appending so the next request asks for the following
                // page. Example: 30 items shown plus a page of 30 gives 60, and the whole list is
                // redrawn.
                userIllusts.next_url = pixivAAResponse.next_url;
                userIllusts.illusts.addAll(pixivAAResponse.illusts);
                illustRVAdapter.notifyDataSetChanged();

                // Only a further page clears the flag for the next request.
                if (userIllusts.next_url != null){
                    fetchingIllustData = false;
                }else{
                    // On the last page the listener is removed and the spinner hidden, and the
                    // flag stays set.
                    illustRV.removeMoreListener();
                    illustRV.hideMoreProgress();
                }
            } else {
                // The next scroll to the end asks for the same page again.
                fetchingIllustData = false;
                illustRV.hideMoreProgress();
                // Resets the library's loading state so it can call onMoreAsked again.
                illustRV.setLoadingMore(false);
            }
        }
    }

    /**
     * Manga counterpart of getMoreProfileIllustTask, appending to userManga.
     */
    class getMoreProfileMangaTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{
        @Override
        protected void onPreExecute() {
            fetchingMangaData = true;
            super.onPreExecute();
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... voids) {
            return RestApiManager.sharedInstance.getPixivAAUserWork(pixivAAUser.id,PixivAppApi.PixivAAWorkType.MANGA,userManga.next_url);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse pixivAAResponse) {
            super.onPostExecute(pixivAAResponse);
            // Same append and last-page handling as the illust task, on the manga fields.
            if (pixivAAResponse !=  null) {
                userManga.next_url = pixivAAResponse.next_url;
                userManga.illusts.addAll(pixivAAResponse.illusts);
                mangaRVAdapter.notifyDataSetChanged();

                if (userManga.next_url != null){
                    fetchingMangaData = false;
                }else{
                    mangaRV.hideMoreProgress();
                    mangaRV.removeMoreListener();
                }
            } else {
                fetchingMangaData = false;
                mangaRV.hideMoreProgress();
                mangaRV.setLoadingMore(false);
            }
        }
    }

    /**
     * Static and holding only the id, so the task keeps no reference to the activity; the
     * request's result is not read.
     */
    static class followArtistTask extends AsyncTask<Void,Void,Void> {
        long userId;
        public followArtistTask(long userId){
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RestApiManager.sharedInstance.followArtist(userId);
            return null;
        }
    }

    /**
     * Unfollow counterpart of followArtistTask, also holding only the id.
     */
    static class unfollowArtistTask extends AsyncTask<Void,Void,Void> {
        long userId;
        public unfollowArtistTask(long userId){
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RestApiManager.sharedInstance.unfollowArtist(userId);
            return null;
        }
    }
}
