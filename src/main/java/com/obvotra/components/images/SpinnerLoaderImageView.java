package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Its instantiate fills the parent's mContext, mImage and mSpinner, so the parent's methods, the
 * url loading among them, work on this class's spinner and image.
 */
public class SpinnerLoaderImageView extends LoaderImageView {

    public SpinnerLoaderImageView(Context context,AttributeSet attrSet){
        super(context,attrSet);
    }

    public SpinnerLoaderImageView(Context context){
        super(context);
    }

    /**
     * LoaderImageView's constructor calls instantiate, so this override runs once, from
     * super(...), and adds this class's spinner and image.
     */
    public void instantiate(Context context) {
        mContext = context;

        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(fill);


        mImage = new ImageView(mContext);


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50,50);
        params.gravity = Gravity.CENTER;
        mSpinner = new ProgressBar(mContext);
        mSpinner.setLayoutParams(params);
        mSpinner.setIndeterminate(true);

        addView(mSpinner);

        addView(mImage);
    }

    public void setImageBitmap(Bitmap bmp){
        // The null check covers calls made after destroy clears mSpinner.
        if (mSpinner!=null) {
            mSpinner.setVisibility(GONE);
        }
        mImage.setImageBitmap(bmp);
        mImage.setVisibility(VISIBLE);
    }

    public void setSpinner() {
        if (mSpinner!=null) {
            mSpinner.setVisibility(VISIBLE);
        }
        mImage.setVisibility(INVISIBLE);
    }

    public void setImageResource(int rid) {
        mImage.setImageResource(rid);
    }

    public void setCenterCrop() {
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public Drawable getDrawable(){
        return mImage.getDrawable();
    }

    public void setAlpha(int alpha){
        mImage.setAlpha(alpha);
    }

    /**
     * Same BitmapDrawable expectation as the parent. It also clears mSpinner, so later setSpinner
     * calls skip the spinner.
     */
    public void destroy() {
        super.destroy();
        mSpinner=null;
    }
}
