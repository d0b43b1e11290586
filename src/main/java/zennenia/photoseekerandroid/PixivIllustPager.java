/*
 * Activity that shows a swipeable pager of Pixiv illusts supplied through its launching intent,
 * with public methods that open search, zoom, profile or another pager. onCreate reads the
 * serialized response, start index and placeholder type from the extras, hands them to the
 * fragment adapter, and then jumps to the start index. Each redirect method builds an intent with
 * its own extras and starts the target activity. The activity adds itself to ActivityHelper's
 * stack on create and removes itself on destroy, beside loading and destroying the banner ad.
 */
package zennenia.photoseekerandroid;

import adapter.PixivIllustPagerFragmentAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import global.GlobalVariable;

import helper.ActivityHelper;
import helper.BundleHelper;

import java.io.Serializable;

import pojo.PixivAppApi;

public class PixivIllustPager extends AppCompatActivity {

    private AdView mAdView;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the illusts.
     */
    PixivIllustPagerFragmentAdapter pixivIllustPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager pixivIllustViewPager;

    /**
     * Deserialized from the "pixivAAResponse" extra; stays null when that extra or the whole
     * bundle is missing, and is passed to the adapter as is.
     */
    PixivAppApi.PixivAAResponse pixivAAResponse;

    /**
     * Index of the illust shown first; 0 when the extra is absent, since getInt defaults to 0.
     */
    int illustPosition = 0;

    int placeHolderType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixiv_illust_pager);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActivityHelper.addActivityToStack(this);

        // Load ad
        mAdView = findViewById(R.id.adView);
        final AdRequest request = new AdRequest.Builder().build();
        mAdView.loadAd(request);

        // Show interstitial ad
        GlobalVariable.showInterstitialAd();

        Bundle bundle = getIntent().getExtras();

        if(bundle!=null)
        {
            Serializable response = bundle.getSerializable("pixivAAResponse");

            // Cast only when the extra exists, so a missing extra leaves the field null instead of
            // failing the cast.
            if( response!=null) pixivAAResponse = (PixivAppApi.PixivAAResponse) response;

            illustPosition = bundle.getInt("illustPosition");

            placeHolderType = bundle.getInt("placeHolderType");
        }

        pixivIllustViewPager = findViewById(R.id.container);
        // The adapter also gets the start index and the placeholder type, not just the response.
        pixivIllustPagerAdapter = new PixivIllustPagerFragmentAdapter(getSupportFragmentManager(), pixivAAResponse, placeHolderType, illustPosition);
        pixivIllustViewPager.setAdapter(pixivIllustPagerAdapter);
        // Selecting the page must follow setAdapter, because the pager has no pages to select
        // before an adapter is set.
        pixivIllustViewPager.setCurrentItem(illustPosition);

        // Keeps two pages on each side of the current one alive, so nearby fragments are not
        // rebuilt on short swipes.
        pixivIllustViewPager.setOffscreenPageLimit(2);

        // All three callbacks are empty, so page changes trigger nothing extra here.
        pixivIllustViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

     @Override
    protected void onDestroy()
    {
        // Mirrors the addActivityToStack call in onCreate; the ad view is released before the
        // superclass tears the activity down.
        ActivityHelper.removeActivityFromStack(this);
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Every item, including the up arrow, triggers back navigation first; the return value still
     * comes from the superclass handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item click goes back

        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Redirect to Pixiv Search Result activity
     * @param searchWord
     */
    public void redirectPixivSearchResult(String searchWord){
        Intent redirectToPixivSearchResult = new Intent(getApplicationContext(), PixivSearchResult.class);

        redirectToPixivSearchResult.putExtra("word", searchWord);

        startActivity(redirectToPixivSearchResult);
    }

    /**
     * Redirect to Zoom Pixiv Photo activity
     * @param pixivAAWork
     * @param position
     */
    public void redirectToZoomPhoto(PixivAppApi.PixivAAWork pixivAAWork, int position){
        Intent redirectToZoomPixivPhoto =
                new Intent(getApplicationContext(), ZoomPixivPhotoActivity.class);

        redirectToZoomPixivPhoto.putExtra("pixivAAWork", pixivAAWork);
        redirectToZoomPixivPhoto.putExtra("position", position);

        startActivity(redirectToZoomPixivPhoto);
    }

    /**
     * Redirect to user profile activity
     * @param pixivAAWork
     * @param pixivAAResponse
     */
    public void redirectToProfilePage(PixivAppApi.PixivAAWork pixivAAWork, PixivAppApi.PixivAAResponse pixivAAResponse){
        Intent redirectToPixivProfile =
                new Intent(getApplicationContext(), PixivProfileActivity.class);

        redirectToPixivProfile.putExtra("pixivAAUser",pixivAAWork.user);

        // The response goes under a key chosen by the work type, compared case-insensitively; with
        // a null response or any other type, only the user is sent.
        if(pixivAAResponse != null){
            if(pixivAAWork.type.equalsIgnoreCase(PixivAppApi.PixivAAWorkType.ILLUST))
                redirectToPixivProfile.putExtra("userIllusts", pixivAAResponse);
            else if(pixivAAWork.type.equalsIgnoreCase(PixivAppApi.PixivAAWorkType.MANGA))
                redirectToPixivProfile.putExtra("userManga", pixivAAResponse);
        }

        startActivity(redirectToPixivProfile);
    }

    /**
     * Redirect to Pixiv Illust Pager Activity
     * @param response
     * @param clickedIllustPosition
     */
    public void redirectPixivIllust(PixivAppApi.PixivAAResponse response, int clickedIllustPosition){
        Intent redirectToPixivIllust =
                new Intent(getApplicationContext(), PixivIllustPager.class);

        // The response is trimmed around the clicked item, and the new pager's start index comes
        // from the trimmed response's position field rather than from clickedIllustPosition.
        PixivAppApi.PixivAAResponse tmpResponse = BundleHelper.trimPixivResponse(response, clickedIllustPosition);

        redirectToPixivIllust.putExtra("pixivAAResponse", tmpResponse);
        redirectToPixivIllust.putExtra("illustPosition", tmpResponse.position);
        // Pagers opened from here always use the square placeholder type.
        redirectToPixivIllust.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);

        startActivity(redirectToPixivIllust);
    }
}
