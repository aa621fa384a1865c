/*
 * Dialog that lets the user pick a photo from the gallery, the camera or a Facebook picker
 * activity, and passes the chosen file path to its owner Adjust activity. Each button starts an
 * activity for result from the owner activity with one of the request codes below. The results
 * therefore arrive at the owner, which has to pass them to handleActivityResult. That method turns
 * each result into a file path and calls setNewImageInfo, which writes the path into the owner and
 * closes the dialog.
 */
package com.lanritro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvotra.components.facebook.Fb;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.wasp.IOUtils;
import com.obvotra.components.utils.Utils;

import java.io.InputStream;

public class SimplePickPhotoDialog extends Dialog {

    /**
     * handleActivityResult tells the three pick results apart by these request codes.
     */
    protected static final int GALLERY = 440;
    protected static final int CAMERA = 441;
    protected static final int FACEBOOK = 442;

    private static final String TAG = "PickPhotoDialogAbs";

    private Button btnGallery, btnCamera, btnFacebook;

    /**
     * Static: the camera target uri set before launch is read back in handleActivityResult.
     */
    public static Uri selectedImageUri;
    private String selected_photo_url;

    public ImageView view;
    PointF start = new PointF();
    PointF end = new PointF();
    Float scale = 1f;
    Matrix oldMatrix = new Matrix();
    Matrix matrix = new Matrix();
    Boolean fromCamera = false;
    Toast t = null;
    int from = 1;

    public SimplePickPhotoDialog(Activity a) {
        super(a);

        // The window feature is requested before setContentView, as Android requires.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_pickphoto_dialog);

        setOwnerActivity(a);
        setPhotoButtons();

    }

    /**
     * set the listener for the buttons
     */
    private void setPhotoButtons(){

        btnGallery = (Button)findViewById(R.id.gallery);
        btnGallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent i = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                i.setType("image/*");
                getOwnerActivity().startActivityForResult(i, GALLERY);
            }
        });

        btnCamera = (Button)findViewById(R.id.camera);
        btnCamera.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try {
                    // The camera writes its image to this uri, passed as EXTRA_OUTPUT, instead of
                    // returning the image in the result data.
                    selectedImageUri = Utils.getStaticPhotoUri(getOwnerActivity());

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
                    getOwnerActivity().startActivityForResult(cameraIntent, CAMERA);
                } catch (Exception e) {
                    Utils.log_e("camera", "error accesing camera");
                }
            }
        });

        btnFacebook = (Button)findViewById(R.id.facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                Intent myIntent = new Intent(getOwnerActivity(), Fb.class);
                getOwnerActivity().startActivityForResult(myIntent, FACEBOOK);
            }
        });

    }

    /**
     * Returns true when one of this dialog's requests was handled; a non-OK result or an unknown
     * code returns false. After an exception the dialog is dismissed and false is returned,
     * because the later request-code checks do not match.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.log_i("main", "request code " + requestCode+" result "+resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY) {
                try {
                    selectedImageUri = data.getData();
                    selected_photo_url = Utils.getPath(getContext(), selectedImageUri);
                    Utils.log_i("main", "selected image " + selectedImageUri);
                    // For these photo providers the content is copied into a timestamped cache
                    // file, and that file's path replaces the one looked up above.
                    if (selectedImageUri.toString().contains("gallery3d.provider/picasa") ||
                            selectedImageUri.toString().contains("com.google.android.apps.photos.content")){
                        InputStream is = getOwnerActivity().getContentResolver().openInputStream(selectedImageUri);
                        String tempImagePath = IOUtils.getCacheDirectory(getContext())+"/content_temp"+System.currentTimeMillis();
                        boolean correct = ImageUtils.saveBitmapFromInputStream(is, selectedImageUri.toString(), tempImagePath);
                        // On a failed copy the user sees an error and true is returned without
                        // calling setNewImageInfo, so the dialog stays open.
                        if (!correct){
                            Toast.makeText(getContext(), getContext().getString(R.string.picasa_error), Toast.LENGTH_SHORT).show();
                            selected_photo_url = "";
                            return true;
                        }
                        selected_photo_url = tempImagePath;
                    }

                    setNewImageInfo(selected_photo_url);
                    return true;
                } catch (Exception e) {
                    Toast.makeText(getContext(), getContext().getString(R.string.select_error), Toast.LENGTH_SHORT).show();
                    selected_photo_url = "";
                    Utils.log_printStackTrace(e);
                    this.dismiss();
                }
            }

            if (requestCode == CAMERA) {

                Utils.log_d(TAG,"uri "+selectedImageUri);
                // A null uri is replaced with the same static photo uri the camera button used.
                if (selectedImageUri == null){
                    selectedImageUri = Utils.getStaticPhotoUri(getOwnerActivity());
                }
                try {
                    selected_photo_url = Utils.getPath(getContext(), selectedImageUri);

                    setNewImageInfo(selected_photo_url);
                    Utils.log_i("main", "selected image " + selectedImageUri);
                    return true;
                }catch (Exception e){
                    Toast.makeText(getContext(), "Error!", Toast.LENGTH_SHORT).show();
                    Utils.log_printStackTrace(e);
                    this.dismiss();
                }
            }

            if (requestCode == FACEBOOK) {
                // The Facebook picker returns the photo in the "chosenPhoto" extra.
                selected_photo_url = data.getStringExtra("chosenPhoto");

                setNewImageInfo(selected_photo_url);

                return true;
            }
        }

        return false;
    }

    /**
     * The owner activity must be Adjust; the path goes into its chosenPhoto field before the
     * dialog closes.
     */
    public void setNewImageInfo(String path){
        ((Adjust)getOwnerActivity()).chosenPhoto = path;
        this.dismiss();
    }

}
