/*
 * Shows the user's bookmarked illustrations in a staggered grid with pull-to-refresh and endless
 * scrolling. getBookmarkedWorkTask loads the first page, creates the adapter on its first success
 * and replaces the list contents on later refreshes; getMoreBookmarkedWorkTask follows next_url
 * and appends the next page. Both tasks share bookmarkedWork and fetchingData, which gates the
 * more-listener. fetchingData starts true, so no next-page request can run before the first page
 * arrives, and the tasks clear it only when a next_url exists or a page request fails.
 * redirectPixivIllust opens the illustration pager on a trimmed copy of the list.
 */
package zennenia.photoseekerandroid;

import adapter.PixivProfileWorkRVAdapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import api.RestApiManager;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import global.GlobalConstant;

import helper.BundleHelper;

import java.lang.ref.WeakReference;

import pojo.PixivAppApi;

public class BookmarkedWorkActivity extends AppCompatActivity {

    SuperRecyclerView bookmarkedWorkRV;
    SwipeRefreshLayout bookmarkedWorkSwipeContainer;
    View bookmarkWorkEmptyMessage;

    /**
     * Set from the first successful response, then only changed in place (next_url and illusts),
     * never reassigned.
     */
    PixivAppApi.PixivAAResponse bookmarkedWork;
    boolean fetchingData = true;

    PixivProfileWorkRVAdapter bookmarkedWorkRVAdapter;

