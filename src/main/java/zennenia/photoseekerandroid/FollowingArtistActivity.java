/*
 * Shows the artists the user follows in a SuperRecyclerView inside a pull-to-refresh container,
 * with data from RestApiManager. onCreate wires the views and listeners and starts the first
 * getUserPreviewTask. The same task runs again on pull-to-refresh, and getMoreUserPreviewTask
 * appends the page at next_url when onMoreAsked fires. Both tasks hold the activity only through a
 * WeakReference and drop their result if it is gone. The adapter is built once on
 * pixivAAUserPreviewResponse, so later loads change that object's user_previews and next_url in
 * place and then call notifyDataSetChanged.
 */
package zennenia.photoseekerandroid;

import adapter.FollowingArtistRVAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import api.RestApiManager;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.lang.ref.WeakReference;

import pojo.PixivAppApi;

/**
 * Lists the artists the user follows, with pull-to-refresh and loading on scroll. fetchingData
 * gates the scroll loads. It starts true, so nothing more loads until the first response arrives.
 * It is cleared when a response carries a next_url, and after a failed scroll load.
 */
public class FollowingArtistActivity extends AppCompatActivity {

    SwipeRefreshLayout followingArtistSwipeContainer;
    /**
     * The response object the adapter was created on. After the first load the field is never
     * reassigned: refresh and paging edit its contents, which keeps the adapter and this field
     * pointing at the same list.
     */
    PixivAppApi.PixivAAUserPreviewResponse pixivAAUserPreviewResponse;
    FollowingArtistRVAdapter followingArtistRVAdapter;
    SuperRecyclerView followingArtistRV;
    LinearLayoutManager followingArtistLM;
    View followingArtistEmptyMessage;
    boolean fetchingData = true;

    /**
     * Runs when the list is scrolled near its end, fetches the page at next_url and appends it to
     * the list already shown.
     */
    static class getMoreUserPreviewTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAUserPreviewResponse> {
        WeakReference<FollowingArtistActivity> followingArtistActivityWeakReference;

        public getMoreUserPreviewTask(FollowingArtistActivity followingArtistActivity) {
            followingArtistActivityWeakReference = new WeakReference<>(followingArtistActivity);
        }

        @Override
        protected PixivAppApi.PixivAAUserPreviewResponse doInBackground(Void... voids) {
            FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();
            if (followingArtistActivity == null) return null;
            // Runs off the UI thread, so the activity may already be gone. The request uses the
            // next_url stored by the last successful load.
            return RestApiManager.sharedInstance.getPixivAAFollowingArtist(followingArtistActivity.pixivAAUserPreviewResponse.next_url, null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAUserPreviewResponse pixivAAUserPreviewResponse) {
            super.onPostExecute(pixivAAUserPreviewResponse);
            FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

            if (followingArtistActivity == null) return;
            if (pixivAAUserPreviewResponse != null) {
                followingArtistActivity.pixivAAUserPreviewResponse.next_url = pixivAAUserPreviewResponse.next_url;
                // Appends to the same list the adapter holds, so notifyDataSetChanged is enough to
                // show the new rows.
                followingArtistActivity.pixivAAUserPreviewResponse.user_previews.addAll(pixivAAUserPreviewResponse.user_previews);
                followingArtistActivity.followingArtistRVAdapter.notifyDataSetChanged();

                // With no next_url fetchingData stays true and onMoreAsked starts no further task.
                if (pixivAAUserPreviewResponse.next_url != null)
                    followingArtistActivity.fetchingData = false;
            } else {
                // With no response the next scroll to the end asks for the same page again.
                followingArtistActivity.followingArtistRV.hideMoreProgress();
                followingArtistActivity.followingArtistRV.setLoadingMore(false);
                followingArtistActivity.fetchingData = false;
            }
        }
    }

    /**
     * Loads the first page, both at start and on pull-to-refresh. The first non-null result
     * creates the adapter and layout manager; any later result replaces the list contents and
     * next_url.
     */
    static class getUserPreviewTask extends AsyncTask<Void, Void, PixivAppApi.PixivAAUserPreviewResponse> {
        WeakReference<FollowingArtistActivity> followingArtistActivityWeakReference;

