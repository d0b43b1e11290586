/*
 * Shows a list of tag names, one row per Tag. Tapping a row opens FeedTagActivity, filtered by
 * that tag's name and the current network from GlobalVariable. The list itself reports every row
 * as disabled and ignores data-set observers, so taps reach the rows only through the click
 * listener that getView attaches to each row view.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import global.GlobalVariable;

import java.util.List;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedTagActivity;

import pojo.Tag;

public class ListViewTagAdapter implements ListAdapter {

    LayoutInflater inflater;
    List<Tag>      _listTags;
    Context        context;

    /**
     * The inflater is looked up once from the context's system service and reused for every row.
     */
    public ListViewTagAdapter(Context context, List<Tag> _tags) {
        _listTags = _tags;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Returns false for every position, so the list does not treat rows as selectable; the click
     * listener set in getView is what makes a row respond.
     */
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

    /**
     * A null list and an empty list both give 0.
     */
    @Override
    public int getCount() {
        if (_listTags != null && _listTags.size() > 0) {
            return _listTags.size();
        }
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
    public View getView(int position, View view, ViewGroup parent) {

        View vi = view;

        // Only a freshly inflated row gets a click listener. A recycled row keeps the listener it
        // was built with, so the listener reads the row's position from the view tag instead of
        // capturing it.
        if (view == null) {
            vi = inflater.inflate(R.layout.tag_lv_row, parent, false);

            TextView txtTitle = vi.findViewById(R.id.tag_name);

            txtTitle.setText(_listTags.get(position).name);

            vi.setTag(position);

            vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The index comes from the tag refreshed on every bind. For example, a row
                    // first built for position 0 and later reused at position 7 opens the tag at
                    // index 7.
                    int index = (int) v.getTag();

                    String selectedTagName = _listTags.get(index).name;

                    Intent intent = new Intent(context.getApplicationContext(), FeedTagActivity.class);

                    intent.putExtra("filter_tag", selectedTagName);
                    intent.putExtra("network", GlobalVariable.CURRENT_NETWORK);

                    // The intent is started through the adapter's plain Context, which need not be
                    // an Activity, so the new-task flag lets startActivity succeed in that case.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }
            });

        } else {
            // Keeps the tag in step with the row's new position so the existing click listener
            // opens the right tag.
            vi.setTag(position);
            // Change text
            TextView txtTitle = vi.findViewById(R.id.tag_name);

            txtTitle.setText(_listTags.get(position).name);
        }

        return vi;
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