    StaggeredGridLayoutManager bookmarkedWorkLM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarked_work);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bookmarkedWorkRV = findViewById(R.id.bookmarkedWorkRV);
        bookmarkedWorkSwipeContainer = findViewById(R.id.bookmarkedWorkSwipeContainer);
        bookmarkWorkEmptyMessage = findViewById(R.id.bookmarkedWorkEmptyMessage);

        bookmarkedWorkSwipeContainer.setColorSchemeResources(R.color.colorPrimary);

        bookmarkedWorkSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new getBookmarkedWorkTask(BookmarkedWorkActivity.this).execute();
            }
        });

        // The second argument is the library's items-left threshold for asking for more. While a
        // fetch runs the spinner keeps going; it is hidden here only when the last page has
        // already been loaded.
        bookmarkedWorkRV.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                if(!fetchingData) {
                    fetchingData = true;
                    new getMoreBookmarkedWorkTask(BookmarkedWorkActivity.this).execute();
                }
                else{
                    // bookmarkedWork is null until the first page arrives, hence the null check.
                    if(bookmarkedWork != null && bookmarkedWork.next_url == null) {
                        bookmarkedWorkRV.hideMoreProgress();
                    }
                }
            }
        },2);

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        new getBookmarkedWorkTask(this).execute();
    }

    /**
     * The trimmed response can index the item differently, so the pager receives
     * trimmedResponse.position rather than the original position.
     */
    public void redirectPixivIllust(PixivAppApi.PixivAAResponse pixivAAResponse, int position){
        Intent intent = new Intent(getApplicationContext(), PixivIllustPager.class);
        PixivAppApi.PixivAAResponse trimmedResponse = BundleHelper.trimPixivResponse(pixivAAResponse, position);
        intent.putExtra("pixivAAResponse", trimmedResponse);
        intent.putExtra("illustPosition", trimmedResponse.position);
        intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
        startActivity(intent);
    }

    static class getMoreBookmarkedWorkTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{

        WeakReference<BookmarkedWorkActivity> bookmarkedWorkActivityWeakReference;

        public getMoreBookmarkedWorkTask(BookmarkedWorkActivity currentActivity){
            bookmarkedWorkActivityWeakReference = new WeakReference<BookmarkedWorkActivity>(currentActivity);
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            // Reads next_url on the background thread; this task starts only after fetchingData
            // was cleared, which happens after bookmarkedWork has been set.
            BookmarkedWorkActivity activity = bookmarkedWorkActivityWeakReference.get();
            if( activity == null) return null;

            return RestApiManager.sharedInstance.getPixivAABookmarkedWork(activity.bookmarkedWork.next_url,null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse newBookmarkedWork) {
            super.onPostExecute(newBookmarkedWork);

            BookmarkedWorkActivity activity = bookmarkedWorkActivityWeakReference.get();
            if( activity == null) return;

            if(newBookmarkedWork != null) {
                activity.bookmarkedWork.next_url = newBookmarkedWork.next_url;
                activity.bookmarkedWork.illusts.addAll(newBookmarkedWork.illusts);
                activity.bookmarkedWorkRVAdapter.notifyDataSetChanged();

                // After the last page, fetchingData stays true, so later scrolls only hide the
                // spinner and never send another request.
                if(newBookmarkedWork.next_url != null)
                    activity.fetchingData = false;
            }
            else{
                // The next scroll to the end asks for the same page again.
                activity.bookmarkedWorkRV.hideMoreProgress();
                activity.bookmarkedWorkRV.setLoadingMore(false);
                activity.fetchingData = false;
            }
        }
    }

    static class getBookmarkedWorkTask extends AsyncTask<Void,Void,PixivAppApi.PixivAAResponse>{

        WeakReference<BookmarkedWorkActivity> bookmarkedWorkActivityWeakReference;

        public getBookmarkedWorkTask(BookmarkedWorkActivity currentActivity){
            bookmarkedWorkActivityWeakReference = new WeakReference<BookmarkedWorkActivity>(currentActivity);
        }

        @Override
        protected PixivAppApi.PixivAAResponse doInBackground(Void... params) {
            return RestApiManager.sharedInstance.getPixivAABookmarkedWork(null,null);
        }

        @Override
        protected void onPostExecute(PixivAppApi.PixivAAResponse newBookmarkedWork) {
            super.onPostExecute(newBookmarkedWork);

            BookmarkedWorkActivity activity = bookmarkedWorkActivityWeakReference.get();
            if( activity == null) return;

            // Stops the pull-to-refresh spinner whether or not the load succeeded.
            if(activity.bookmarkedWorkSwipeContainer.isRefreshing())
                activity.bookmarkedWorkSwipeContainer.setRefreshing(false);

            if(newBookmarkedWork != null) {
                // An empty page shows the empty message and hides the load-more spinner.
                if(newBookmarkedWork.illusts.size() == 0){
                    activity.bookmarkWorkEmptyMessage.setVisibility(View.VISIBLE);
                    activity.bookmarkedWorkRV.hideMoreProgress();
                }
                else activity.bookmarkWorkEmptyMessage.setVisibility(View.GONE);

                // The adapter stays null until the first successful load; later results replace
                // the existing list in place.
                if(activity.bookmarkedWorkRVAdapter == null) {
                    activity.bookmarkedWork = newBookmarkedWork;
                    activity.bookmarkedWorkRVAdapter = new PixivProfileWorkRVAdapter(activity.bookmarkedWork, activity);
                    activity.bookmarkedWorkRV.setAdapter(activity.bookmarkedWorkRVAdapter);
                    activity.bookmarkedWorkLM = new StaggeredGridLayoutManager(GlobalConstant.PIXIV_BOOKMARKED_WORK_COLUMN,StaggeredGridLayoutManager.VERTICAL);
                    activity.bookmarkedWorkRV.setLayoutManager(activity.bookmarkedWorkLM);
                }
                else{
                    activity.bookmarkedWork.next_url = newBookmarkedWork.next_url;
                    // removeAll with the list itself as argument empties it, like clear(), before
                    // the fresh page is added.
                    activity.bookmarkedWork.illusts.removeAll(activity.bookmarkedWork.illusts);
                    activity.bookmarkedWork.illusts.addAll(newBookmarkedWork.illusts);
                    activity.bookmarkedWorkRVAdapter.notifyDataSetChanged();
                }

                // With no next page, fetchingData is set true, which blocks the more-listener; it
                // then only hides its spinner.
                if(newBookmarkedWork.next_url != null)
                    activity.fetchingData = false;
                else
                    activity.fetchingData = true;
            }
            else{
                // On failure, any previously loaded list stays on screen.
                activity.bookmarkedWorkRV.hideMoreProgress();
            }
        }
    }
}
