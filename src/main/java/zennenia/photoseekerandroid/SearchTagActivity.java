/*
 * Shows a searchable list of tags related to the typed text, fetched from the REST API off the
 * main thread. The text watcher and the AsyncTask share fetchingData, currentQuery and lastQuery
 * so that at most one fetch is in flight. When a fetch ends it starts another for the newest text
 * if that differs from what was just fetched. Results replace the contents of a single list that
 * one adapter keeps showing. The activity registers itself with ActivityHelper on create and
 * removes itself on destroy.
 */
package zennenia.photoseekerandroid;

import adapter.ListViewTagAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import api.RestApiManager;

import global.GlobalConstant;
import global.GlobalVariable;

import helper.ActivityHelper;

import java.util.List;

import pojo.Tag;

public class SearchTagActivity extends AppCompatActivity {

    EditText searchET;
    ListView tagListview;
    /**
     * Starts true because onCreate launches the first fetch immediately, so edits typed before it
     * returns are only recorded in lastQuery.
     */
    boolean fetchingData = true;

    /**
     * currentQuery is what the running task sends; lastQuery is the newest text typed, which may
     * be ahead of it.
     */
    String currentQuery = GlobalConstant.DEFAULT_TAG_QUERY;
    String lastQuery = GlobalConstant.DEFAULT_TAG_QUERY;

    List<Tag> listTags;

    ListViewTagAdapter tagListviewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_tag);

        ActivityHelper.addActivityToStack(this);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchET = findViewById(R.id.search_edittext);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only one request runs at a time; later edits are picked up when it finishes
                if (!fetchingData) {
                    fetchingData = true;
                    currentQuery = s.toString();
                    lastQuery = s.toString();
                    new getTagTask().execute();
                } else {
                    lastQuery = s.toString();
                }
            }
        });

        tagListview = findViewById(R.id.tag_listview);

        new getTagTask().execute();

    }

    @Override
    protected void onDestroy() {

        ActivityHelper.removeActivityFromStack(this);

        super.onDestroy();
    }

    /**
     * Every menu item, including the Up arrow enabled above, is treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * Reads currentQuery from the activity when doInBackground runs, so the field must be set
     * before execute.
     */
    class getTagTask extends AsyncTask<Void, Void, List<Tag>> {

        @Override
        protected List<Tag> doInBackground(Void... params) {
            return RestApiManager.sharedInstance.getRelatedTag(GlobalVariable.CURRENT_NETWORK, currentQuery, null);
        }

        @Override
        protected void onPostExecute(List<Tag> allTags) {
            super.onPostExecute(allTags);
            if (allTags != null) {
                // The first result becomes the list itself; later results are copied into it in
                // place, because the adapter was built around this same list object.
                if (listTags == null) {
                    listTags = allTags;
                } else {
                    listTags.removeAll(listTags);
                    listTags.addAll(allTags);
                }

                if (tagListviewAdapter == null) {
                    tagListviewAdapter = new ListViewTagAdapter(SearchTagActivity.this, listTags);
                }

                tagListview.setAdapter(tagListviewAdapter);
            }

            // Example: a fetch for "ca" finishes while the user has typed "cat"; lastQuery
            // differs, so currentQuery becomes "cat" and another task runs. Only when the two
            // match does fetchingData go back to false. A null result still reaches this check.
            if (!TextUtils.equals(lastQuery, currentQuery)) {
                currentQuery = lastQuery;
                new getTagTask().execute();
            } else {
                fetchingData = false;
            }
        }
    }

}
