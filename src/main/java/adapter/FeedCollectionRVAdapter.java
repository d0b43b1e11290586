/*
 * Shows feed collections in a RecyclerView as full-width 16:9 banner images with titles. Each
 * banner image carries its position as a tag. The click listener uses that tag to route
 * FeedActivity to the chosen collection's detail, and the load callback uses it to hide the
 * loading indicator only if the view still shows the same position. The activity is held weakly,
 * and the display metrics and inflater are taken from it at construction.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.squareup.picasso.Callback;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedActivity;

import pojo.Feed;

public class FeedCollectionRVAdapter extends RecyclerView.Adapter<FeedCollectionRVAdapter.ViewHolder> {
    ArrayList<Feed.Collection> listFeedCollection;
    WeakReference<FeedActivity> feedActivityWeakReference;
    DisplayMetrics displayMetrics;
    int imageHeight;
    LayoutInflater inflater;

    public FeedCollectionRVAdapter(ArrayList<Feed.Collection> listFeedCollection, WeakReference<FeedActivity> feedActivityWeakReference) {
        this.listFeedCollection = listFeedCollection;
        this.feedActivityWeakReference = feedActivityWeakReference;
        // Metrics and inflater are read only when the activity is still reachable; otherwise both
        // stay null.
        if (feedActivityWeakReference.get() != null) {
            this.displayMetrics = feedActivityWeakReference.get().getResources().getDisplayMetrics();
            this.inflater = feedActivityWeakReference.get().getLayoutInflater();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is returned.
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = inflater.inflate(R.layout.feed_collection_rv_item, parent, false);
        // Keeps a 16:9 banner, e.g. 1080 px wide gives a height of 607.
        imageHeight = (int) (displayMetrics.widthPixels / 1920.0 * 1080.0);
        view.findViewById(R.id.content_image).getLayoutParams().height = imageHeight;
        // Only the image is clickable, and its tag is the index into listFeedCollection of the
        // collection to open.
        view.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedActivity feedActivity = feedActivityWeakReference.get();
                if (feedActivity != null) {
                    feedActivity.routeToFeedCollectionDetail(listFeedCollection.get((int) v.getTag()));
                }
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The item is looked up before the activity check, so the position must be valid even when
        // binding is skipped.
        final Feed.Collection item = listFeedCollection.get(position);

        FeedActivity feedActivity = feedActivityWeakReference.get();
        if (feedActivity == null)
            return;

        holder.contentIV.setTag(position);
        // The indicator is shown on every bind and hidden again only by a successful load.
        holder.imageIndicator.setVisibility(View.VISIBLE);
        holder.collectionTitle.setText(item.title);

        RestApiManager.getPixivPicasso(feedActivity.getApplicationContext()).load(item.banner)
                .resize(displayMetrics.widthPixels, imageHeight)
                .centerCrop()
                .into(holder.contentIV, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // A recycled holder may be rebound before an older load finishes. For
                        // example, a load started for position 2 that completes after the holder
                        // was rebound to 7 finds tag 7 and leaves the indicator alone.
                        if ((int) holder.contentIV.getTag() == position)
                            holder.imageIndicator.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter.
        return listFeedCollection != null ? listFeedCollection.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public int currentPosition;
        public ImageView contentIV;
        public TextView collectionTitle;
        public AVLoadingIndicatorView imageIndicator;

        public ViewHolder(View itemView) {
            super(itemView);

            contentIV = itemView.findViewById(R.id.content_image);
            collectionTitle = itemView.findViewById(R.id.collection_title);
            imageIndicator = itemView.findViewById(R.id.loading_indicator);
        }
    }
}
