/*
 * Provides a dialog base that lets the user choose a photo for an effect from the gallery, the
 * camera or the Fb activity, shows a preview of it and hands the result to subclass hooks. The
 * owning activity launches each source with startActivityForResult and must pass its
 * onActivityResult arguments to handleActivityResult. That method resolves a file path, stores it
 * in selected_photo_url, calls setNewImageInfo and refreshes the preview. The layout has two
 * panels: a button panel for picking a source and a preview panel. updateDialog and
 * selectPhotoDialog switch between them, and subclasses supply thumbnails, mask handling and any
 * extra request codes.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.activities.FingerPaintActivity;
import com.obvotra.components.facebook.Fb;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Masks;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.InputStream;

/**
 * Subclasses must implement every abstract hook; when getMaskIndex returns
 * FingerPaintActivity.NO_MASK, the preview shows the photo itself rather than a mask area file.
 */
public abstract class PickPhotoDialogAbs extends Dialog {

    private static final String TAG = "PickPhotoDialogAbs";
    /**
     * Request codes passed to startActivityForResult and matched again in handleActivityResult;
     * any other code still reaches handleSpecificRequestCode.
     */
    public static final int GALLERY = 0, CAMERA=1, FACEBOOK=2, FINGERPAINT=12;
    /**
     * Static, so it is shared by all instances; the camera button stores the output URI here
     * before launch, and the CAMERA branch of handleActivityResult reads it back.
     */
    public static Uri selectedImageUri = null;
    public ImageView view;
    PointF start = new PointF();
    PointF end = new PointF();
    Float scale = 1f;
    Matrix oldMatrix = new Matrix();
    Matrix matrix = new Matrix();
    Boolean fromCamera = false;
    Toast t = null;
    private Button btnFacebook;
    private Button btnGallery;
    private Button btnCamera;
    private View btnTapToChange;
    /**
     * Path of the chosen photo; an empty string means no photo is chosen, and updateDialog uses it
     * to pick the visible panel.
     */
    private String selected_photo_url;
    int from = 1;
    /**
     * Set only when the constructor receives a non-empty effect id; show() displays nothing
     * without it.
     */
    private String effid;

    public PickPhotoDialogAbs(Activity context, String effect_id,
                              String effect_name, String description, String selected_photo_url) {
        super(context);
        // Android requires the no-title feature to be requested before setContentView adds
        // content, otherwise it throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pickphotodialog);
        // setSelectionInfo, called next, registers its observer through getOwnerActivity, so the
        // owner has to be set first.
        setOwnerActivity(context);
        this.selected_photo_url = selected_photo_url;
        Utils.log_i(TAG, "selected " + selected_photo_url + " effid " + effect_id);

        if (effect_id != null && !effect_id.equals("")) {
            effid = effect_id;
            //if the effid is set, load the effect info
            setSelectionInfo(effect_id, effect_name, description);
        }

        setPhotoButtons();
        setSpecificButtons();

        // If a photo is already chosen, the preview loads at once, and that load also runs
        // updateDialog; otherwise only the panels are set.
        if (selected_photo_url != null && !selected_photo_url.equals(""))
            loadImageThumb(context);
        else updateDialog();
    }

    @Override
    public void show() {
        Utils.log_d("mlm", "effid " + effid);
        // With no effect id the call returns without displaying the dialog; otherwise the preview
        // is reloaded just before it appears.
        if (effid != null && !effid.equals("")) {
            loadImageThumb(getOwnerActivity());
            super.show();
        }
    }

