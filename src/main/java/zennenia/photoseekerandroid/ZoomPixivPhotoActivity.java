/*
 * Shows one page of a Pixiv work full-screen at its original resolution and offers actions on it:
 * saving the HD file, cropping it to a wallpaper, and sharing it to Facebook or through the system
 * chooser. onCreate reads the work and page index from the intent extras, sizes the image view to
 * the screen, and creates the snackbars and the save, confirm and cancel listeners. It then starts
 * a Picasso load into a Target. The crop and share buttons are wired only inside that Target's
 * success callback, because they need the loaded bitmap. Crop mode is a swap of view visibilities,
 * tracked by onCropMode and undone by the cancel button or Back.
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

import pojo.PixivAppApi;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomPixivPhotoActivity extends AppCompatActivity {
    private AdView mAdView;
    FloatingActionButton shareStoryFacebookAction, shareGooglePlusAction,
            saveOriginalImageAction,  otherSocialSharingAction, cropImageAction, composeTweetAction;
    FloatingActionsMenu multipleActions;

    ImageView contentImage;
    PhotoViewAttacher mAttacher;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a local Target could be
     * garbage-collected before the load finishes.
     */
    Target largeImageTarget;
    Snackbar twitterWarningSnackBar, googlePlusWarningSnackBar,
            facebookSnackbar, setWallpaperSnackBar, downloadSnackbar;
    WallpaperManager myWallpaperManager;

    CropView cropView;
    View tooltipView, cropActionView;

    /**
     * Both come from the intent extras, and position selects an entry of meta_pages only when the
     * work has more than one page.
     */
    PixivAppApi.PixivAAWork pixivAAWork;
    int position;
    /**
     * onCropMode is set by the crop button and cleared by cancel and Back, so onBackPressed knows
     * whether to leave crop mode or close the activity.
     */
    boolean lockWallPaper = false, onCropMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_photo);
        GlobalVariable.showInterstitialAd();

        View decorView = getWindow().getDecorView();
        // Lay out the content behind the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        //for banner ad
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

        // The rest of onCreate expects the extras to carry a "pixivAAWork", because pixivAAWork is
        // dereferenced below without a null check.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //for anime art mode
            Serializable tempAnimeArtWork = bundle.getSerializable("pixivAAWork");
            if (tempAnimeArtWork != null) {
                pixivAAWork = (PixivAppApi.PixivAAWork) tempAnimeArtWork;
            }
            position = bundle.getInt("position");
        }

        getString(R.string.twitter_key);
        getString(R.string.twitter_secret);

        contentImage = findViewById(R.id.content_image_horizontal);
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        float height = displayMetrics.heightPixels;
        // Scales the work to the screen height while keeping its aspect ratio. For a 1000x2000
        // work on a 1080x1920 screen: 1000/2000*1920 = 960, and the int cast truncates any
        // fraction.
        float width = (int) ((pixivAAWork.width / (float) pixivAAWork.height) * height);
        // Narrower than the screen uses the vertical scroll view. The example's 960 < 1080, so the
        // view becomes 1080 wide and 1920*(1080/960) = 2160 tall. A 3000x2000 work gives 2880 and
        // goes horizontal at 2880x1920.
        if (width < displayMetrics.widthPixels) {
            contentImage = findViewById(R.id.content_image_vertical);
            findViewById(R.id.verticalSV).setVisibility(View.VISIBLE);
            contentImage.getLayoutParams().width = displayMetrics.widthPixels;
            contentImage.getLayoutParams().height = (int) (height * (displayMetrics.widthPixels / width));
        } else {
            findViewById(R.id.horizontalSV).setVisibility(View.VISIBLE);
            contentImage.getLayoutParams().height = (int) height;
            contentImage.getLayoutParams().width = (int) width;
        }

        multipleActions = findViewById(R.id.multiple_actions);
        saveOriginalImageAction = findViewById(R.id.fab_saveOriginalImage);
        saveOriginalImageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleActions.collapse();
                downloadSnackbar.show();
                saveOriginalImage();
            }
        });
        // Created after the listener is registered, but a click can only arrive after onCreate
        // returns, so the listener always finds it set.
        downloadSnackbar = Snackbar.make(contentImage,
                "Saving HD illustration... This may take awhile", Snackbar.LENGTH_INDEFINITE);

        cropView = findViewById(R.id.cropView);
        tooltipView = findViewById(R.id.tooltipView);
        // Makes the crop viewport the same shape as the screen, so the cropped bitmap matches the
        // display it becomes the wallpaper for.
        float aspectRatio = ((float) displayMetrics.widthPixels / (float) displayMetrics.heightPixels);
        cropView.setViewportRatio(aspectRatio);
        cropImageAction = findViewById(R.id.fab_crop);
        cropActionView = findViewById(R.id.cropActionView);
        findViewById(R.id.confirmView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden so the user cannot start a second wallpaper job while this one runs. Both
                // the success and the failure branch make it visible again.
                findViewById(R.id.confirmView).setVisibility(View.INVISIBLE);
                setWallpaperSnackBar.setText("Please wait while processing...");
                setWallpaperSnackBar.show();
                // The Handler is bound to the UI thread that runs onCreate. The 300 ms delay gives
                // the "please wait" snackbar a chance to draw before crop and setBitmap run on
                // that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // crop() returns the image region inside the screen-shaped
                                    // viewport, and setBitmap throws IOException if the wallpaper
                                    // cannot be written.
                                    myWallpaperManager.setBitmap(cropView.crop());
                                    setWallpaperSnackBar.setText("The wallpaper has been set successfully!");
                                    setWallpaperSnackBar.show();
                                    //show the confirmView again for next operation
                                    findViewById(R.id.confirmView).setVisibility(View.VISIBLE);
                                } catch (IOException e) {
                                    Log.e("Set Wallpaper Error: ", e.toString());
                                    setWallpaperSnackBar.setText("Failed to set the wallpaper. Please try again!");
                                    setWallpaperSnackBar.show();
                                    findViewById(R.id.confirmView).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }, 300);
            }
        });
        // Leaves crop mode with the same visibility changes as onBackPressed, restoring the
        // zoomable image and the action menu.
        findViewById(R.id.cancelView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multipleActions.setVisibility(View.VISIBLE);
                contentImage.setVisibility(View.VISIBLE);
                cropView.setVisibility(View.INVISIBLE);
                tooltipView.setVisibility(View.INVISIBLE);
                cropActionView.setVisibility(View.INVISIBLE);
                onCropMode = false;
            }
        });
        // Starts with empty text because the confirm handler sets the message before each show.
        setWallpaperSnackBar = Snackbar.make(contentImage, "", Snackbar.LENGTH_LONG);

        shareStoryFacebookAction = findViewById(R.id.fab_share_story_fb);
        otherSocialSharingAction = findViewById(R.id.fab_other_social_sharing);

        largeImageTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The menu stays hidden until the image is ready, because its crop and share
                // actions work on this bitmap.
                multipleActions.setVisibility(View.VISIBLE);
                contentImage.setImageBitmap(bitmap);
                cropView.setImageBitmap(bitmap);
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                // Attached only after the bitmap is set, giving the image view pinch zoom and tap
                // handling.
                mAttacher = new PhotoViewAttacher(contentImage);
                mAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        multipleActions.expand();
                        // Returning false leaves the long click unconsumed after the menu is
                        // expanded.
                        return false;
                    }
                });
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float v, float v1) {
                        // A tap on the image or outside it only collapses an open menu and does
                        // nothing else.
                        if (multipleActions.isExpanded()) {
                            multipleActions.collapse();
                        }
                    }

                    public void onOutsidePhotoTap() {
                        if (multipleActions.isExpanded()) {
                            multipleActions.collapse();
                        }
                    }
                });
                // Enters crop mode. The cropView already holds the same bitmap, set a few lines
                // above.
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
                // Shares the already-loaded bitmap with a fixed hashtag. On any exception the menu
                // stays expanded and a new snackbar reports the failure.
                shareStoryFacebookAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setBitmap(bitmap)
                                    .build();
                            ShareHashtag shareHashtag = new ShareHashtag.Builder()
                                    .setHashtag("#animeillust")
                                    .build();
                            SharePhotoContent sharePhotoContent = new SharePhotoContent
                                    .Builder()
                                    .addPhoto(photo)
                                    .setShareHashtag(shareHashtag).build();
                            ShareDialog.show(ZoomPixivPhotoActivity.this, sharePhotoContent);
                            multipleActions.collapse();
                        } catch (Exception e) {
                            facebookSnackbar = Snackbar.make(contentImage,
                                    "Failed to connect with Facebook. Please try again!", Snackbar.LENGTH_LONG);
                            facebookSnackbar.show();
                        }
                    }
                });
                otherSocialSharingAction.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Each tap stores another copy of the bitmap in the media store, so
                        // sharing the same image twice adds two entries.
                        Uri imageUri = getImageUri(getApplicationContext(), bitmap);
                        // Null when the media store took no copy, e.g. without storage permission.
                        if (imageUri == null) {
                            Snackbar.make(contentImage, "Failed to share this image. Please try again!", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
                        startActivity(Intent.createChooser(shareIntent, "Share this image"));
                    }
                });
            }

            // On failure nothing changes: the loading indicator keeps showing and the action menu
            // stays hidden.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        String originalImageUrl;
        // Multi-page works take the original URL of the page at position. Single-page works use
        // their one original URL and ignore position.
        if (pixivAAWork.page_count > 1) {
            originalImageUrl = pixivAAWork.meta_pages.get(position).image_urls.original;
        } else {
            originalImageUrl = pixivAAWork.meta_single_page.original_image_url;
        }
        // Only the image load runs through this Picasso instance. Every button's behavior depends
        // on the Target it fills.
        RestApiManager.getPixivPicasso(this).load(originalImageUrl).into(largeImageTarget);
    }

    /**
     * Picks the URL with the same page rule as onCreate and passes downloadSnackbar on to
     * downloadImage along with it.
     */
    void saveOriginalImage() {
        String originalImageUrl;
        if (pixivAAWork.page_count > 1) {
            originalImageUrl = pixivAAWork.meta_pages.get(position).image_urls.original;
        } else {
            originalImageUrl = pixivAAWork.meta_single_page.original_image_url;
        }
        GlobalVariable.downloadImage(originalImageUrl, true, downloadSnackbar, getApplicationContext());
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap to the shared image collection, titled after the work, and
        // returns its content URI as a string, or null when nothing was stored.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, pixivAAWork.title + " - Anime Illust", null);
        return path != null ? Uri.parse(path) : null;
    }

    @Override
    public void onBackPressed() {
        // While cropping, Back only returns to the zoom view; a second Back then closes the
        // activity.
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
