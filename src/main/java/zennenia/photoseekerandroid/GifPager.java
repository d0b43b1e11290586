/*
 * Pages through GIFs from a Tenor search response passed in the Intent, opening at the given
 * position, with a banner ad below. onCreate registers the activity with ActivityHelper and loads
 * the ad. onDestroy unregisters it and destroys the ad view. routeToGifPager starts another
 * GifPager using the same extra keys that onCreate reads.
 */
package zennenia.photoseekerandroid;

import adapter.GifPagerAdapter;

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
import helper.BundleHelper;

import java.io.Serializable;

import pojo.Tenor;

public class GifPager extends AppCompatActivity {

    ViewPager giphyViewPager;
    GifPagerAdapter  gifPagerAdapter;
    Tenor.TenorSearchResponse gifSearchResponse;
    int gifPosition;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.addActivityToStack(this);
        GlobalVariable.showInterstitialAd();
        setContentView(R.layout.activity_giphy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Bundle extra = getIntent().getExtras();

        // Without extras, gifSearchResponse stays null and gifPosition stays 0, and both go to the
        // adapter as they are.
        if (extra != null) {
            Serializable obj = extra.getSerializable("gifSearchResponse");

            if (obj != null) {
                gifSearchResponse = (Tenor.TenorSearchResponse)obj;
            }

            // Bundle.getInt returns 0 when the key is absent, so the pager then opens on the first
            // item.
            gifPosition = extra.getInt("gifPosition");
        }

        giphyViewPager = findViewById(R.id.container);
        gifPagerAdapter = new GifPagerAdapter(gifSearchResponse, this, gifPosition);
        giphyViewPager.setAdapter(gifPagerAdapter);
        giphyViewPager.setCurrentItem(gifPosition);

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

    public void routeToGifPager(Tenor.TenorSearchResponse _searchResponse, int position, View sharedElement) {
        Intent intent = new Intent(getApplicationContext(), GifPager.class);
        Tenor.TenorSearchResponse searchResponse = BundleHelper.trimTenorSearchResponse(_searchResponse, position);

        intent.putExtra("gifSearchResponse", searchResponse);
        // The position comes from the response returned by BundleHelper rather than from the
        // argument, so the index matches the response that is passed on.
        intent.putExtra("gifPosition", searchResponse.position);
        startActivity(intent);
    }
}
