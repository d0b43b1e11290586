/*
 * Builds a swipeable detail pager over a list of posts, one fragment per post, that shows the post
 * image, its score, uploader, source and tags, and a strip of related posts. The adapter hands
 * each position's post to FeedDetailFragment.newInstance. The fragment binds its view at most once
 * per created view: the page at firstIndex binds eagerly in onCreateView the first time, and every
 * other page binds when setUserVisibleHint reports it visible. Binding starts Picasso loads, fills
 * labels and runs a getRelatedPost task, which fetches posts sharing one random tag and schedules
 * a new task when the response is null. The activity is held through weak references, so callbacks
 * return early once it is gone.
 */
package adapter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wang.avi.AVLoadingIndicatorView;

import global.GlobalVariable;
import helper.ActivityHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FeedPagerViewer;
import zennenia.photoseekerandroid.ZoomFeedPhotoActivity;

import org.lucasr.twowayview.TwoWayView;

import pojo.Post;

public class FeedPagerFragmentAdapter extends FragmentPagerAdapter {

    DisplayMetrics displayMetrics;

    WeakReference<FeedPagerViewer> feedPagerViewerWeakReference;

    List<Post.MoebooruPost> listPosts;
    /**
     * Position of the page the pager opens on; only that page binds eagerly in onCreateView.
     */
    int firstIndex;
    String currentNetwork;

