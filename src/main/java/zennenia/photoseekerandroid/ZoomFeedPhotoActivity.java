/*
 * Shows one post's sample image full screen with zoom, and offers saving the full-size file,
 * cropping to the screen as wallpaper, and sharing. The post arrives as a serialized intent extra,
 * and its width and height decide whether the image sits in a vertical or horizontal scroller
 * sized to the screen. Picasso loads the sample image into a Target whose callback shows the
 * bitmap, hands it to the crop view and only then wires the zoom, crop and share actions. Crop
 * mode is a toggle of view visibilities kept in onCropMode and undone by the cancel button or by
 * back.
 */
package zennenia.photoseekerandroid;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import api.RestApiManager;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lyft.android.scissors.CropView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import global.GlobalVariable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import pojo.Post;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomFeedPhotoActivity extends AppCompatActivity {

    Post.MoebooruPost post;
    ImageView contentImage;

    PhotoViewAttacher mAttacher;

    WallpaperManager myWallpaperManager;

    FloatingActionButton cropImageAction, composeTweetAction, saveOriginalImageAction, shareGooglePlusAction, shareStoryFacebookAction, otherSocialSharingAction;
    FloatingActionsMenu multipleActions;
    CropView cropView;
    View cropActionView, tooltipView;

    Snackbar downloadSnackbar, setWallpaperSnackBar, twitterWarningSnackBar, facebookSnackbar, googlePlusWarningSnackBar;

    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the image arrives.
     */
    Target largeImageTarget;

    /**
     * True while the crop view replaces the image; onBackPressed reads it to leave crop mode
     * instead of closing the activity.
     */
    boolean onCropMode = false;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_photo);

        GlobalVariable.showInterstitialAd();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Serializable serializable = bundle.getSerializable("post");
            if (serializable != null) {
                post = (Post.MoebooruPost)serializable;
            }
        }

        getString(R.string.twitter_key);
        getString(R.string.twitter_secret);

        contentImage = findViewById(R.id.content_image_horizontal);

        // Scale the image to the screen height; if it ends up narrower than the screen, use the vertical scroller
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float deviceHeight = displayMetrics.heightPixels;
        // Example: a 1000x2000 post on a 1080x1920 screen gives 1000/2000*1920 = 960, which is
        // narrower than 1080, so the vertical branch runs; a 2000x1000 post gives 3840 and the
        // horizontal branch runs.
        int resizedImageWidth = (int) ((float) post.width / post.height * deviceHeight);

        if (resizedImageWidth < displayMetrics.widthPixels) {
            contentImage = findViewById(R.id.content_image_vertical);
            findViewById(R.id.verticalSV).setVisibility(View.VISIBLE);
            contentImage.getLayoutParams().width = displayMetrics.widthPixels;
            // Continuing the example, rate = 1080/960 = 1.125 and the height becomes 1920*1.125 =
            // 2160, so the image fills the width and scrolls vertically.
            float rate = displayMetrics.widthPixels / (float) resizedImageWidth;
            contentImage.getLayoutParams().height = (int)(deviceHeight * rate);
        } else {
            findViewById(R.id.horizontalSV).setVisibility(View.VISIBLE);
            contentImage.getLayoutParams().height = (int) deviceHeight;
            contentImage.getLayoutParams().width = resizedImageWidth;
        }

        multipleActions = findViewById(R.id.multiple_actions);

        saveOriginalImageAction = findViewById(R.id.fab_saveOriginalImage);
        saveOriginalImageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.collapse();
                downloadSnackbar.show();
                GlobalVariable.downloadImage(post.file_url, false, downloadSnackbar, getApplicationContext());
            }
        });
        // Created after the listener above, which is fine since a click can only run once onCreate
        // has finished.
        downloadSnackbar = Snackbar.make(contentImage, "Saving HD illustration... This may take awhile", Snackbar.LENGTH_INDEFINITE);

        cropView = findViewById(R.id.cropView);
        tooltipView = findViewById(R.id.tooltipView);
        // Matches the crop frame to the screen's aspect, e.g. 1080/1920 = 0.5625, so the cropped
        // bitmap fits the wallpaper.
        cropView.setViewportRatio((float) displayMetrics.widthPixels / displayMetrics.heightPixels);

        cropImageAction = findViewById(R.id.fab_crop);

        cropActionView = findViewById(R.id.cropActionView);

        findViewById(R.id.confirmView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWallpaperSnackBar.setText("Please wait while processing...");
                setWallpaperSnackBar.show();

                // The Handler posts to the main thread, so the crop and wallpaper write run there;
                // the 300 ms delay lets the "please wait" snackbar appear before that work blocks
                // the thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    myWallpaperManager.setBitmap(cropView.crop());
                                    setWallpaperSnackBar.setText("The wallpaper has been set successfully!");
                                    setWallpaperSnackBar.show();
                                } catch (IOException e) {
                                    Log.e("Set Wallpaper Error: ", e.toString());
                                    setWallpaperSnackBar.setText("Failed to set the wallpaper. Please try again!");
                                    setWallpaperSnackBar.show();
                                }
                            }
                        });
                    }
                }, 300);

            }
        });

        // Restores the same visibilities as onBackPressed does in crop mode; the two must be kept
        // in step.
        findViewById(R.id.cancelView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.setVisibility(View.VISIBLE);
                contentImage.setVisibility(View.VISIBLE);
                cropView.setVisibility(View.INVISIBLE);
                tooltipView.setVisibility(View.INVISIBLE);
                cropActionView.setVisibility(View.INVISIBLE);
                onCropMode = false;
            }
        });

        // Shared by the confirm handler, which changes its text for progress, success and failure.
        setWallpaperSnackBar = Snackbar.make(contentImage, "", Snackbar.LENGTH_LONG);

        shareStoryFacebookAction = findViewById(R.id.fab_share_story_fb);
        otherSocialSharingAction = findViewById(R.id.fab_other_social_sharing);
        largeImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Everything in this callback needs the loaded bitmap, so crop and sharing actions
                // have no click handlers until the load succeeds; a failed load leaves them inert
                // and the loading indicator visible.
                multipleActions.setVisibility(View.VISIBLE);
                contentImage.setImageBitmap(bitmap);
                cropView.setImageBitmap(bitmap);
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                // Created only after the bitmap is set so the attacher works on the real image.
                mAttacher = new PhotoViewAttacher(contentImage);
                mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        multipleActions.expand();
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (multipleActions.isExpanded()) {
                            multipleActions.collapse();
                        }
                    }

                    // No @Override here, so this method is called only if the listener interface
                    // declares it.
                    public void onOutsidePhotoTap() {
                        if (multipleActions.isExpanded()) {
                            multipleActions.collapse();
                        }
                    }
                });

                // Crop mode hides the image and action menu and shows the crop view, its tooltip
                // and the confirm/cancel bar.
                cropImageAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        multipleActions.collapse();

                        multipleActions.setVisibility(View.INVISIBLE);
                        contentImage.setVisibility(View.INVISIBLE);
                        cropView.setVisibility(View.VISIBLE);
                        tooltipView.setVisibility(View.VISIBLE);
                        cropActionView.setVisibility(View.VISIBLE);

                        onCropMode = true;
                    }
                });

                // Shares the bitmap captured from the load callback through the Facebook share
                // dialog; any exception while building or showing it is reported in a snackbar.
                shareStoryFacebookAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setBitmap(bitmap)
                                    .build();
                            SharePhotoContent content = new SharePhotoContent.Builder()
                                    .addPhoto(photo)
                                    .setShareHashtag(new ShareHashtag.Builder()
                                            .setHashtag("#animeillust")
                                            .build())
                                    .build();
                            ShareDialog.show(ZoomFeedPhotoActivity.this, content);
                            multipleActions.collapse();
                        } catch (Exception e) {
                            facebookSnackbar = Snackbar.make(contentImage, "Failed to connect with Facebook. Please try again!", Snackbar.LENGTH_LONG);
                            facebookSnackbar.show();
                        }
                    }
                });

                // Saves the bitmap to the media store first, since ACTION_SEND needs a content URI
                // rather than a bitmap.
                otherSocialSharingAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri imageUri = getImageUri(getApplicationContext(), bitmap);
                        // Null when the media store took no copy, e.g. without storage permission.
                        if (imageUri == null) {
                            Snackbar.make(contentImage, "Failed to share this image. Please try again!", Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        startActivity(Intent.createChooser(shareIntent, "Share this image"));
                    }
                });
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Loads the smaller sample_url for display; the save action downloads file_url instead.
        Picasso picasso = RestApiManager.getFeedPicasso(this);
        picasso.load(post.sample_url).into(largeImageTarget);

    }

    /**
     * Inserts the bitmap into the device's image media store, titled with the post author, and
     * turns the returned content URI string into a Uri, or returns null when insertImage returns
     * null.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, post.author + " - Anime Illust", null);
        return path != null ? Uri.parse(path) : null;
    }

    /**
     * In crop mode, back only restores the normal view; outside it, it closes the activity as
     * usual.
     */
    @Override
    public void onBackPressed() {
        if (onCropMode) {
            multipleActions.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.INVISIBLE);
            tooltipView.setVisibility(View.INVISIBLE);
            cropActionView.setVisibility(View.INVISIBLE);
            onCropMode = false;
        } else {
            super.onBackPressed();
        }
    }
}
