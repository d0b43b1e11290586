/*
 * Searches Tenor GIFs for a typed word and shows them in a grid that loads more pages on scroll.
 * Two fields act as a queue of one: word is the text being searched, and lastWord is the most
 * recently submitted text. During a fetch, submitSearch only updates lastWord, and every task that
 * finishes starts getSearchResultTask again if the two differ. fetchingData allows one request at
 * a time, and reachedEnd stops scroll loads once a short page or a repeated id is seen.
 * searchResponse is the list object the adapter was built on, so new pages and new searches change
 * it in place.
 */
package zennenia.photoseekerandroid;

import adapter.GifGridRVAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import pojo.Tenor;

public class GifSearchActivity extends AppCompatActivity {

    /**
     * Set when a page holds fewer than TENOR_LIMIT results or repeats an id already shown. Each
     * new search clears it.
     */
    boolean reachedEnd = false;
    boolean fetchingData = false;

    int offSet = 0;

    EditText searchET;
    TextView emptyView;

    String word, lastWord;

    GifGridRVAdapter gifGridRVAdapter;

    GridLayoutManager  giphySearchLM;
    SuperRecyclerView giphySearchRV;
    Snackbar loadingSnackbar;
    Tenor.TenorSearchResponse searchResponse;
    private AdView mAdView;

    /**
     * Fetches the page after searchResponse.next for the current word and appends its results
     * until it meets one already shown.
     */
    static class getMoreSearchResultTask extends AsyncTask<Void, Void, Tenor.TenorSearchResponse> {
        WeakReference<GifSearchActivity> giphySearchActivityWeakReference;

        public getMoreSearchResultTask(GifSearchActivity gifSearchActivity) {
            giphySearchActivityWeakReference = new WeakReference<>(gifSearchActivity);
            // Set on the UI thread before execute, so an onMoreAsked that arrives before the
            // request begins is refused.
            gifSearchActivity.fetchingData = true;
        }