    public FeedPagerFragmentAdapter(FragmentManager fm, List<Post.MoebooruPost> listPosts, String currentNetwork, FeedPagerViewer feedPagerViewer, int firstIndex) {
        super(fm);

        this.currentNetwork = currentNetwork;
        this.listPosts = listPosts;
        this.firstIndex = firstIndex;
        feedPagerViewerWeakReference = new WeakReference<FeedPagerViewer>(feedPagerViewer);
    }


    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment yet for the position, so
        // the first-index flag is true for exactly one position, firstIndex.
        return FeedDetailFragment.newInstance(position, firstIndex == position, listPosts.get(position));
    }

    @Override
    public int getCount() {
        // A null list yields an empty pager instead of a crash.
        return listPosts != null ? listPosts.size() : 0;
    }


    public static class FeedDetailFragment extends Fragment {

        /**
         * True once the current view has been filled; onCreateView resets it because each new view
         * starts empty, and it stops setUserVisibleHint from binding the same view twice.
         */
        boolean hasInitialized = false;
        /**
         * Lets the eager bind in onCreateView happen once per fragment instance; later views of
         * the first page are bound through setUserVisibleHint like any other page.
         */
        boolean isFirstTime = true;


        /**
         * Set directly by newInstance; a fragment the system recreates through the empty
         * constructor has it null until onCreateView reads it back from the arguments.
         */
        Post.MoebooruPost post;

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_IS_FIRST_INDEX = "is_first_index";
        private static final String ARG_POST = "post";

        public FeedDetailFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static FeedDetailFragment newInstance(int sectionNumber, boolean isFirstIndex, Post.MoebooruPost post) {
            FeedDetailFragment fragment = new FeedDetailFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean(ARG_IS_FIRST_INDEX, isFirstIndex);
            // The post goes into the arguments too, so a fragment the system recreates (after a
            // rotation or a process restore) gets it back.
            args.putSerializable(ARG_POST, post);
            fragment.setArguments(args);
            // Keeping the reference as well saves deserializing the arguments on the first
            // onCreateView.
            fragment.post = post;
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.content_photo_viewer, container, false);

            // Null here means the fragment was recreated by the system, so the post comes from the
            // serialized arguments.
            if (post == null) {
                post = (Post.MoebooruPost) getArguments().getSerializable(ARG_POST);
            }
            final Post.MoebooruPost currentPost = post;

            float width = currentPost.width;
            float height = currentPost.height;

            // Example: a 1200 x 800 post gives 1.5, so on a 1080 px wide screen the image is sized
            // 1080 x 720 before any bitmap arrives.
            float aspectRatio = width / height;


            // Sizing the image here lets the layout take its final height at once instead of
            // jumping when the picture loads.
            view.findViewById(R.id.content_image).getLayoutParams().width = getActivity().getResources().getDisplayMetrics().widthPixels;
            view.findViewById(R.id.content_image).getLayoutParams().height = (int) (getActivity().getResources().getDisplayMetrics().widthPixels / aspectRatio);

            hasInitialized = false;

            // The opening page may be told it is visible before it has a view, when
            // setUserVisibleHint can do nothing, so it has to bind here.
            if (getArguments().getBoolean(ARG_IS_FIRST_INDEX) && isFirstTime) {
                hasInitialized = true;
                isFirstTime = false;
                bindDataToView(view, currentPost, (FeedPagerViewer) getActivity());
            }

            return view;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // Gets its true argument when a page becomes current; neighbouring pages the pager
            // builds ahead of time keep an empty view until then, so their images and related
            // lookups start only when shown.
            super.setUserVisibleHint(isVisibleToUser);
            View view = getView();
            FeedPagerViewer activity = ((FeedPagerViewer) getActivity());
            if (view != null && activity != null) {

                if (isVisibleToUser) {
                    if (!hasInitialized) {
                        hasInitialized = true;
                        bindDataToView(view, post, activity);
                    }
                }
            }
        }

        /**
         * Fills one detail view: loads the preview and then the sample image, sets the score,
         * uploader, source and tag labels, makes the image open the zoom screen on tap, and starts
         * the related-posts lookup.
         */
        void bindDataToView(View mainView, final Post.MoebooruPost currentPost, final FeedPagerViewer feedPagerViewer) {
            ImageView contentImage = mainView.findViewById(R.id.content_image);

            // Callbacks and the click listener reach the activity only through this reference, so
            // a pending load does not keep a closed activity alive.
            final WeakReference<FeedPagerViewer> feedPagerViewerWeakReference = new WeakReference<FeedPagerViewer>(feedPagerViewer);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mainView.findViewById(R.id.photoViewerScrollView).setNestedScrollingEnabled(true);
            }


            if (currentPost.post_key == null) {
                // The key is the current network name with the post id appended.
                currentPost.post_key = GlobalVariable.CURRENT_NETWORK + currentPost.id;
            }


            View loadingIndicator = mainView.findViewById(R.id.loading_indicator);


            // Stays visible until the sample load ends, whether it succeeds or fails.
            loadingIndicator.setVisibility(View.VISIBLE);

            if (feedPagerViewer != null) {

                // Show the preview first, then swap in the sample image using the preview as placeholder
                Picasso.get().load(currentPost.preview_url).into(contentImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The preview outcome only decides the placeholder: the sample load runs
                        // either way.
                        final FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();
                        if (feedPagerViewer == null) {
                            return;
                        }

                        RequestCreator requestCreator = RestApiManager.getFeedPicasso(feedPagerViewer.getApplicationContext()).load(currentPost.sample_url);

                        // Using the drawable now in the view as placeholder keeps the preview on
                        // screen while the larger sample loads.
                        requestCreator.placeholder(contentImage.getDrawable()).into(contentImage, new Callback() {
                            @Override
                            public void onSuccess() {


                                loadingIndicator.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {

                                loadingIndicator.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        final FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();
                        if (feedPagerViewer == null) {
                            return;
                        }

                        RequestCreator requestCreator = RestApiManager.getFeedPicasso(feedPagerViewer.getApplicationContext()).load(currentPost.sample_url);

                        // After a failed preview the placeholder is whatever the view already
                        // holds.
                        requestCreator.placeholder(contentImage.getDrawable()).into(contentImage, new Callback() {
                            @Override
                            public void onSuccess() {


                                loadingIndicator.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {

                                loadingIndicator.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            }


            TextView scoreLabel = mainView.findViewById(R.id.header_score_label);
            scoreLabel.setText(currentPost.score + "");

            TextView uploaderLabel = mainView.findViewById(R.id.uploader_label);
            uploaderLabel.setText("Uploaded by: " + currentPost.author);

            TextView sourceLabel = mainView.findViewById(R.id.source_label);
            // A null or empty source is shown as "...".
            String sourceString = currentPost.source != null && !currentPost.source.isEmpty() ? currentPost.source : "...";
            sourceLabel.setText("Source: " + sourceString);


            // Each space separates a tag; the tag count label and the random pick below both use
            // this array.
            String[] tagArray = currentPost.tags.split(" ");

            TextView tagLabel = mainView.findViewById(R.id.tag_label);
            tagLabel.setText("Tags (" + tagArray.length + "): ");
            TwoWayView tagCollectionView = mainView.findViewById(R.id.tag_collection_view);
            TwoWayViewTagAdapter twoWayViewTagAdapter = new TwoWayViewTagAdapter(feedPagerViewer, tagArray);
            tagCollectionView.setAdapter(twoWayViewTagAdapter);

            // The zoom screen gets the whole post in the "post" extra.
            contentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FeedPagerViewer activity = feedPagerViewerWeakReference.get();
                    if (activity == null) {
                        return;
                    }

                    Intent intent = new Intent(activity.getApplicationContext(), ZoomFeedPhotoActivity.class);
                    intent.putExtra("post", currentPost);

                    activity.startActivity(intent);
                }
            });

            TwoWayView relatedCollectionView = mainView.findViewById(R.id.related_collection_view);
            AVLoadingIndicatorView relatedLoadingIndicator = mainView.findViewById(R.id.related_loading_indicator);


            // Related posts are looked up by one randomly chosen tag
            Random random = new Random();

            // nextInt(n) returns 0 to n-1; with 5 tags any index from 0 to 4 can be chosen.
            int tagIndex = random.nextInt(tagArray.length);

            // The network call runs in the task's background step, off the UI thread.
            new getRelatedPost(currentPost, relatedCollectionView, relatedLoadingIndicator, tagArray[tagIndex], feedPagerViewer).execute();
        }


        /**
         * Fetches the first page of up to 20 posts that carry one tag and shows them in the
         * related strip; the views are held directly and the activity weakly.
         */
        static class getRelatedPost extends AsyncTask<Void, Void, Post.FeedResponse> {
            Post.MoebooruPost post;
            TwoWayView relatedCollectionView;
            AVLoadingIndicatorView relatedLoadingIndicator;
            String tag;

            WeakReference<FeedPagerViewer> feedPagerViewerWeakReference;


            public getRelatedPost(Post.MoebooruPost post, TwoWayView relatedCollectionView, AVLoadingIndicatorView relatedLoadingIndicator, String tag, FeedPagerViewer feedPagerViewer) {
                this.tag = tag;
                this.post = post;
                this.relatedCollectionView = relatedCollectionView;
                this.relatedLoadingIndicator = relatedLoadingIndicator;
                feedPagerViewerWeakReference = new WeakReference<FeedPagerViewer>(feedPagerViewer);
            }


            @Override
            protected Post.FeedResponse doInBackground(Void... params) {
                // A gone activity returns null, and onPostExecute then finds the reference empty
                // and stops without retrying.
                FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();
                if (feedPagerViewer == null) return null;
                // From the pager's own board, which a related post opens with.
                return RestApiManager.sharedInstance.getPost(feedPagerViewer.getIntent().getStringExtra("network"), 1, 20, new ArrayList<String>() {{
                    add(tag);
                }});
            }

            @Override
            protected void onPostExecute(Post.FeedResponse feedResponse) {
                super.onPostExecute(feedResponse);

                // Runs on the UI thread, so the related strip and indicator can be touched here.
                FeedPagerViewer feedPagerViewer = feedPagerViewerWeakReference.get();

                if (feedPagerViewer == null) {
                    return;
                }


                // A null response starts a new task with the same tag after a pause. This repeats
                // until a response arrives or the activity is finishing or gone.
                if (feedResponse == null) {
                    // Retry the request when it failed
                    ActivityHelper.retryWhileOpen(feedPagerViewer, new Runnable() {
                        @Override
                        public void run() {
                            // The new task reuses the same tag, views and post.
                            new getRelatedPost(post, relatedCollectionView, relatedLoadingIndicator, tag, feedPagerViewer).execute();
                        }
                    });
                    return;
                }


                if (feedResponse.listPosts != null) {
                    feedResponse.filterPost();

                    // Leave the current post out of its own related list
                    for (int i = 0; i < feedResponse.listPosts.size(); i++) {
                        // Posts are compared by id; the loop stops at the first match, so the
                        // index never moves past a removed element.
                        if (feedResponse.listPosts.get(i).id == post.id) {
                            feedResponse.listPosts.remove(i);
                            break;
                        }
                    }

                    TwoWayViewRelatedAdapter twoWayViewRelatedAdapter = new TwoWayViewRelatedAdapter(feedPagerViewer, feedResponse.listPosts);
                    relatedCollectionView.setAdapter(twoWayViewRelatedAdapter);
                    relatedLoadingIndicator.hide();
                }
            }
        }
    }
}
