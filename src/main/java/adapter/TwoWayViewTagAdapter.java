package adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedPagerViewer;
import zennenia.photoseekerandroid.PixivIllustPager;

import pojo.PixivAppApi;

/**
 * A custom adapter for a tag list
 *
 * Behaviour depends on the context you plug in its constructor
 * if it's <b>PixivIllustPager</b> then a tag click will lead user to pixiv art search page with given tag keyword
 * if it's <b>FeedPagerViewer</b> then a tag click redirects the feed with given hashtag keyword
 * */

public class TwoWayViewTagAdapter implements ListAdapter {

    Object[] tagLists;
    /**
     * Held weakly so the adapter does not keep the screen alive; it may already be cleared when a
     * tag is clicked.
     */
    WeakReference<Context> contextRef;
    LayoutInflater inflater;

    public TwoWayViewTagAdapter(Context context, Object[] tagLists){
        this.tagLists = tagLists;
        contextRef = new WeakReference<>(context);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
       // A null or empty array both yield zero rows.
       if (tagLists!=null && tagLists.length>0) return tagLists.length;
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //convertView stands for "current View" that being reused, the first time it is null when there are no Views that can be reused.
        //parent is the ViewGroup the inflated view will be attached to.

        if(convertView == null){
            // The parent is passed only for layout params; the list attaches the row itself.
            convertView = inflater.inflate(R.layout.photo_viewer_tag_item,parent, false);
            // The position is kept in the view tag so the single listener set below follows this
            // view through reuse.
            convertView.setTag(position);
            // Entries that are neither String nor PixivAATag leave the label text as it was.
            if (tagLists[position] instanceof String) {
                ((TextView)convertView.findViewById(R.id.tag_item_label)).setText("#"+tagLists[position]);
            }else if (tagLists[position] instanceof PixivAppApi.PixivAATag){
                ((TextView)convertView.findViewById(R.id.tag_item_label)).setText("#"+(((PixivAppApi.PixivAATag)tagLists[position]).name));
            }
            //add an onclick to the tag item, generating behaviour accordingly
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so this is the row last bound to the view, not the row
                    // it was inflated for.
                    int index = (int)v.getTag();
                    Context context = contextRef.get();
                    // If the screen is already gone, the click does nothing.
                    if (context == null) return;

                    // The cast follows the context: FeedPagerViewer needs String entries and
                    // PixivIllustPager needs PixivAATag entries, or the cast throws.
                    if (context instanceof FeedPagerViewer){
                        ((FeedPagerViewer)context).redirectFeedTag((String)tagLists[index]);

                    }else if (context instanceof PixivIllustPager){
                        ((PixivIllustPager)context).redirectPixivSearchResult(((PixivAppApi.PixivAATag)tagLists[index]).name);
                    }
                }
            });
        }else{
            // The listener from inflation is kept; only the tag and the label are rebound.
            convertView.setTag(position);
            if (tagLists[position] instanceof String) {
                ((TextView)convertView.findViewById(R.id.tag_item_label)).setText("#"+tagLists[position]);
            }else if (tagLists[position] instanceof PixivAppApi.PixivAATag){
                ((TextView)convertView.findViewById(R.id.tag_item_label)).setText("#"+(((PixivAppApi.PixivAATag)tagLists[position]).name));
            }

        }


        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
