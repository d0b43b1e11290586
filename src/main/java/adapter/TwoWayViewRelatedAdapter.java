/*
 * Shows preview images of related posts in a horizontal list on the post viewer, one cell per
 * post. When no recycled view is supplied, getView inflates a cell and attaches its click
 * listener. Otherwise it only retags the given view and reloads its preview through the shared
 * Picasso instance. Clicks read the position from the cell tag and hand the post list, that index
 * and the image view to the viewer, which is held weakly.
 */
package adapter;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedPagerViewer;

import pojo.Post;

public class TwoWayViewRelatedAdapter implements ListAdapter {
    List<Post.MoebooruPost> listPosts;
    LayoutInflater inflater;
    WeakReference<FeedPagerViewer> feedPagerViewerWeakReference;

    /**
     * The inflater is taken here from the viewer; only the viewer reference itself is weak.
     */
    public TwoWayViewRelatedAdapter(FeedPagerViewer feedPagerViewer, List<Post.MoebooruPost> listPosts) {
        this.listPosts = listPosts;
        feedPagerViewerWeakReference = new WeakReference<>(feedPagerViewer);
        inflater = LayoutInflater.from(feedPagerViewer);
    }

    /**
     * Observers are ignored, so no change notifications are sent.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        // A null list gives zero; otherwise the result is its size.
        return (listPosts != null && listPosts.size() > 0 ? listPosts.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Read once per call. When the viewer is gone, the cell is still returned with its
        // indicator shown, but no image is loaded.
        FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();

        if (view == null) {
            final View rowView = inflater.inflate(R.layout.photo_viewer_related_item, viewGroup, false);
            // The tag holds the position, so the single listener attached below opens the right
            // post after the cell is reused.
            rowView.setTag(i);
            rowView.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

            if (feedPagerViewer != null) {
                // The indicator is hidden whether the preview loads or fails.
                Picasso
                        .get()
                        .load(listPosts.get(i).preview_url)
                        .placeholder(R.drawable.default_poster)
                        .into((ImageView) rowView.findViewById(R.id.image_item), new Callback() {
                            @Override
                            public void onSuccess() {
                                rowView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                rowView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                            }
                        });
            }

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();

                    if (feedPagerViewer != null) {
                        feedPagerViewer.redirectRelatedPost(listPosts, index, view.findViewById(R.id.image_item));
                    }
                }
            });

            return rowView;
        } else {
            // Reused cells keep the listener from creation; only the tag, indicator and image are
            // refreshed.
            view.setTag(i);
            view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);

            if (feedPagerViewer != null) {
                Picasso
                        .get()
                        .load(listPosts.get(i).preview_url)
                        .placeholder(R.drawable.default_poster)
                        .into((ImageView) view.findViewById(R.id.image_item), new Callback() {
                            @Override
                            public void onSuccess() {
                                view.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                view.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                            }
                        });
            }

            return view;
        }
    }

    @Override
    public int getItemViewType(int i) {
        // A single view type lets any recycled cell serve any position.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Returns false regardless of getCount.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Cells report as disabled, so taps reach only the click listener set on each cell.
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }
}