        public getUserPreviewTask(FollowingArtistActivity followingArtistActivity) {
            followingArtistActivityWeakReference = new WeakReference<>(followingArtistActivity);
        }

        @Override
        protected PixivAppApi.PixivAAUserPreviewResponse doInBackground(Void... voids) {
            return RestApiManager.sharedInstance.getPixivAAFollowingArtist(null, null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAUserPreviewResponse pixivAAUserPreviewResponse) {
            super.onPostExecute(pixivAAUserPreviewResponse);

            FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

            if (followingArtistActivity == null) return;

            // The spinner is stopped before the result is checked, so a failed refresh also stops
            // it.
            if (followingArtistActivity.followingArtistSwipeContainer.isRefreshing())
                followingArtistActivity.followingArtistSwipeContainer.setRefreshing(false);

            if (pixivAAUserPreviewResponse != null) {
                // An empty first page shows the empty message and hides the load-more progress,
                // since there is nothing to page.
                if (pixivAAUserPreviewResponse.user_previews.size() == 0) {
                    followingArtistActivity.followingArtistEmptyMessage.setVisibility(View.VISIBLE);
                    followingArtistActivity.followingArtistRV.hideMoreProgress();
                } else {
                    followingArtistActivity.followingArtistEmptyMessage.setVisibility(View.GONE);
                }

                // The adapter is null only until the first non-null response arrives, so the list
                // view gets no adapter until there is data.
                if (followingArtistActivity.followingArtistRVAdapter == null) {
                    followingArtistActivity.pixivAAUserPreviewResponse = pixivAAUserPreviewResponse;
                    followingArtistActivity.followingArtistRVAdapter = new FollowingArtistRVAdapter(followingArtistActivity.pixivAAUserPreviewResponse, followingArtistActivity);
                    followingArtistActivity.followingArtistRV.setAdapter(followingArtistActivity.followingArtistRVAdapter);

                    followingArtistActivity.followingArtistLM = new LinearLayoutManager(followingArtistActivity.getApplicationContext());
                    followingArtistActivity.followingArtistRV.setLayoutManager(followingArtistActivity.followingArtistLM);
                } else {
                    followingArtistActivity.pixivAAUserPreviewResponse.next_url = pixivAAUserPreviewResponse.next_url;
                    // Calling removeAll with the list itself empties it while keeping the same
                    // object the adapter refers to.
                    followingArtistActivity.pixivAAUserPreviewResponse.user_previews.removeAll(followingArtistActivity.pixivAAUserPreviewResponse.user_previews);
                    followingArtistActivity.pixivAAUserPreviewResponse.user_previews.addAll(pixivAAUserPreviewResponse.user_previews);
                    followingArtistActivity.followingArtistRVAdapter.notifyDataSetChanged();
                }

                // A null response skips this block and leaves fetchingData unchanged. Because it
                // starts true, a failed first load keeps scroll loading off until a refresh
                // succeeds.
                if (pixivAAUserPreviewResponse.next_url != null)
                    followingArtistActivity.fetchingData = false;
                else
                    followingArtistActivity.fetchingData = true;
            }
        }
    }

    @Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following_artist);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        followingArtistRV = findViewById(R.id.followingArtistRV);
        followingArtistSwipeContainer = findViewById(R.id.followingArtistSwipeContainer);
        followingArtistEmptyMessage = findViewById(R.id.followingArtistEmptyMessage);
        followingArtistSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

        followingArtistSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new getUserPreviewTask(FollowingArtistActivity.this).execute();
            }
        });

        followingArtistRV.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // fetchingData is set before the task starts, so repeated callbacks while the
                // request runs start no second one. When a load is already running, or the last
                // page was reached, only the progress is hidden, and only when next_url is null.
                if (!fetchingData) {
                    fetchingData = true;
                    new getMoreUserPreviewTask(FollowingArtistActivity.this).execute();
                } else {
                    if (pixivAAUserPreviewResponse != null && pixivAAUserPreviewResponse.next_url == null)
                        followingArtistRV.hideMoreProgress();
                }
            }
        }, 2);

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // fetchingData is already true here, so scroll loads wait for this result.
        new getUserPreviewTask(this).execute();
    }
}
