/*
 * Turns each result of a Tenor search response into one ViewPager page. Each page inflates a
 * layout holding a SuperRecyclerView, driven by its own GifViewerRVAdapter built for that single
 * result, plus a back button and a search button. The page object handed back to the pager is the
 * inflated root view itself, which is why isViewFromObject compares by equality and destroyItem
 * casts the object back to a View to remove it.
 */
package adapter;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.GifPager;
import zennenia.photoseekerandroid.GifSearchActivity;

import pojo.Tenor;

public class GifPagerAdapter extends PagerAdapter {
    Tenor.TenorSearchResponse tenorSearchResponse;
    GifPager giphyPagerActivity;
    DisplayMetrics displayMetrics;
    LayoutInflater layoutInflater;
    int initPosition;

    public GifPagerAdapter(Tenor.TenorSearchResponse tenorSearchResponse, GifPager giphyPagerActivity, int initPosition) {
        this.tenorSearchResponse = tenorSearchResponse;
        this.giphyPagerActivity = giphyPagerActivity;
        this.displayMetrics = giphyPagerActivity.getResources().getDisplayMetrics();
        this.layoutInflater = LayoutInflater.from(giphyPagerActivity.getApplicationContext());
        this.initPosition = initPosition;
    }

    @Override
    public int getCount() {
        // A null response or null results list gives zero pages, so instantiateItem, which reads
        // results without a check, is never reached for them.
        return tenorSearchResponse != null && tenorSearchResponse.results != null ? tenorSearchResponse.results.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container explicitly just before
        // it is returned.
        View view = layoutInflater.inflate(R.layout.content_giphy, container, false);
        Tenor.TenorSearchModel tenorSearchModel = tenorSearchResponse.results.get(position);
        SuperRecyclerView giphyRV = view.findViewById(R.id.giphyRV);
        // Each page gets a fresh adapter over one result, and that adapter starts its own
        // related-GIF request in its constructor, so every page the pager instantiates triggers a
        // network fetch.
        GifViewerRVAdapter giphyViewerRVAdapter = new GifViewerRVAdapter(tenorSearchModel, giphyPagerActivity, giphyRV);
        giphyRV.setAdapter(giphyViewerRVAdapter);
        LinearLayoutManager llm = new LinearLayoutManager(giphyPagerActivity.getApplicationContext());
        giphyRV.setLayoutManager(llm);

        view.findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giphyPagerActivity.onBackPressed();
            }
        });

        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(giphyPagerActivity, GifSearchActivity.class);

                // The extra is skipped when there is no response, so the search screen has to cope
                // with it being absent.
                if (tenorSearchResponse != null)
                    intent.putExtra("gifSearchResponse", tenorSearchResponse);

                giphyPagerActivity.startActivity(intent);
            }
        });

        // The returned view is the key the pager later hands to isViewFromObject and destroyItem.
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
