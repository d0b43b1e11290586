/*
 * Shows the posts passed in the "posts" extra as a swipeable pager, opened at "postPosition", with
 * requests made on the "network" extra. From here the user can open another pager on a related
 * post list or a tag feed, and the "network" value is forwarded to both. onCreate registers the
 * activity on the helper's stack, shows an interstitial and loads a banner; onDestroy undoes the
 * stack entry and destroys the banner.
 */
package zennenia.photoseekerandroid;

import adapter.FeedPagerFragmentAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import global.GlobalVariable;

import helper.ActivityHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pojo.Post;

public class FeedPagerViewer extends AppCompatActivity {
    List<Post.MoebooruPost> listPosts;
    int postPosition;
    FeedPagerFragmentAdapter feedPagerAdapter;
    ViewPager feedViewPager;
    String currentNetwork;
    private AdView mAdView;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_pager_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActivityHelper.addActivityToStack(this);

        GlobalVariable.showInterstitialAd();

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //setting click event
        findViewById(R.id.searchImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(FeedPagerViewer.this,SearchTagActivity.class);
                startActivity(searchIntent);
            }
        });

        //setting back button
        View backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            Serializable tempObject = bundle.getSerializable("posts");
            if(tempObject != null){
                // Unchecked cast; the senders shown put an ArrayList of posts under this key.
                listPosts = (List<Post.MoebooruPost>) tempObject;
            }
            // getInt gives 0 when the key is absent, so the pager then opens at the first page.
            postPosition = bundle.getInt("postPosition");
            currentNetwork = bundle.getString("network");
        }

        feedViewPager = findViewById(R.id.container);
        feedPagerAdapter = new FeedPagerFragmentAdapter(getSupportFragmentManager(), listPosts, currentNetwork, this, postPosition);
        feedViewPager.setAdapter(feedPagerAdapter);
        // Set after setAdapter so the index maps to an existing page.
        feedViewPager.setCurrentItem(postPosition);
        // Keeps two pages on each side of the current one alive while swiping.
        feedViewPager.setOffscreenPageLimit(2);
    }

    @Override
    protected void onDestroy() {
        ActivityHelper.removeActivityFromStack(this);
        mAdView.destroy();

        super.onDestroy();
    }

    public void redirectRelatedPost(List<Post.MoebooruPost> listMoebooPost, int position, View view){
        Intent intent = new Intent (getApplicationContext(), FeedPagerViewer.class);
        // Copied into an ArrayList so the list goes in as a Serializable extra, read back above
        // under the same keys.
        intent.putExtra("posts", new ArrayList<>(listMoebooPost));
        intent.putExtra("postPosition", position);
        intent.putExtra("network", currentNetwork);
        startActivity(intent);
    }

    public void redirectFeedTag(String tag){
        Intent intent = new Intent(getApplicationContext(), FeedTagActivity.class);
        // FeedTagActivity adds this value as its only filter tag and fetches with the forwarded
        // network.
        intent.putExtra("filter_tag", tag);
        intent.putExtra("network", currentNetwork);
        startActivity(intent);
    }
}
