/*
 * Lists followed artists from a user-preview response, one row each with avatar, name and up to
 * three work thumbnails. Click listeners are created once per row view in onCreateViewHolder and
 * read the row position from the clicked view's tag, which onBindViewHolder sets on every bind, so
 * a recycled row opens the data it currently shows. Tapping the avatar or name opens
 * PixivProfileActivity with that user; tapping thumbnail 1, 2 or 3 opens PixivIllustPager over
 * that artist's illusts starting at index 0, 1 or 2. The activity is held weakly and each callback
 * returns early once it is gone.
 */
package adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.RestApiManager;

import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;

import zennenia.animeillustfree.R;
import zennenia.photoseekerandroid.FollowingArtistActivity;
import zennenia.photoseekerandroid.PixivIllustPager;
import zennenia.photoseekerandroid.PixivProfileActivity;

import pojo.PixivAppApi;

public class FollowingArtistRVAdapter extends RecyclerView.Adapter<FollowingArtistRVAdapter.ViewHolder> {

    /**
     * Holds the row data; a null response gives an empty list.
     */
    PixivAppApi.PixivAAUserPreviewResponse pixivAAUserPreviewResponse;
    WeakReference<FollowingArtistActivity> followingArtistActivityWeakReference;

    /**
     * Both come from the activity at construction, so rows do not need it while being created.
     */
    LayoutInflater inflater;
    DisplayMetrics displayMetrics;

    public FollowingArtistRVAdapter(PixivAppApi.PixivAAUserPreviewResponse pixivAAUserPreviewResponse, FollowingArtistActivity followingArtistActivity) {
        this.pixivAAUserPreviewResponse = pixivAAUserPreviewResponse;
        followingArtistActivityWeakReference = new WeakReference<>(followingArtistActivity);
        inflater = LayoutInflater.from(followingArtistActivity);
        displayMetrics = followingArtistActivity.getResources().getDisplayMetrics();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.following_artist_recyclerview_item, parent, false);

        // Example: on a 1080 px wide screen with density 3 a row is 360 + 120 = 480 px tall.
        view.getLayoutParams().height = (int) (displayMetrics.widthPixels / 3 + 40 * displayMetrics.density);

        // Shared by the avatar layout and the name label; both carry the row position as their
        // tag.
        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

                if (followingArtistActivity == null) {
                    return;
                }

