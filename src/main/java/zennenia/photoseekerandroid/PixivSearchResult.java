/*
 * Searches illustrations by keyword and shows them in a staggered grid that pages in more results
 * on scroll. The activity starts either from a "word" extra, searched as an exact tag, or from a
 * ready "pixivAAResponse" extra that is shown with paging switched off. submitSearch and both
 * tasks share fetchingData, word and lastWord, so only one request runs at a time. A word
 * submitted during a request is kept in lastWord and searched by partial tag match once that
 * request finishes. getSearchResultTask builds the adapter on the first result and replaces the
 * list contents on later searches; getMoreSearchResultTask appends the page at next_url.
 */
package zennenia.photoseekerandroid;

import adapter.PixivProfileWorkRVAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import pojo.PixivAppApi;

public class PixivSearchResult extends AppCompatActivity {
    StaggeredGridLayoutManager pixivSearchLM;
    SuperRecyclerView pixivSearchRV;
    PixivProfileWorkRVAdapter pixivSearchRVAdapter;
    FloatingActionButton floatingActionButton;
    TextView emptyView;

    private AdView mAdView;

    Snackbar loadingSnackbar;

    EditText searchET;

    /**
     * True from a task's constructor until its result has been handled, and it stays true while a
     * queued word's search is chained on. submitSearch and startGetMoreSearchResultTask check it
     * to avoid running two requests at once.
     */
    boolean fetchingData = false;
    boolean reachedEnd = false;

    /**
     * Created once, from the extra or the first result, and given to the adapter; later searches
     * and pages change its illusts and next_url instead of replacing the object.
     */
    PixivAppApi.PixivAAResponse searchResults;

    /**
     * word is the keyword of the running or last finished request; lastWord is the newest one
     * submitted. The two differ only while a request runs and another word has been submitted.
     */
    String word;
    String lastWord;

