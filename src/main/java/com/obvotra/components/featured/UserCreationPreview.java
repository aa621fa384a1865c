/*
 * Shows one featured creation described by the intent extras. An mp4 creation plays as a looping
 * video, and any other creation shows as an image. Below it come the title and author, an optional
 * link, the app that made it with a store link, and optional extra text. getIntentExtras must fill
 * the creation field first, since every later step reads it. Video and image URLs are built from
 * the creation id on a fixed host. The image comes from the BitmapHelper cache when that already
 * holds a valid bitmap, and otherwise from a registered observer. The error flag is shared between
 * the video listeners so that a video that failed is not restarted.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.R;
import com.obvotra.components.images.LoaderImageView;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Utils;

import java.util.Locale;

public class UserCreationPreview extends ActionBarActivity {

    /**
     * Set by the video error listener and read by the completion listener, so a video that failed
     * to play is not started again.
     */
    private boolean error;
    LoaderImageView preview_image;
    private Creation creation;
    private ImageView icon_play, icon_store;
    private VideoView vv;
    private TouchImageView mImage;
    private ProgressBar previewProgress;

    /**
     * The image URL requested from BitmapHelper and handed to the observer.
     */
    String selected_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_creation_preview);
        Utils.setTitleSupport(this, getString(R.string.users_creations), R.id.usercreationpreview_header);

        // Must come before anything that reads creation.
        getIntentExtras();

        // Only the exact lower-case extension mp4 takes the video path; every other value is
        // loaded as an image.
        if (creation.ext.equals("mp4")) setVideoPreview();
        else loadImage();
        loadDetails();
    }

    private void loadDetails() {
        TextView title = (TextView) findViewById(R.id.usercreationpreview_creationtitle);
        // An English locale gives "title by author" with the by string lowercased; any other
        // locale gives "title (author)".
        if (Utils.getLocale(this).equals("en"))
            title.setText(creation.title+ " "
                    +getString(R.string.by).toLowerCase(Locale.getDefault())+" "+creation.author);
        else
            title.setText(creation.title+ " ("+creation.author+")");

        // A null or empty link hides the link view instead of giving it a click handler.
        if ((creation.link!=null) && !creation.link.equals(""))
            findViewById(R.id.usercreation_creationlink).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A failure to start a viewer, such as no app able to open the URI, is
                            // only logged.
                            try {
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                linkIntent.setData
                                        (Uri.parse(creation.link));
                                startActivity(linkIntent);
                            } catch (Exception e) {
                                Utils.log_e("link", "Cannot open link");
                            }
                        }
                    });
        else {
            findViewById(R.id.usercreation_creationlink).setVisibility(View.GONE);
        }

        TextView created_by = (TextView) findViewById(R.id.usercreationpreview_createdby);
        created_by.setText(getCreatedAppString(creation.app));

        // The icon view chosen for the app key is made visible, and the store link opens the
        // market address for the same key.
        icon_store = getIconImageView(creation.app);
        View made_link = findViewById(R.id.usercreationpreview_created_playlink);
        icon_store.setVisibility(View.VISIBLE);
        made_link.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                            marketLaunch.setData(Uri.parse
                                    (getAppMarketConstant(creation.app)));
                            startActivity(marketLaunch);
                        }
                        catch(Exception e){
                            Utils.log_e("market", "Error launching market app");
                        }
                    }
                });

        TextView info = (TextView) findViewById(R.id.usercreationpreview_creationinfo);
        if ((creation.other!=null) && (!creation.other.equals(""))) {
            info.setText(creation.other);
            info.setVisibility(View.VISIBLE);
        }
        else info.setVisibility(View.GONE);
    }

    /**
     * Matches the app key case-insensitively to one of the icon views in the layout; an unknown
     * key falls back to the play icon view. The same keys are repeated in getAppMarketConstant and
     * getCreatedAppString, so a new app has to be added to all three to be handled alike.
     */
    private ImageView getIconImageView(String app) {
        ImageView app_icon;
        if (app.equalsIgnoreCase("photomontager")) {
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_photomontager);
        }

        else if (app.equalsIgnoreCase("superphoto")){
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_superphoto);
        }

        else if (app.equalsIgnoreCase("photofacer")) {
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_photofacer);
        }

        else if (app.equalsIgnoreCase("superbanner")) {
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_superbanner);
        }

        else if (app.equalsIgnoreCase("pixanimator")) {
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_pixanimator);
        }

        else if (app.equalsIgnoreCase("lanritro")) {
            app_icon = (ImageView) findViewById(R.id.usercreation_icon_lanritro);
        }
        else app_icon = (ImageView) findViewById(R.id.usercreation_playicon);
        return app_icon;
    }

    /**
     * Returns the store URI constant for a known app key, or an empty string for an unknown one,
     * which the click handler still tries to open.
     */
    private String getAppMarketConstant(String app) {
        String market_constant;
        if (app.equalsIgnoreCase("photomontager")) {
            market_constant= Constants.MarketPhotoMontager;
        }

        else if (app.equalsIgnoreCase("superphoto")){
            market_constant= Constants.MarketSuperPhoto;
        }

        else if (app.equalsIgnoreCase("photofacer")) {
            market_constant= Constants.MarketPhotoFacer;
        }

        else if (app.equalsIgnoreCase("superbanner")) {
            market_constant= Constants.MarketSuperBanner;
        }

        else if (app.equalsIgnoreCase("pixanimator")) {
            market_constant= Constants.MarketPixAnimator;
        }

        else if (app.equalsIgnoreCase("lanritro")) {
            market_constant= Constants.MarketLanritro;
        }
        else
            market_constant= "";
        return market_constant;
    }

    /**
     * A key in any letter case that matches a known app gets that app's display name. An unknown
     * key x is shown as given, so the result is the made_with string followed by x.
     */
    private CharSequence getCreatedAppString(String app) {
        String app_name;
        if (app.equalsIgnoreCase("photomontager")) {
            app_name="PhotoMontager";
        }

        else if (app.equalsIgnoreCase("superphoto")){
            app_name="SuperPhoto";
        }

        else if (app.equalsIgnoreCase("photofacer")) {
            app_name="PhotoFacer";
        }

        else if (app.equalsIgnoreCase("superbanner")) {
            app_name="SuperBanner";
        }

        else if (app.equalsIgnoreCase("pixanimator")) {
            app_name="PixAnimator";
        }

        else if (app.equalsIgnoreCase("lanritro")) {
            app_name="Lanritro";
        }
        else app_name=app;
        return (getString(R.string.made_with)+" "+app_name);
    }

    private void setVideoPreview() {
        // The play icon starts out visible, and playVideo hides it at once.
        icon_play = (ImageView) findViewById(R.id.usercreationpreview_play);
        icon_play.setVisibility(View.VISIBLE);

        previewProgress = (ProgressBar) findViewById(R.id.usercreationpreview_progress);

        vv = (VideoView) findViewById(R.id.usercreationpreview_video);
        // Tapping the preview box toggles playback: it pauses while playing and otherwise starts
        // again.
        findViewById(R.id.usercreation_preview_box).setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (vv.isPlaying()) stopVideo();
                        else playVideo();
                    }
                });
        // Playback starts on its own when the screen opens.
        playVideo();
    }

    protected void playVideo() {
        // The guard skips reloading when the video is already playing.
        if (!vv.isPlaying()) {
            icon_play.setVisibility(View.GONE);
            previewProgress.setVisibility(View.VISIBLE);
            vv.setVisibility(View.VISIBLE);
            String selected_video = getUrlVideo(creation.id);
            // Each call sets the URI again, so resuming after a pause reloads the video from its
            // URL. The listeners are also set again on each call, replacing the previous ones.
            vv.setVideoURI(Uri.parse(selected_video));
            vv.start();
            vv.setMediaController(null);
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The progress bar stays up until the player is prepared, and looping then
                    // keeps the video repeating.
                    previewProgress.setVisibility(View.GONE);
                    mp.setLooping(true);

                    if (!mp.isPlaying())
                        mp.start();
                }
            });
            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarts the player on completion unless an error was recorded. This check
                    // matters because an error listener that returns false makes the player call
                    // the completion listener.
                    if (!mp.isPlaying() && !error) mp.start();
                }
            });

            vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utils.log_e("videoview", "not supported video format");
                    error = true;
                    // Returning false leaves the error unhandled, so VideoView's default error
                    // handling runs as well.
                    return false;
                }
            });
        }
    }

    protected void stopVideo() {
        vv.pause();
        // Showing the play icon again marks the paused state; the next tap goes through playVideo.
        icon_play.setVisibility(View.VISIBLE);
    }

    private void loadImage() {
        mImage = (TouchImageView) findViewById(R.id.usercreation_imageview);
        previewProgress = (ProgressBar) findViewById(R.id.usercreationpreview_progress);
        previewProgress.setVisibility(View.VISIBLE);
        // An mp4 creation shows the lg_ still and any other creation the orig_ image; both URLs
        // end in jpg, whatever the extension.
        selected_url = getUrlCreationImage(creation.id, creation.ext);

        Utils.log_i("preview","creation "+selected_url);
        if (selected_url != null) {
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(selected_url);
            // The spinner goes once the image is there.
            if (BitmapUtils.isBitmapValid(bitmap)) {
                mImage.setImageBitmap(bitmap);
                previewProgress.setVisibility(View.GONE);
            } else {
                // The Handler is created on the UI thread, so the progress bar is hidden on that
                // thread after the observer's own doLoad has run.
                BitmapObserver observer = new BitmapObserver(mImage, selected_url, new Handler()) {
                    @Override
                    protected void doLoad(BitmapHelper.BitmapRef ref, Bitmap bitmap) {
                        super.doLoad(ref, bitmap);
                        getHandler().post(new Runnable() { public void run() { previewProgress.setVisibility(View.GONE); } });
                    }
                };
                bh.registerBitmapObserver(this, observer);
            }
        }
    }

    private void getIntentExtras() {
        // Every field is read by key from the extras, and a missing key gives null.
        Bundle b=getIntent().getExtras();
        String id=b.getString("id");
        String title=b.getString("title");
        String author=b.getString("author");
        String other=b.getString("other");
        String app=b.getString("app");
        String link=b.getString("link");
        String ext=b.getString("ext");
        String url=b.getString("url");

        creation=new Creation(id, title, author, other, app, link, ext, url, 2);
    }

    private String getUrlVideo(String id) {
        // The full video is orig_ followed by the id and .mp4, the same prefix used for the still
        // image of a creation that is not a video.
        return "http://cdn.creations-app.example/feature/orig_" + id + ".mp4";
    }

    private String getUrlCreationImage(String id, String extension) {
        String creation_url;
        if (extension.equals("mp4")) {
            creation_url="http://cdn.creations-app.example/feature/lg_" + id + ".jpg";
        }
        else
            creation_url="http://cdn.creations-app.example/feature/orig_" + id + ".jpg";
        return creation_url;
    }
}
