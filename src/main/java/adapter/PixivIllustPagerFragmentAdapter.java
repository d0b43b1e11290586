/*
 * Pages through the illusts of one PixivAAResponse, one PixivDetailFragment per work. Each
 * fragment gets its work, whether it is the page the pager opens on, and a placeholder type. A
 * fragment fills its views lazily through bindDataToView. The start page binds in onCreateView the
 * first time, and other pages bind when setUserVisibleHint reports them visible after their view
 * exists. Binding wires a bookmark toggle, a PixivIllustViewerRVAdapter, the author's avatar, and
 * profile and back taps routed to the hosting PixivIllustPager.
 */
package adapter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.like.LikeButton;
import com.like.OnLikeListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import global.GlobalConstant;

import java.lang.ref.WeakReference;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.PixivIllustPager;

import pojo.PixivAppApi;

public class PixivIllustPagerFragmentAdapter extends FragmentPagerAdapter {

    PixivAppApi.PixivAAResponse pixivAAResponse;
    int                placeHolderType;
    int firstIndex;

    public PixivIllustPagerFragmentAdapter(FragmentManager fragmentManager, PixivAppApi.PixivAAResponse pixivAAResponse, int placeHolderType, int firstIndex) {
        super(fragmentManager);
        this.pixivAAResponse = pixivAAResponse;
        this.placeHolderType = placeHolderType;
        this.firstIndex = firstIndex;
    }

    /**
     * Only the page equal to firstIndex is flagged as the start page. For example, with firstIndex
     * 3 only page 3 gets true, and only that page passes the placeholder type on to its recycler
     * adapter.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return PixivDetailFragment.newInstance(position, (firstIndex == position), placeHolderType, pixivAAResponse.illusts.get(position));
    }

    @Override
    public int getCount() {
        return (pixivAAResponse !=null && pixivAAResponse.illusts != null) ? pixivAAResponse.illusts.size() : 0;
    }

    /**
     * The work to show is carried both in a field and in the arguments bundle.
     */
    public static class PixivDetailFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_IS_FIRST_INDEX = "is_first_index";
        private static final String ARG_PLACEHOLDER_TYPE = "placeholder_type";
        private static final String ARG_WORK = "work";

        PixivAppApi.PixivAAWork pixivAAWork;
        /**
         * hasInitialized is cleared on every onCreateView, so a recreated view binds again the
         * next time it is shown. isFirstTime lives as long as the instance, so the start page
         * binds inside onCreateView only once.
         */
        boolean hasInitialized = false;

        boolean isFirstTime = true;



        public PixivDetailFragment() {
        }

        /**
         * The work is both serialized into the arguments and assigned to the field. A fragment
         * made here has the field set, while one rebuilt through the empty constructor relies on
         * the arguments.
         */
        public static PixivDetailFragment newInstance(int sectionNumber, boolean startPage, int placeHolderType, PixivAppApi.PixivAAWork work) {
            PixivDetailFragment fragment = new PixivDetailFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putInt(ARG_PLACEHOLDER_TYPE, placeHolderType);
            args.putBoolean(ARG_IS_FIRST_INDEX, startPage);
            args.putSerializable(ARG_WORK, work);
            fragment.setArguments(args);

            fragment.pixivAAWork = work;
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.content_pixiv_illust_viewer, container, false);

            // The work is held in a field and in the arguments. An instance the framework restores
            // through the empty constructor takes it from the arguments.
            if (pixivAAWork == null) {
                pixivAAWork = (PixivAppApi.PixivAAWork) getArguments().getSerializable(ARG_WORK);
            }
            // With no work available the inflated layout is returned unfilled, and hasInitialized
            // keeps its previous value.
            if (pixivAAWork == null) {
                return  view;
            }

            TextView headerUsername = view.findViewById(R.id.headerUsername);
            headerUsername.setText(pixivAAWork.user.name);

            hasInitialized = false;

            // The start page binds right away because a visibility hint that arrives before the
            // view exists is ignored by setUserVisibleHint (it checks for a null view).
            if (getArguments().getBoolean(ARG_IS_FIRST_INDEX) && isFirstTime) {
                hasInitialized = true;
                isFirstTime = false;
                bindDataToView(view, (PixivIllustPager)getActivity());
            }

            return view;
        }

        /**
         * Binds only when the view and activity both exist and the page becomes visible. The flag
         * is set before binding, so each later visible hint for the same view returns without
         * rebinding.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            View view = getView();
            PixivIllustPager mActivity = (PixivIllustPager) getActivity();

            if (view != null && mActivity != null) {

                if (isVisibleToUser) {
                    if (!hasInitialized) hasInitialized = true;
                    else return;

                    bindDataToView(view, mActivity);

                }
            }
        }

        /**
         * Requires pixivAAWork to be non-null and the hosting activity to be a PixivIllustPager.
         * Both are assumed by the callers, which cast the activity before calling.
         */
        void bindDataToView(View view, final PixivIllustPager mActivity) {

            // The two click listeners reach the activity through this weak reference and do
            // nothing once it has been cleared.
            final WeakReference<PixivIllustPager> pixivIllustPagerWeakReference = new WeakReference<>(mActivity);

            SuperRecyclerView recyclerView = view.findViewById(R.id.pixivIllustViewerRV);

            final LikeButton button = view.findViewById(R.id.favorite_button);

            // The toggle starts from the work's bookmark state before the listener is attached.
            button.setLiked(pixivAAWork.is_bookmarked);

            button.setOnLikeListener(new OnLikeListener() {
                @Override
                public void liked(LikeButton likeButton) {

                    // Each toggle starts a separate bookmark or unbookmark task for this work's
                    // id.
                    new RestApiManager.bookmarkIllustTask(pixivAAWork.id, pixivAAWork).execute();
                }

                @Override
                public void unLiked(LikeButton likeButton) {
                    new RestApiManager.unbookmarkIllustTask(pixivAAWork.id, pixivAAWork).execute();
                }
            });

            // Non-start pages always use NONE_IMAGE, so only the page the user opened on shows the
            // passed placeholder.
            PixivIllustViewerRVAdapter rvAdapter =  new PixivIllustViewerRVAdapter(pixivAAWork, null, mActivity, recyclerView, view.findViewById(R.id.headerView), view.findViewById(R.id.favoriteView),
                    (getArguments().getBoolean(ARG_IS_FIRST_INDEX)) ? getArguments().getInt(ARG_PLACEHOLDER_TYPE) : PixivAppApi.PlaceHolderType.NONE_IMAGE);

            recyclerView.setAdapter(rvAdapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(GlobalConstant.PIXIV_RELATED_GRID_COLUMN, StaggeredGridLayoutManager.VERTICAL));

            // The avatar is 40 density-independent pixels converted to pixels. For example, a
            // density of 2.0 gives an 80 by 80 pixel image.
            int diameter = (int) (40 * mActivity.getResources().getDisplayMetrics().density);
            RestApiManager.getPixivPicasso(mActivity.getApplicationContext()).load(pixivAAWork.user.profile_image_urls.medium).resize(diameter, diameter).into(((ImageView)view.findViewById(R.id.headerProfileImage)));

            view.findViewById(R.id.profileView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PixivIllustPager mActivity = pixivIllustPagerWeakReference.get();

                    if (mActivity != null) {
                        mActivity.redirectToProfilePage(pixivAAWork, null);
                    }
                }
            });



            view.findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PixivIllustPager mActivity = pixivIllustPagerWeakReference.get();

                    if (mActivity != null) {
                        mActivity.onBackPressed();
                    }
                }
            });
        }
    }
}