    /**
     * Ignores empty text and a repeat of the current word. For example, while "cat" is loading,
     * submitting "dog" only stores it in lastWord. When "cat" finishes, word and lastWord differ,
     * so a "dog" search starts. The keyboard is only hidden when a request starts here.
     */
    public void submitSearch() {
        String lookup_word = searchET.getText().toString();
        if(lookup_word == null || lookup_word.compareTo("") == 0 || (word != null && lookup_word.compareTo(word) == 0)) return;

        if(fetchingData) {
            // remember the latest word, it is searched once the running request finishes
            lastWord = lookup_word;
            return;
        }
        else {
            word = lookup_word;
            lastWord = word;
            // The snackbar has no timeout; a task dismisses it once no queued word is left.
            loadingSnackbar.show();
            // Typed words use partial tag matching; only the word from the launching intent uses
            // exact matching.
            new getSearchResultTask(PixivSearchResult.this, PixivAppApi.PixivAASearchTarget.PARTIAL_MATCH_FOR_TAGS).execute();
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixiv_search_result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActivityHelper.addActivityToStack(this);

        // Interstitial Ads
        GlobalVariable.showInterstitialAd();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchET = findViewById(R.id.title_label);
        emptyView = findViewById(R.id.emptyView);
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitSearch();
                    return true;
                }
                return false;
            }
        });

        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pixivSearchLM stays null until the first results arrive, so a tap before that
                // does nothing.
                if(pixivSearchLM != null) pixivSearchLM.scrollToPosition(0);
            }
        });

        pixivSearchRV = findViewById(R.id.pixivSearchRV);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            pixivSearchRV.setNestedScrollingEnabled(true);
        }

        loadingSnackbar = Snackbar.make(pixivSearchRV, "Fetching results ...", Snackbar.LENGTH_INDEFINITE);

        // Any change of scroll state hides the keyboard and clears focus from the search field.
        pixivSearchRV.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()){
                    imm.hideSoftInputFromWindow(searchET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    searchET.clearFocus();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            word = extras.getString("word");

            // search new items
            if(word != null) {
                searchET.setText(word);
                lastWord = word;
                // No adapter exists yet; this task's result creates it and installs the load-more
                // listener.
                new getSearchResultTask(this, PixivAppApi.PixivAASearchTarget.EXACT_MATCH_FOR_TAGS).execute();
            }
            // new viewing of search result
            else {
                Serializable serializable = extras.getSerializable("pixivAAResponse");

                if (serializable != null) {
                    searchResults = (PixivAppApi.PixivAAResponse) serializable;

                    pixivSearchRVAdapter = new PixivProfileWorkRVAdapter(searchResults, this);

                    pixivSearchRV.setAdapter(pixivSearchRVAdapter);

                    pixivSearchLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_SEARCH_RESULT_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                    pixivSearchRV.setLayoutManager(pixivSearchLM);

                    // onMoreAsked fires when the list gets within 2 items of its end.
                    pixivSearchRV.setupMoreListener(new OnMoreListener() {
                        @Override
                        public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                            startGetMoreSearchResultTask();
                        }
                    }, 2);

                    // Paging is off for a response passed in, so the listener only hides the
                    // progress view. A later search clears the flag.
                    reachedEnd = true;
                }
            }
        }

        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        //Ads initiation
        // Create an ad request.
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

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        onBackPressed();
        return true;
    }

    /**
     * Trims the given response around the tapped position and always opens the pager with the
     * square placeholder.
     */
    public void redirectPixivIllust(PixivAppApi.PixivAAResponse pixivAAResponse, int position, View cellImage) {
        Intent intent = new Intent(getApplicationContext(), PixivIllustPager.class);

        PixivAppApi.PixivAAResponse trimmedResponse = BundleHelper.trimPixivResponse(pixivAAResponse, position);

        intent.putExtra("pixivAAResponse", trimmedResponse);
        intent.putExtra("illustPosition", trimmedResponse.position);
        intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
        startActivity(intent);
    }



    /**
     * Starts a page request only when nothing is loading and the end is not reached. When another
     * request is running and the end is not reached, nothing happens and the progress view stays
     * shown.
     */
    void startGetMoreSearchResultTask() {
        if(!fetchingData && !reachedEnd) {
            new getMoreSearchResultTask(this).execute();
        }

        if(reachedEnd) {
            pixivSearchRV.hideMoreProgress();
        }
    }

    static class getMoreSearchResultTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivSearchResult> pixivSearchResultWeakReference;
        public getMoreSearchResultTask(PixivSearchResult activity) {
            pixivSearchResultWeakReference = new WeakReference<>(activity);
            // The flag is set here, on the UI thread, so a second onMoreAsked before the task runs
            // finds a request already in progress.
            activity.fetchingData = true;
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivSearchResult activity = pixivSearchResultWeakReference.get();
            if(activity == null) return null;

            // The page is chosen by the next_url stored from the previous result.
            return RestApiManager.sharedInstance.getPixivAASearchResult(activity.word, PixivAppApi.PixivAASearchTarget.EXACT_MATCH_FOR_TAGS, PixivAppApi.PixivAASearchSort.DATE_DESC, null, activity.searchResults.next_url);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse searchResult) {
            super.onPostExecute(searchResult);

            PixivSearchResult activity = pixivSearchResultWeakReference.get();
            if(activity == null) return;
            if(searchResult == null) {
                // The next scroll to the end asks for the same page again.
                activity.fetchingData = false;
                activity.pixivSearchRV.hideMoreProgress();
                activity.pixivSearchRV.setLoadingMore(false);
                return;
            }

            // Appends the new page to the list the adapter shows and keeps its next_url for the
            // following page.
            activity.searchResults.next_url = searchResult.next_url;
            activity.searchResults.illusts.addAll(searchResult.illusts);
            activity.pixivSearchRVAdapter.notifyDataSetChanged();

            if (activity.searchResults.next_url == null) {
                activity.reachedEnd = true;
                activity.pixivSearchRV.hideMoreProgress();
            }

            // A word submitted during paging is searched now; fetchingData stays true and the
            // snackbar stays shown until that chained search finishes.
            if (activity.word.compareTo(activity.lastWord) != 0) {
                new getSearchResultTask(activity, PixivAppApi.PixivAASearchTarget.PARTIAL_MATCH_FOR_TAGS).execute();
            }
            else {
                activity.fetchingData = false;
                activity.loadingSnackbar.dismiss();
            }
        }
    }

    /**
     * Runs a first-page search for the newest submitted word with the given match type. The
     * constructor clears the empty message, marks a request as running and allows paging again,
     * all before the request starts.
     */
    static class getSearchResultTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAResponse> {
        WeakReference<PixivSearchResult> pixivSearchResultWeakReference;
        String searchType;
        public getSearchResultTask(PixivSearchResult activity, String _searchType) {
            searchType = _searchType;
            pixivSearchResultWeakReference = new WeakReference<>(activity);
            // The latest submitted word is the one searched.
            activity.word = activity.lastWord;
            activity.emptyView.setVisibility(View.GONE);
            activity.fetchingData = true;
            activity.reachedEnd = false;
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            PixivSearchResult activity = pixivSearchResultWeakReference.get();
            if(activity == null) return null;

            // A null next_url asks for the first page, sorted newest first.
            return RestApiManager.sharedInstance.getPixivAASearchResult(activity.word, searchType, PixivAppApi.PixivAASearchSort.DATE_DESC, null, null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse searchResult) {
            super.onPostExecute(searchResult);

            PixivSearchResult activity = pixivSearchResultWeakReference.get();
            if(activity == null) return;
            if(searchResult == null) {
                // The shown results stay; a search or a scroll to the end can start again.
                activity.fetchingData = false;
                activity.loadingSnackbar.dismiss();
                return;
            }

            // The first successful result builds the adapter, layout manager and load-more
            // listener; later results go into the existing list instead.
            if(activity.pixivSearchRVAdapter == null){
                activity.searchResults = searchResult;
                activity.pixivSearchRVAdapter = new PixivProfileWorkRVAdapter(activity.searchResults, activity);
                activity.pixivSearchRV.setAdapter(activity.pixivSearchRVAdapter);

                activity.pixivSearchLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_SEARCH_RESULT_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL);
                activity.pixivSearchRV.setLayoutManager(activity.pixivSearchLM);

                activity.pixivSearchRV.setupMoreListener(new OnMoreListener() {
                    @Override
                    public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                        PixivSearchResult _activity = pixivSearchResultWeakReference.get();
                        if(_activity == null) return;

                        _activity.startGetMoreSearchResultTask();
                    }
                }, 2);

                // A result with no next_url has no further pages, so paging is turned off.
                if(activity.searchResults.next_url == null) {
                    activity.reachedEnd = true;
                }

                // The search result is kept, and a word queued during the request is searched
                // straight away, keeping fetchingData set.
                if(activity.word.compareTo(activity.lastWord) != 0) {
                    new getSearchResultTask(activity, PixivAppApi.PixivAASearchTarget.PARTIAL_MATCH_FOR_TAGS).execute();
                }
                else {
                    activity.fetchingData = false;
                    activity.loadingSnackbar.dismiss();

                    if(activity.searchResults.illusts.size() == 0) {
                        activity.emptyView.setText("No results for keyword " + activity.word);
                        activity.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                // Removing the list from itself empties it while keeping the same list object that
                // the adapter was built with.
                activity.searchResults.illusts.removeAll(activity.searchResults.illusts);
                activity.searchResults.illusts.addAll(searchResult.illusts);
                activity.searchResults.next_url = searchResult.next_url;
                activity.pixivSearchRVAdapter.notifyDataSetChanged();

                // A new search starts at the top of the grid. Only with works in it: a scroll
                // pending on an empty grid leaves the layout unable to show later results.
                if (activity.searchResults.illusts.size() > 0) activity.pixivSearchLM.scrollToPosition(0);

                // next_url has just been replaced, so this checks whether the new search has more
                // pages.
                if (activity.searchResults.next_url == null) {
                    activity.reachedEnd = true;
                }

                // Same queued-word check as for the first result: a newer submission starts a
                // partial-match search and keeps the snackbar shown.
                if (activity.word.compareTo(activity.lastWord) != 0) {
                    new getSearchResultTask(activity, PixivAppApi.PixivAASearchTarget.PARTIAL_MATCH_FOR_TAGS).execute();
                }
                else {
                    activity.fetchingData = false;
                    activity.loadingSnackbar.dismiss();

                    // The empty message names the word that was actually searched, and it only
                    // appears once no queued word is left.
                    if(activity.searchResults.illusts.size() == 0) {
                        activity.emptyView.setText("No results for keyword " + activity.word);
                        activity.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