                Intent intent = new Intent(followingArtistActivity.getApplicationContext(), PixivProfileActivity.class);
                intent.putExtra("pixivAAUser", pixivAAUserPreviewResponse.user_previews.get((int) v.getTag()).user);
                followingArtistActivity.startActivity(intent);
            }
        };

        view.findViewById(R.id.avatarLayout).setOnClickListener(userClickListener);
        view.findViewById(R.id.artistNameTextView).setOnClickListener(userClickListener);

        // The three thumbnail listeners differ only in illustPosition, which matches the slot they
        // are attached to.
        View.OnClickListener imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

                if (followingArtistActivity == null) {
                    return;
                }

                Intent intent = new Intent(followingArtistActivity.getApplicationContext(), PixivIllustPager.class);
                // The artist's illusts are wrapped into a response object so the pager can page
                // through them from the chosen index.
                intent.putExtra("pixivAAResponse", new PixivAppApi.PixivAAResponse(pixivAAUserPreviewResponse.user_previews.get((int) v.getTag()).illusts));
                intent.putExtra("illustPosition", 0);
                intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
                followingArtistActivity.startActivity(intent);
            }
        };

        view.findViewById(R.id.imageView1).setOnClickListener(imageOnClickListener);

        imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

                if (followingArtistActivity == null) {
                    return;
                }

                Intent intent = new Intent(followingArtistActivity.getApplicationContext(), PixivIllustPager.class);
                intent.putExtra("pixivAAResponse", new PixivAppApi.PixivAAResponse(pixivAAUserPreviewResponse.user_previews.get((int) v.getTag()).illusts));
                intent.putExtra("illustPosition", 1);
                intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
                followingArtistActivity.startActivity(intent);

            }
        };

        view.findViewById(R.id.imageView2).setOnClickListener(imageOnClickListener);

        imageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

                if (followingArtistActivity == null) {
                    return;
                }

                Intent intent = new Intent(followingArtistActivity.getApplicationContext(), PixivIllustPager.class);
                intent.putExtra("pixivAAResponse", new PixivAppApi.PixivAAResponse(pixivAAUserPreviewResponse.user_previews.get((int) v.getTag()).illusts));
                intent.putExtra("illustPosition", 2);
                intent.putExtra("placeHolderType", PixivAppApi.PlaceHolderType.SQUARE_IMAGE);
                followingArtistActivity.startActivity(intent);
            }
        };

        view.findViewById(R.id.imageView3).setOnClickListener(imageOnClickListener);


        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // If the activity is gone the row is left with whatever it showed before.
        FollowingArtistActivity followingArtistActivity = followingArtistActivityWeakReference.get();

        if (followingArtistActivity == null) {
            return;
        }


        PixivAppApi.PixivAAUserPreview singlePreview = pixivAAUserPreviewResponse.user_previews.get(position);

        holder.artistNameTV.setText(singlePreview.user.name);

        // Every clickable view gets the current position, which the listeners from
        // onCreateViewHolder read back.
        holder.avatarLayout.setTag(position);
        holder.workImage1.setTag(position);
        holder.workImage2.setTag(position);
        holder.workImage3.setTag(position);

        holder.artistNameTV.setTag(position);

        // Images load through the Pixiv Picasso instance from RestApiManager, with default_poster
        // shown until they arrive.
        RequestCreator requestCreator = RestApiManager.getPixivPicasso(followingArtistActivity).load(singlePreview.user.profile_image_urls.medium);
        requestCreator.placeholder(R.drawable.default_poster).into(holder.avatarImage);

        // A slot is filled only if the artist has that many illusts; example: with 2 illusts slots
        // 1 and 2 show and slot 3 is hidden. INVISIBLE keeps the slot's space, so the row layout
        // does not shift.
        if (singlePreview.illusts.size() > 0) {
            holder.workImage1.setVisibility(View.VISIBLE);

            requestCreator = RestApiManager.getPixivPicasso(followingArtistActivity).load(singlePreview.illusts.get(0).image_urls.square_medium);
            requestCreator.placeholder(R.drawable.default_poster).into(holder.workImage1);
        } else {
            holder.workImage1.setVisibility(View.INVISIBLE);
        }


        if (singlePreview.illusts.size() > 1) {
            holder.workImage2.setVisibility(View.VISIBLE);

            requestCreator = RestApiManager.getPixivPicasso(followingArtistActivity).load(singlePreview.illusts.get(1).image_urls.square_medium);
            requestCreator.placeholder(R.drawable.default_poster).into(holder.workImage2);
        } else {
            holder.workImage2.setVisibility(View.INVISIBLE);
        }


        if (singlePreview.illusts.size() > 2) {
            holder.workImage3.setVisibility(View.VISIBLE);

            requestCreator = RestApiManager.getPixivPicasso(followingArtistActivity).load(singlePreview.illusts.get(2).image_urls.square_medium);
            requestCreator.placeholder(R.drawable.default_poster).into(holder.workImage3);
        } else {
            holder.workImage3.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // The count is the number of user previews, or 0 when there is no response.
        return pixivAAUserPreviewResponse != null ? pixivAAUserPreviewResponse.user_previews.size() : 0;
    }

    /**
     * Looks up the row's child views once so binding does not search the layout each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public ImageView avatarImage;
        public ImageView workImage1;
        public ImageView workImage2;
        public ImageView workImage3;

        public TextView artistNameTV;

        public View avatarLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            avatarImage = itemView.findViewById(R.id.avatarImage);
            workImage1 = itemView.findViewById(R.id.imageView1);
            workImage2 = itemView.findViewById(R.id.imageView2);
            workImage3 = itemView.findViewById(R.id.imageView3);

            artistNameTV = itemView.findViewById(R.id.artistNameTextView);

            avatarLayout = itemView.findViewById(R.id.avatarLayout);
        }
    }
}