        @Override
        protected Tenor.TenorSearchResponse doInBackground(Void... voids) {
            GifSearchActivity gifSearchActivity = giphySearchActivityWeakReference.get();

            if (gifSearchActivity == null)
                return null;

            String tenorGifString = RestApiManager.sharedInstance.getTenorGifSync(gifSearchActivity.word, gifSearchActivity.searchResponse.next, Tenor.TenorSearchFilterMode.OFF, false);
            Tenor.TenorSearchResponse tenorSearchResponse = null;

            // Any parse exception is caught. The task then returns null, which onPostExecute
            // treats as a failed page.
            try {
                tenorSearchResponse = RestApiManager._gson.fromJson(tenorGifString, Tenor.TenorSearchResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tenorSearchResponse;
        }

        @Override
        protected void onPostExecute(Tenor.TenorSearchResponse searchResponse) {
            super.onPostExecute(searchResponse);
            GifSearchActivity gifSearchActivity = giphySearchActivityWeakReference.get();

            if (gifSearchActivity == null) return;

            if (searchResponse != null) {
                gifSearchActivity.searchResponse.next = searchResponse.next;
                // Kept to tell afterwards whether anything was appended before the first
                // duplicate.
                int originalSize = gifSearchActivity.searchResponse.results.size();
                boolean duplicate = false;

                // Append new results until one is already present
                for (int i = 0; i < searchResponse.results.size(); i++) {
                    for (int j = 0; j < gifSearchActivity.searchResponse.results.size(); j++) {
                        if (gifSearchActivity.searchResponse.results.get(j).id == searchResponse.results.get(i).id) {
                            duplicate = true;
                            break;
                        }
                    }

                    // Example: with ids 1, 2, 3 shown and a page of 4, 5, 3, ids 4 and 5 are
                    // appended and the loop stops at 3. With a page of 3, 4, nothing is appended.
                    if (duplicate)
                        break;
                    else
                        gifSearchActivity.searchResponse.results.add(searchResponse.results.get(i));
                }

                // A repeated id is taken as the end of the results. The grid is refreshed only if
                // the list actually grew.
                if (duplicate) {
                    gifSearchActivity.reachedEnd = true;

                    if (originalSize != gifSearchActivity.searchResponse.results.size())
                        gifSearchActivity.gifGridRVAdapter.notifyDataSetChanged();

                    gifSearchActivity.giphySearchRV.hideMoreProgress();
                } else {
                    gifSearchActivity.gifGridRVAdapter.notifyDataSetChanged();
                }

                // A newer word was submitted while this page loaded, so that search starts now.
                // fetchingData stays true and the snackbar stays up until it finishes.
                if (gifSearchActivity.word.compareTo(gifSearchActivity.lastWord) != 0) {
                    new getSearchResultTask(gifSearchActivity).execute();
                } else {
                    gifSearchActivity.fetchingData = false;
                    gifSearchActivity.loadingSnackbar.dismiss();
                }
            } else {
                // The page failed: the spinner goes, and scrolling to the end asks for it again.
                gifSearchActivity.giphySearchRV.hideMoreProgress();
                gifSearchActivity.giphySearchRV.setLoadingMore(false);

                if (gifSearchActivity.word.compareTo(gifSearchActivity.lastWord) != 0)
                    new getSearchResultTask(gifSearchActivity).execute();
                else
                    gifSearchActivity.fetchingData = false;
            }
        }
    }

    /**
     * Runs a fresh search for lastWord. The first successful result builds the adapter, the grid
     * and the more listener. Later results replace the list contents and next in place.
     */
    static class getSearchResultTask extends AsyncTask<Void, Void, Tenor.TenorSearchResponse> {
        WeakReference<GifSearchActivity> gifSearchActivityWeakReference;

        public getSearchResultTask(GifSearchActivity gifSearchActivity) {
            gifSearchActivityWeakReference = new WeakReference<>(gifSearchActivity);
            // The newest submitted text is the one searched.
            gifSearchActivity.word = gifSearchActivity.lastWord;
            // Hides the empty message left by the previous search.
            gifSearchActivity.emptyView.setVisibility(View.GONE);

            // These flags are reset on the UI thread before the request starts. Clearing
            // reachedEnd lets scroll paging resume for the new word.
            gifSearchActivity.fetchingData = true;
            gifSearchActivity.reachedEnd = false;
            gifSearchActivity.offSet = 0;
        }

        @Override
        protected Tenor.TenorSearchResponse doInBackground(Void... voids) {
            GifSearchActivity gifSearchActivity = gifSearchActivityWeakReference.get();

            if (gifSearchActivity == null)
                return null;

            // Passes null where the page task passes searchResponse.next.
            String tenorGifString = RestApiManager.sharedInstance.getTenorGifSync(gifSearchActivity.word, null, Tenor.TenorSearchFilterMode.OFF, false);
            Tenor.TenorSearchResponse tenorSearchResponse = null;

            try {
                tenorSearchResponse = RestApiManager._gson.fromJson(tenorGifString, Tenor.TenorSearchResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tenorSearchResponse;
        }

        @Override
        protected void onPostExecute(Tenor.TenorSearchResponse searchResponse) {
            super.onPostExecute(searchResponse);

            GifSearchActivity gifSearchActivity = gifSearchActivityWeakReference.get();

            if (gifSearchActivity == null) return;

            if (searchResponse != null) {
                // Null only on the first successful search when the activity was not opened with a
                // response in the Intent.
                if (gifSearchActivity.gifGridRVAdapter == null) {
                    gifSearchActivity.searchResponse = searchResponse;
                    gifSearchActivity.gifGridRVAdapter = new GifGridRVAdapter(searchResponse, gifSearchActivity);

                    gifSearchActivity.giphySearchRV.setAdapter(gifSearchActivity.gifGridRVAdapter);
                    gifSearchActivity.giphySearchLM = new GridLayoutManager(gifSearchActivity.getApplicationContext(), GlobalConstant.GIPHY_GRID_COLUMN);
                    gifSearchActivity.giphySearchRV.setLayoutManager(gifSearchActivity.giphySearchLM);
                    gifSearchActivity.giphySearchRV.setupMoreListener(new OnMoreListener() {
                        @Override
                        public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                            // The listener reaches the activity only through the task's weak
                            // reference.
                            GifSearchActivity gifSearchActivity = gifSearchActivityWeakReference.get();

                            if (gifSearchActivity == null) return;

                            gifSearchActivity.startGetMoreSearchResultTask();
                        }
                    }, 2);

                    // Any count other than TENOR_LIMIT means a short last page; with a limit of
                    // 20, a page of 12 sets reachedEnd. A null results list leaves the flag
                    // unchanged.
                    if (searchResponse.results != null && !(searchResponse.results.size() == GlobalConstant.TENOR_LIMIT)) {
                        gifSearchActivity.reachedEnd = true;
                    }

                    // The same chaining as in the page task: a word submitted during this search
                    // runs next.
                    if (gifSearchActivity.word.compareTo(gifSearchActivity.lastWord) != 0) {
                        new getSearchResultTask(gifSearchActivity).execute();
                    } else {
                        gifSearchActivity.fetchingData = false;
                        gifSearchActivity.loadingSnackbar.dismiss();

                        // An empty list shows the message; a null results list shows none.
                        if (searchResponse.results != null && searchResponse.results.size() == 0) {
                            gifSearchActivity.emptyView.setText("No results for keyword " + gifSearchActivity.word);
                            gifSearchActivity.emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }  else {
                    // Calling removeAll with the list itself clears it in place, so the adapter
                    // keeps its object. next is replaced so that paging continues from the new
                    // search, and the grid returns to the top.
                    gifSearchActivity.searchResponse.results.removeAll(gifSearchActivity.searchResponse.results);
                    gifSearchActivity.searchResponse.results.addAll(searchResponse.results);
                    gifSearchActivity.searchResponse.next = searchResponse.next;
                    gifSearchActivity.gifGridRVAdapter.notifyDataSetChanged();
                    gifSearchActivity.giphySearchLM.scrollToPosition(0);



                    if (searchResponse.results != null && !(searchResponse.results.size() == GlobalConstant.TENOR_LIMIT)) {
                        gifSearchActivity.reachedEnd = true;
                    }

                    if (gifSearchActivity.word.compareTo(gifSearchActivity.lastWord) != 0) {
                        new getSearchResultTask(gifSearchActivity).execute();
                    } else {
                        gifSearchActivity.fetchingData = false;
                        gifSearchActivity.loadingSnackbar.dismiss();

                        if (searchResponse.results != null && searchResponse.results.size() == 0) {
                            gifSearchActivity.emptyView.setText("No results for keyword " + gifSearchActivity.word);
                            gifSearchActivity.emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (gifSearchActivity.word.compareTo(gifSearchActivity.lastWord) != 0) {
                // The request failed, and a newer word was submitted meanwhile.
                new getSearchResultTask(gifSearchActivity).execute();
            } else {
                // The request failed: the loading message goes and the next search can start.
                gifSearchActivity.fetchingData = false;
                gifSearchActivity.loadingSnackbar.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActivityHelper.addActivityToStack(this);
        GlobalVariable.showInterstitialAd();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchET = findViewById(R.id.title_label);
        emptyView = findViewById(R.id.emptyView);

        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or an Enter key-down. Anything else returns
                // false and keeps the default handling, so the Enter key-up does not submit a
                // second time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    submitSearch();
                    return true;
                }

                return false;
            }
        });

        giphySearchRV = findViewById(R.id.giphySearchRV);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            giphySearchRV.setNestedScrollingEnabled(true);
        }

        // Built once and reused; it is indefinite, so it stays visible until a task dismisses it.
        loadingSnackbar = Snackbar.make(giphySearchRV, "Fetching results ...", Snackbar.LENGTH_INDEFINITE);
        giphySearchRV.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change hides the keyboard and takes focus off the search field.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                    searchET.clearFocus();
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            // A word extra starts a search at once. Without it, a gifSearchResponse extra is shown
            // as it was given.
            word = extra.getString("word");

            if (word != null) {
                searchET.setText(word);
                lastWord = word;
                new getSearchResultTask(this).execute();
            } else {
                Serializable obj = extra.getSerializable("gifSearchResponse");

                if (obj != null) {
                    // word is set so that the end-of-task comparisons with lastWord have a
                    // non-null value, and so that submitting this same text is ignored.
                    word = GlobalConstant.TENOR_SEARCH_QUERY;
                    lastWord = word;
                    searchResponse = (Tenor.TenorSearchResponse)obj;
                    gifGridRVAdapter = new GifGridRVAdapter(searchResponse, this);

                    giphySearchRV.setAdapter(gifGridRVAdapter);
                    giphySearchLM = new GridLayoutManager(this, GlobalConstant.GIPHY_GRID_COLUMN);
                    giphySearchRV.setLayoutManager(giphySearchLM);
                    giphySearchRV.setupMoreListener(new OnMoreListener() {
                        @Override
                        public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                            startGetMoreSearchResultTask();
                        }
                    }, 2);

                    // Scrolling this list therefore never loads more pages; a later search clears
                    // the flag.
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

    /**
     * Empty text, or text equal to the current word, is ignored. Example: while "cat" is loading,
     * "dog" and then "fox" are submitted, so lastWord ends as "fox". When "cat" finishes, a single
     * search for "fox" runs and "dog" is never searched.
     */
    public void submitSearch() {
        String newWord = searchET.getText().toString();

        if (newWord != null &&
            newWord.compareTo("") != 0 &&
            (word == null || newWord.compareTo(word) != 0)
                ) {
            if (!fetchingData) {
                word = newWord;
                lastWord = word;
                loadingSnackbar.show();
                new getSearchResultTask(this).execute();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            } else {
                lastWord = newWord;
            }
        }
    }

    /**
     * Every menu item, including the home-up arrow, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();

        return true;
    }

    public void routeToGifPager(Tenor.TenorSearchResponse _searchResponse, int position, View sharedElement) {
        Intent intent = new Intent(getApplicationContext(), GifPager.class);
        Tenor.TenorSearchResponse searchResponse = BundleHelper.trimTenorSearchResponse(_searchResponse, position);

        intent.putExtra("gifSearchResponse", searchResponse);
        intent.putExtra("gifPosition", searchResponse.position);
        startActivity(intent);
    }

    /**
     * Called from both more listeners. When reachedEnd is set, the progress is hidden so the
     * spinner does not stay at the bottom.
     */
    void startGetMoreSearchResultTask() {
        // offSet grows by TENOR_LIMIT for each page requested.
        if (!fetchingData && !reachedEnd) {
            offSet += GlobalConstant.TENOR_LIMIT;
            new getMoreSearchResultTask(this).execute();
        }

        if (reachedEnd) {
            giphySearchRV.hideMoreProgress();
        }
    }
}
