/*
 * Lists Pixiv ranking collections as full-width 16:9 banner rows, each with a title. Tapping a
 * banner asks the feed activity to open that collection's detail. The activity is held through a
 * weak reference, so the click handler and bind first check that it is still alive. Every row uses
 * the same view type.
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

import pojo.Pixiv;

public class RankingCollectionRVAdapter extends RecyclerView.Adapter<RankingCollectionRVAdapter.ViewHolder> {
    ArrayList<Pixiv.RankingCollection> listRankingCollection;
    WeakReference<FeedActivity> feedActivityWeakReference;
    LayoutInflater inflater;
    DisplayMetrics displayMetrics;
    int imageHeight;

    /**
     * Display metrics and the inflater are read once, and only if the referenced activity is still
     * alive at construction; onCreateViewHolder relies on both.
     */
    public RankingCollectionRVAdapter(ArrayList<Pixiv.RankingCollection> listRankingCollection, WeakReference<FeedActivity> feedActivityWeakReference) {
        this.listRankingCollection = listRankingCollection;
        this.feedActivityWeakReference = feedActivityWeakReference;
        if (feedActivityWeakReference.get() != null) {
            displayMetrics = feedActivityWeakReference.get().getResources().getDisplayMetrics();
            inflater = feedActivityWeakReference.get().getLayoutInflater();

        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public int currentPosition;
        public ImageView contentIV;
        public TextView collectionTitle;
        public AVLoadingIndicatorView imageIndicator;

        public ViewHolder(View v) {
            super(v);
            contentIV = v.findViewById(R.id.content_image);
            collectionTitle = v.findViewById(R.id.collection_title);
            imageIndicator = v.findViewById(R.id.loading_indicator);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = inflater.inflate(R.layout.ranking_collection_rv_item, parent, false);
        //height
        imageHeight = (int) (displayMetrics.widthPixels / 1920.0 * 1080.0);
        v.findViewById(R.id.content_image).getLayoutParams().height = imageHeight;
        v.findViewById(R.id.content_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedActivity feedActivity = feedActivityWeakReference.get();
                if (feedActivity == null)
                    return;
                // The tag holds the bound position, so it indexes listRankingCollection directly.
                feedActivity.routeToRankingCollectionDetail(listRankingCollection.get((Integer)v.getTag()));
            }
        });
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Pixiv.RankingCollection rankingCollection = listRankingCollection.get(position);
        FeedActivity feedActivity = feedActivityWeakReference.get();

        if (feedActivity == null)
            return;

        // This tag is read by both the click listener and the image callback below.
        holder.contentIV.setTag(position);
        holder.imageIndicator.setVisibility(View.VISIBLE);
        holder.collectionTitle.setText(rankingCollection.title);

        RestApiManager.getPixivPicasso(feedActivity.getApplicationContext())
                .load(rankingCollection.banner)
                .resize(displayMetrics.widthPixels, imageHeight)
                .centerCrop()
                .into(holder.contentIV, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Hides the spinner only if the holder still shows the position that
                        // started this load. For example, a load started for position 2 does not
                        // touch a holder since rebound to position 7.
                        if ((Integer)holder.contentIV.getTag() == position) {
                            holder.imageIndicator.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });


    }

    @Override
    public int getItemCount() {
        // A null list is reported as an empty list.
        return listRankingCollection == null ? 0 : listRankingCollection.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so a single view type is returned.
        return 0;
    }
}
