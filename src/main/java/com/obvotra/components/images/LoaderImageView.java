/*
 * Shows one image in a FrameLayout, with a centred 50x50 indeterminate spinner stacked beneath it,
 * and loads that image by url from the BitmapHelper singleton cache. When the cache already holds
 * a valid bitmap for the url it is shown at once. Otherwise a BitmapObserver is registered that
 * later posts the bitmap to the image on the UI thread. instantiate runs from each constructor and
 * must fill mContext, mImage and mSpinner before any other method is called. destroy ends the
 * view's use.
 */
package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Utils;

public class LoaderImageView extends FrameLayout {


    // Shared with SpinnerLoaderImageView, whose instantiate fills them in place of this class's.
    protected Context mContext;
    protected ImageView mImage;
    public ProgressBar mSpinner;
    protected String imageUrl;
    private boolean maximize = true;
    private View overlay_bg;

    public LoaderImageView(Context context) {
        super(context);
        instantiate(context);
    }

    public LoaderImageView(Context context,AttributeSet attrSet){
        super(context, attrSet);
        instantiate(context);
    }

    public void instantiate(Context context) {
        mContext = context;
        // overlay_bg is still null while the constructor runs, so the real overlay reaches this
        // view only through setOverlayBg.
        mImage = new MaximizedImageView(mContext, overlay_bg);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50,50);
        params.gravity = Gravity.CENTER;
        mSpinner = new ProgressBar(mContext);
        mSpinner.setLayoutParams(params);
        mSpinner.setIndeterminate(true);
        // The spinner is added first, so the image, added after it, draws on top wherever both are
        // visible.
        addView(mSpinner);
        mSpinner.setVisibility(GONE);

        addView(mImage);

        setVisibility(VISIBLE);
    }
    public void setMaximize(boolean b){
        maximize = b;
    }

    /**
     * The cast holds only while mImage is the MaximizedImageView this class's instantiate builds.
     */
    public void setOverlayBg(View v){
        overlay_bg = v;
        ((MaximizedImageView)mImage).setOverlayBg(overlay_bg);
    }


    /**
     * imageUrl is kept so forceReload, getDrawable and destroy can look the same url up in the
     * cache again.
     */
    public void setImageBitmap(String url) {

        BitmapHelper bh = BitmapHelper.getInstance();

        Bitmap bitmap = bh.getBitmap(url);
        imageUrl = url;
        if (BitmapUtils.isBitmapValid(bitmap)) {
            mImage.setImageBitmap(bitmap);
        }
        else{
            Utils.log_i("loaderimage", "observer " + mImage + " url " + url + " mContext " +mContext);
            // The observer tags mImage with this url, so if another url is requested before this
            // load completes, this observer's post sees a different tag and is skipped.
            BitmapObserver observer = new BitmapObserver(mImage, url, new Handler());
            bh.registerBitmapObserver(mContext, observer);
        }

        mImage.setVisibility(VISIBLE);
        invalidate();
    }


    /**
     * Scales red, green and blue by contr with no offset and leaves alpha as is; with contr 1.5 a
     * red of 100 becomes 150, and 200 becomes 300, which is clamped to 255.
     */
    public ColorMatrix matrixContr(float contr) {
        ColorMatrix    cm = new ColorMatrix();

        cm.set(new float[] {
                contr, 0, 0, 0, 0,
                0, contr, 0, 0, 0,
                0, 0, contr, 0, 0,
                0, 0, 0, 1, 0});

        return cm;
    }

    /**
     * Repeats the url path of setImageBitmap(String) for the stored imageUrl, and also resets the
     * scale type to FIT_CENTER.
     */
    public void forceReload(){
        BitmapHelper bh = BitmapHelper.getInstance();

        Bitmap bitmap = bh.getBitmap(imageUrl);
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (BitmapUtils.isBitmapValid(bitmap)) {
            mImage.setImageBitmap(bitmap);
            Utils.log_i("loaderimage","reloaded " +bitmap +" url " + imageUrl);
        }
        else{
            BitmapObserver observer = new BitmapObserver(mImage, imageUrl, new Handler());
            Utils.log_i("loaderimage","reload observer " + mImage + " url " + imageUrl + " mContext " +mContext);
            bh.registerBitmapObserver(mContext, observer);
        }

        mImage.setVisibility(VISIBLE);
        invalidate();
    }


    public void setImageResource(int rid) {
        mImage.setImageResource(rid);
    }


    public void setCenterCrop() {
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public void setFitCenter() {
        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }


    /**
     * Any drawable counts, including one set by setImageResource, not just a bitmap loaded from
     * the url.
     */
    public boolean isLoaded(){
        return (mImage.getDrawable()!=null);
    }

    public Drawable getDrawable(){
        Drawable d =  mImage.getDrawable();
        // The cache is tried once with no observer registered, so the result can still be null
        // when the bitmap has not arrived yet.
        if (d==null) {
            Utils.log_e("getDrawable", "problem getting drawable " + imageUrl);
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap)) {
                mImage.setImageBitmap(bitmap);
                mImage.setVisibility(VISIBLE);
            }
        }

        return mImage.getDrawable();
    }


    public void setAlpha(int alpha){
        mImage.setAlpha(alpha);
    }

    /**
     * Expects the drawable to be a BitmapDrawable; any other type throws ClassCastException. After
     * this, mImage is null, so no other method may be called. A bitmap the cache holds for its
     * url is shared with other views and is not recycled.
     */
    public void destroy() {
        Bitmap b = null;
        BitmapDrawable db = null;
        if (mImage != null) {
            db = ((BitmapDrawable) (mImage.getDrawable()));
        }
        if (db!=null){
            b = db.getBitmap();
        }
        if (b!=null && b != BitmapHelper.getInstance().getBitmap(imageUrl)){
            b.recycle();
        }
        mImage=null;
        mContext=null;
    }

    public void setScaleType(ImageView.ScaleType type){
        mImage.setScaleType(type);
    }

    /**
     * Hides the spinner so that it stops showing once a bitmap is set directly.
     */
    public void setImageBitmap(Bitmap bmp){
        mSpinner.setVisibility(GONE);
        mImage.setImageBitmap(bmp);
        mImage.setVisibility(VISIBLE);
    }

    public void hideImage(){
        // INVISIBLE keeps both children's layout space, so the view keeps its size while blank.
        mImage.setVisibility(INVISIBLE);
        mSpinner.setVisibility(INVISIBLE);
    }

    public void setSpinner() {
        mSpinner.setVisibility(VISIBLE);
        mImage.setVisibility(INVISIBLE);
    }

}