    /**
     * Previews the mask area file for the subclass's current mask index when one exists, else the
     * selected photo. For example, index NO_MASK with selected_photo_url "/sdcard/a.jpg" previews
     * that file.
     */
    public void loadImageThumb(Context context) {
        if (getMaskIndex() != FingerPaintActivity.NO_MASK) {
            File area = Masks.getInstance(context).getAreaFile(getMaskIndex());
            Utils.log_i(TAG, "selected area: " + area.getAbsolutePath());
            loadPhotoPreview(area.getAbsolutePath());
        }
        else
            loadPhotoPreview(selected_photo_url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every display, so the panels and the preview reflect any selection made while
        // the dialog was hidden.
        updateDialog();
        loadImageThumb(getContext());
    }

    public void setSelectionInfo (String effect_id, final String effect_name,
                                  final String description) {
        // The effect thumbnail comes from the shared BitmapHelper cache. If the cached bitmap is
        // not valid, a placeholder is shown and an observer for this view and URL is registered,
        // using a Handler bound to the calling thread's looper.
        BitmapHelper bh = BitmapHelper.getInstance();

        String thumb_url = getThumbUrl(effect_id);
        Bitmap thumb = bh.getBitmap(thumb_url);
        ImageView small_thumb = (ImageView) findViewById(R.id.effect_thumb);
        if (BitmapUtils.isBitmapValid(thumb))
            small_thumb.setImageBitmap(thumb);
        else {
            Bitmap no_thumb = bh.decodeResource(getContext().getResources(), R.drawable.no_thumb);
            small_thumb.setImageBitmap(no_thumb);
            BitmapObserver observer = new BitmapObserver(small_thumb, thumb_url, new Handler());
            bh.registerBitmapObserver(getOwnerActivity(), observer);
        }

        // A non-empty description can be seen only by tapping its view, which shows it as a long
        // centred toast; otherwise the view is removed from the layout.
        if (description != null && !description.equals("")) {
            findViewById(R.id.effect_description).setVisibility(View.VISIBLE);
            findViewById(R.id.effect_description).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast t = Toast.makeText(getOwnerActivity(), description, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        } else
            findViewById(R.id.effect_description).setVisibility(View.GONE);

        TextView title = (TextView) findViewById(R.id.effect_name);
        title.setText(effect_name);

        // Lets the subclass refresh its own views once the shared effect info has been set.
        updateDialogSpecific();
    }

    public abstract String getThumbUrl(String effect_id);

    public abstract void setNewImageInfo(String photoUrl);

    public abstract void handleSpecificRequestCode(int requestCode, int resultCode, Intent data);

    public abstract void updateDialogSpecific();

    public abstract void setSpecificButtons();

    public abstract void clearMask();

    public abstract void clearAndDeleteMask(String path);

    public abstract String loadMask();

    public abstract int getMaskIndex();

    /**
     * Calls updateDialog first, so the panel matches selected_photo_url before the preview box is
     * filled. It decodes the file with ImageUtils.decodeFile(file, 500, true) and tries once more
     * if the first result is null or recycled. If that still gives null, it clears the image info
     * with setNewImageInfo("") and returns to the source buttons; a null or empty path shows the
     * placeholder instead.
     */
    private void loadPhotoPreview(String photo) {
        updateDialog();

        ImageView preview_photo = (ImageView) findViewById(R.id.preview_photo);
        RelativeLayout preview_frame = (RelativeLayout) findViewById(R.id.preview_box);

        Utils.log_i(TAG, "load preview " + photo);

        if (photo != null && !photo.equals("")) {
            //Render a thumbnail on screen
            preview_frame.setVisibility(View.VISIBLE);

            Bitmap resized_photo = ImageUtils.decodeFile(new File(photo), 500, true);
            Utils.log_i(TAG, "resized " + resized_photo + ", isRecycled(): " + (resized_photo != null && resized_photo.isRecycled()));
            if (resized_photo != null && !resized_photo.isRecycled()) {
                preview_photo.setImageBitmap(resized_photo);
            } else {
                resized_photo = ImageUtils.decodeFile(new File(photo), 500, true);
                Utils.log_i(TAG, "resized " + resized_photo);
                if (resized_photo != null)
                    preview_photo.setImageBitmap(resized_photo);
                else {
                    setNewImageInfo("");
                    selectPhotoDialog();
                }
            }
        } else {
            preview_frame.setVisibility(View.VISIBLE);
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap no_thumb = bh.decodeResource(getContext().getResources(), R.drawable.no_thumb);
            preview_photo.setImageBitmap(no_thumb);
        }
    }

    /******** view methods **************/
    protected void updateDialog() {
        Utils.log_i(TAG, "update " + selected_photo_url);
        if (selected_photo_url != null && selected_photo_url.equals("")) {
            findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buttons_layout).setVisibility(View.GONE);
            findViewById(R.id.preview_panel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the source buttons whatever selected_photo_url holds; both a tap on the preview box
     * and a failed decode lead here.
     */
    protected void selectPhotoDialog() {
        findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

        findViewById(R.id.preview_panel).setVisibility(View.GONE);
    }

    private void setPhotoButtons() {
        /***** Gallery *****/
        btnGallery = (Button) findViewById(R.id.gallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                Utils.log_d(TAG, "ENTRO AL BUTTOM GALLERY");
                // Picks from the internal media store, filtered to image MIME types; the result
                // comes back to handleActivityResult under GALLERY.
                Intent i = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                i.setType("image/*");
                getOwnerActivity().startActivityForResult(i, GALLERY);
            }
        });

        /***** Camera *****/
        btnCamera = (Button) findViewById(R.id.camera);
        btnCamera.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                try {
                    // The URI is stored in the static field before launch because the CAMERA
                    // result reads the photo path from that field, not from the result intent. Any
                    // exception here is only logged, and no camera is started.
                    selectedImageUri = Utils.getStaticPhotoUri(getOwnerActivity());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            selectedImageUri);
                    getOwnerActivity().startActivityForResult(intent, CAMERA);
                } catch (Exception e) {
                    Utils.log_e("camera", "error accesing camera");
                }
            }
        });

        //	Facebook
        btnFacebook = (Button) findViewById(R.id.facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myIntent = new Intent(getOwnerActivity(), Fb.class);
                getOwnerActivity().startActivityForResult(myIntent, FACEBOOK);
            }
        });

        // Tapping the preview returns to the source buttons without clearing the current
        // selection.
        btnTapToChange = findViewById(R.id.preview_box);
        btnTapToChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                selectPhotoDialog();
            }
        });
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        // Reloads the preview whenever the panel is prepared, and always returns true so the panel
        // may show.
        Utils.log_d(TAG, "PREPAREEEEEEE DIALOGGGG!!!");
        loadImageThumb(getOwnerActivity());
        return true;
    }

    /**
     * Returns false only for a non-OK result code. After the built-in branches,
     * handleSpecificRequestCode receives every OK result whatever its request code, except when a
     * remote gallery copy fails and the method returns early.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean success = true;
        Utils.log_i("main", "request code " + requestCode + " result " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            //////////	Image gallery
            if (requestCode == GALLERY) {
                try {
                    Utils.log_d(TAG, "ENTRO AL GALLERY FROM RESULT");
                    selectedImageUri = data.getData();

                    selected_photo_url = Utils.getPath(getContext(), selectedImageUri);
                    Utils.log_i("main", "selected image " + selectedImageUri);

                    //It is not local or from gallery, copy to temporal path
                    if (selectedImageUri.toString().contains("gallery3d.provider/picasa")
                            || selectedImageUri.toString().contains("com.google.android.apps.photos.content")) {
                        InputStream is = getOwnerActivity().getContentResolver().openInputStream(selectedImageUri);
                        final String TEMP_IMAGE_NAME = "content_temp";
                        String tempImagePath = IOUtils.getCacheDirectory(getContext())+"/" + TEMP_IMAGE_NAME + System.currentTimeMillis();
                        boolean correct = ImageUtils.saveBitmapFromInputStream(is, selectedImageUri.toString(), tempImagePath);
                        if (!correct) {
                            Toast.makeText(getContext(), getContext().getString(R.string.picasa_error), Toast.LENGTH_SHORT).show();
                            selected_photo_url = "";
                            return success;
                        }
                        selected_photo_url = tempImagePath;
                    }
                    setNewImageInfo(selected_photo_url);

                    // When the subclass reports a mask area path, that file is previewed instead
                    // of the new photo.
                    String area_url = loadMask();
                    Utils.log_i(TAG, "area url: " + area_url);
                    if(area_url == null)
                        loadPhotoPreview(selected_photo_url);
                    else
                        loadPhotoPreview(area_url);
                }
                catch (Exception e) {
                    // Any failure while resolving or copying the gallery image clears the path,
                    // shows an error and dismisses the dialog.
                    Toast.makeText(getContext(), getContext().getString(R.string.select_error), Toast.LENGTH_SHORT).show();
                    selected_photo_url = "";
                    Utils.log_printStackTrace(e);
                    dismiss();
                }
            }

            //////////	Image camera
            if (requestCode == CAMERA) {
                Utils.log_d(TAG, "uri " + selectedImageUri);
                // The static URI can be null here, so it is rebuilt with the same
                // Utils.getStaticPhotoUri call used before launch.
                if (selectedImageUri == null)
                    selectedImageUri = Utils.getStaticPhotoUri(getOwnerActivity());

                try {
                    selected_photo_url = Utils.getPath(getContext(), selectedImageUri);
                    setNewImageInfo(selected_photo_url);

                    Utils.log_i("main", "selected image " + selectedImageUri);
                    loadPhotoPreview(selected_photo_url);
                    // A new camera or Fb photo drops any existing mask, whereas the gallery branch
                    // asks loadMask for one.
                    clearMask();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
                    Utils.log_printStackTrace(e);
                    dismiss();
                }
            }

            //	Image facebook
            if (requestCode == FACEBOOK) {
                selected_photo_url = data.getStringExtra("chosenPhoto");
                setNewImageInfo(selected_photo_url);
                loadPhotoPreview(selected_photo_url);
                clearMask();
            }

            handleSpecificRequestCode(requestCode, resultCode, data);
        } else {
            success = false;
        }

        return success;
    }
}
