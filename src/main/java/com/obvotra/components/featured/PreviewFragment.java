/*
 * Shows one creation as a single pager page. newInstance packs a Creation's fields into the
 * argument bundle, and onCreate copies them back into fields. onCreateView looks up the views, and
 * onActivityCreated then chooses a video or an image preview by extension and fills in the title,
 * links, app icon and extra text. That order matters: the fields must be filled and the views
 * found before onActivityCreated reads them, and the click listeners read the same fields later.
 * Video plays on a loop from a URL built from the id. Images come from the shared bitmap cache, or
 * from an observer that loads them later and then hides the spinner.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class PreviewFragment extends Fragment {

    TextView title, created_by, info;
    LoaderImageView preview_image;
    private TouchImageView mImage;
    private ImageView icon_play;
    View user_creation_creation_link;
    /**
     * Copied from the arguments in onCreate, then read by onActivityCreated, the URL builders and
     * the click listeners after the fragment is set up.
     */
    private String creation_app, creation_author, creation_ext, creation_id, creation_link,
            creation_other, creation_preview, creation_title, creation_url; 
    /**
     * The image URL most recently requested by loadImage.
     */
    String selected_url;
    private VideoView vv;
    /**
     * Set by the video error listener so that the completion listener stops restarting playback
     * after a failure.
     */
    private boolean error;
    private ProgressBar previewProgress;
    View user_creation_preview_box;
    private ImageView icon_store;
    View made_link;
    /**
     * One icon view for each known app; loadDetails makes visible only the one that
     * getIconImageView picks.
     */
    ImageView app_icon_photomontager, app_icon_superphoto,
              app_icon_superbanner, app_icon_amazon,
              app_icon_lanritro, app_icon_pixanimator,
              app_icon_photofacer, app_icon_playicon;

    /**
     * The bundle keys written here must match those read in getIntentExtras; values may be null,
     * or "None" for preview when the id was empty.
     */
    static PreviewFragment newInstance(Creation click) {

        PreviewFragment pageFragment = new PreviewFragment();
        Bundle arguments = new Bundle();

        arguments.putString("app", click.app);
        arguments.putString("author", click.author);
        arguments.putString("ext", click.ext);
        arguments.putString("id", click.id);
        arguments.putString("link", click.link);
        arguments.putString("other", click.other);
        arguments.putString("preview", click.preview);
        arguments.putString("title", click.title);
        arguments.putString("url", click.url);


        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentExtras();
    }

    private void getIntentExtras() {
        // Without an argument bundle every field becomes "", but a bundle that lacks a key yields
        // null, which is why loadDetails tests link and other for null as well as for empty.
        creation_app = getArguments() != null ? getArguments().getString("app") : "";
        creation_author = getArguments() != null ? getArguments().getString("author") : "";
        creation_ext = getArguments() != null ? getArguments().getString("ext") : "";
        creation_id = getArguments() != null ? getArguments().getString("id") : "";
        creation_link = getArguments() != null ? getArguments().getString("link") : "";
        creation_other = getArguments() != null ? getArguments().getString("other") : "";
        creation_preview = getArguments() != null ? getArguments().getString("preview") : "";
        creation_title = getArguments() != null ? getArguments().getString("title") : "";
        creation_url = getArguments() != null ? getArguments().getString("url") : "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null container means there is no parent to place the page in, so no view is built.
        if (container == null) {
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.user_creation_preview, container, false);
        icon_play = (ImageView) rootView.findViewById(R.id.usercreationpreview_play);
        previewProgress = (ProgressBar) rootView.findViewById(R.id.usercreationpreview_progress);
        vv = (VideoView) rootView.findViewById(R.id.usercreationpreview_video);
        user_creation_preview_box = rootView.findViewById(R.id.usercreation_preview_box);
        title = (TextView) rootView.findViewById(R.id.usercreationpreview_creationtitle);
        mImage = (TouchImageView) rootView.findViewById(R.id.usercreation_imageview);
        user_creation_creation_link = rootView
                .findViewById(R.id.usercreation_creationlink);
        created_by = (TextView) rootView.findViewById(R.id.usercreationpreview_createdby);
        made_link = rootView.findViewById(R.id.usercreationpreview_created_playlink);
        info = (TextView) rootView.findViewById(R.id.usercreationpreview_creationinfo);

        app_icon_photomontager = (ImageView) rootView
                .findViewById(R.id.usercreation_icon_photomontager);
        app_icon_superphoto = (ImageView) rootView.findViewById(R.id.usercreation_icon_superphoto);
        app_icon_photofacer = (ImageView) rootView.findViewById(R.id.usercreation_icon_photofacer);
        app_icon_superbanner = (ImageView) rootView
                .findViewById(R.id.usercreation_icon_superbanner);
        app_icon_pixanimator = (ImageView) rootView
                .findViewById(R.id.usercreation_icon_pixanimator);
        app_icon_lanritro = (ImageView) rootView.findViewById(R.id.usercreation_icon_lanritro);
        app_icon_amazon = (ImageView) rootView.findViewById(R.id.usercreation_amazon);
        app_icon_playicon = (ImageView) rootView.findViewById(R.id.usercreation_playicon);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // getString and other resource calls throw IllegalStateException when the fragment is no
        // longer attached to an activity; such a failure is logged and the rest of the setup is
        // skipped.
        try {
            super.onActivityCreated(savedInstanceState);
            Utils.log_d("PreviewFragment", "onCreate");
            // Only the extension "mp4" selects video; any other value, including "", falls through
            // to a still image.
            if (creation_ext.equals("mp4")) {
                setVideoPreview();
            } else {
                loadImage();
            }
            loadDetails();
        } catch(IllegalStateException e) {
            Utils.log_e("PreviewFragment", e + "");
        }
    }

    private void loadDetails() {
        // An English locale yields "Title by Author", with "by" taken from resources and
        // lowercased; every other locale yields "Title (Author)".
        if(Utils.getLocale(getActivity()).equals("en")) {
            title.setText(creation_title + " " + getString(R.string.by).toLowerCase(Locale
                    .getDefault()) + " " + creation_author);
        } else {
            title.setText(creation_title + " (" + creation_author + ")");
        }

        // With no link, the link view is hidden instead of being given a listener that could not
        // open anything.
        if (creation_link != null && !creation_link.equals("")) {
            user_creation_creation_link.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any failure to open the link, for example when no activity handles the URI,
                    // is only logged.
                    try {
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                        linkIntent.setData(Uri.parse(creation_link));
                        startActivity(linkIntent);
                    } catch (Exception e) {
                        Utils.log_e("link", "Cannot open link");
                    }
                }
            });
        } else {
            user_creation_creation_link.setVisibility(View.GONE);
        }

        // App names match without regard to case. An unknown name keeps its raw text here, gets
        // the generic play icon, and gets an empty market URI.
        created_by.setText(getCreatedAppString(creation_app));
        icon_store = getIconImageView(creation_app);
        icon_store.setVisibility(View.VISIBLE);
        made_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    // The URI is looked up when the tap happens, not when the listener is set; any
                    // failure to start the market activity is only logged.
                    marketLaunch.setData(Uri.parse(getAppMarketConstant(creation_app)));
                    startActivity(marketLaunch);
                } catch (Exception e) {
                    Utils.log_e("market", "Error launching market app");
                }
            }
        });

        if (creation_other != null && !creation_other.equals("")) {
            info.setText(creation_other);
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
    }

    /**
     * This method, getAppMarketConstant and getCreatedAppString test the same six names, so
     * supporting another app means adding it to all three and adding an icon view to the layout.
     */
    private ImageView getIconImageView(String app) {

        if (app.equalsIgnoreCase("photomontager")) {
            return app_icon_photomontager;
        } else if (app.equalsIgnoreCase("superphoto")) {
            return app_icon_superphoto;
        } else if (app.equalsIgnoreCase("photofacer")) {
            return app_icon_photofacer;
        } else if (app.equalsIgnoreCase("superbanner")) {
            return app_icon_superbanner;
        } else if (app.equalsIgnoreCase("pixanimator")) {
            return app_icon_pixanimator;
        } else if (app.equalsIgnoreCase("lanritro")) {
            return app_icon_lanritro;
        } else {
            return app_icon_playicon;
        }
    }

    /**
     * Unknown names give "", which Uri.parse turns into an empty URI in the market click listener.
     */
    private String getAppMarketConstant(String app) {

        String market_constant;
        if (app.equalsIgnoreCase("photomontager")) {
            market_constant = Constants.MarketPhotoMontager;
        } else if (app.equalsIgnoreCase("superphoto")) {
            market_constant = Constants.MarketSuperPhoto;
        } else if (app.equalsIgnoreCase("photofacer")) {
            market_constant = Constants.MarketPhotoFacer;
        } else if (app.equalsIgnoreCase("superbanner")) {
            market_constant = Constants.MarketSuperBanner;
        } else if (app.equalsIgnoreCase("pixanimator")) {
            market_constant = Constants.MarketPixAnimator;
        } else if (app.equalsIgnoreCase("lanritro")) {
            market_constant = Constants.MarketLanritro;
        } else {
            market_constant = "";
        }

        return market_constant;
    }

    /**
     * Known names are swapped for their display spelling, so "PIXANIMATOR" becomes "PixAnimator";
     * any other name is shown as given, after the made_with text.
     */
    private CharSequence getCreatedAppString(String app) {

        if (app.equalsIgnoreCase("photomontager")) {
            app = "PhotoMontager";
        } else if (app.equalsIgnoreCase("superphoto")) {
            app = "SuperPhoto";
        } else if (app.equalsIgnoreCase("photofacer")) {
            app = "PhotoFacer";
        } else if (app.equalsIgnoreCase("superbanner")) {
            app = "SuperBanner";
        } else if (app.equalsIgnoreCase("pixanimator")) {
            app = "PixAnimator";
        } else if (app.equalsIgnoreCase("lanritro")) {
            app = "Lanritro";
        }
        return getString(R.string.made_with) + " " + app;
    }

    /**
     * Shows the play icon, makes a tap on the preview box switch between pause and play, and
     * starts playback at once.
     */
    private void setVideoPreview() {
        icon_play.setVisibility(View.VISIBLE);
        user_creation_preview_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (vv.isPlaying()) {
                    stopVideo();
                } else {
                    playVideo();
                }
            }
        });
        playVideo();
    }

    protected void playVideo() {
        // After stopVideo pauses playback, isPlaying is false, so resuming sets the URI again and
        // reloads the video instead of continuing from the paused position.
        if (!vv.isPlaying()) {
            icon_play.setVisibility(View.GONE);
            previewProgress.setVisibility(View.VISIBLE);
            vv.setVisibility(View.VISIBLE);
            String selected_video = getUrlVideo(creation_id);
            vv.setVideoURI(Uri.parse(selected_video));
            // VideoView remembers this start request and plays once the video is prepared; the
            // prepared listener below also starts the player if it is still not playing.
            vv.start();
            vv.setMediaController(null);

            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    previewProgress.setVisibility(View.GONE);
                    // Looping restarts the video without a completion event; the completion
                    // listener restarts the player only while no error has been seen.
                    mp.setLooping(true);
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                }
            });

            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!mp.isPlaying() && !error) {
                        mp.start();
                    }
                }
            });

            vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Utils.log_e("videoview", "not supported video format");
                    error = true;
                    // Returning false lets VideoView carry on with its own error handling after
                    // the flag has been set.
                    return false;
                }
            });
        }
    }

    /**
     * Pausing keeps the player's position, but the next playVideo call replaces the URI.
     */
    protected void stopVideo() {
        vv.pause();
        icon_play.setVisibility(View.VISIBLE);
    }

    /**
     * On a cache hit the bitmap is shown at once and the spinner is hidden. On a miss an observer
     * is registered, and after the base doLoad has run it posts the hiding of the spinner to its
     * handler.
     */
    private void loadImage() {
        Utils.log_d("load image", "mImage " + mImage );
        Utils.log_d("load image", "previewProgress " + previewProgress );
        previewProgress.setVisibility(View.VISIBLE);
        selected_url = getUrlCreationImage(creation_id, creation_ext);
        Utils.log_i("preview", "creation " + selected_url);
        if (selected_url != null) {
            BitmapHelper bitmapHelper = BitmapHelper.getInstance();
            Bitmap bitmap = bitmapHelper.getBitmap(selected_url);

            // The spinner goes once the image is there.
            if (BitmapUtils.isBitmapValid(bitmap)) {
                mImage.setImageBitmap(bitmap);
                previewProgress.setVisibility(View.GONE);
            } else {
                // new Handler() binds to the looper of the calling thread, the UI thread here
                // because this runs from onActivityCreated, so the posted Runnable can touch the
                // progress view.
                BitmapObserver observer = new BitmapObserver(mImage, selected_url, new Handler()) {
                    @Override
                    protected void doLoad(BitmapHelper.BitmapRef ref, Bitmap bitmap) {
                        super.doLoad(ref, bitmap);
                        getHandler().post(new Runnable() { public void run() { previewProgress.setVisibility(View.GONE); } });
                    }
                };
                bitmapHelper.registerBitmapObserver(getActivity(), observer);
            }
        }
    }

    /**
     * Video always uses the "orig_" .mp4 file for the id.
     */
    private String getUrlVideo(String id) {
        return "http://cdn.creations.example/feature/orig_" + id + ".mp4";
    }

    /**
     * An mp4 creation gets its "lg_" still image, and any other extension gets "orig_"; the file
     * is always .jpg, so id "42" with ext "png" gives .../feature/orig_42.jpg.
     */
    private String getUrlCreationImage(final String id, String extension) {
        if (extension.equals("mp4")) {
            return "http://cdn.creations.example/feature/lg_" + id + ".jpg";
        } else {
            return "http://cdn.creations.example/feature/orig_" + id + ".jpg";
        }
    }
}
