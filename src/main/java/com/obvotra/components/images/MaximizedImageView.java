package com.obvotra.components.images;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that fits its image as large as its bounds allow, keeping the aspect ratio. The
 * overlay background view, if any, is sized to the image as drawn.
 */
public class MaximizedImageView extends ImageView {

    private View overlayBg;

    public MaximizedImageView(Context context, View overlayBg) {
        super(context);
        this.overlayBg = overlayBg;
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setOverlayBg(View v) {
        overlayBg = v;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable d = getDrawable();
        if (overlayBg == null || d == null) {
            return;
        }
        RectF drawn = new RectF(d.getBounds());
        getImageMatrix().mapRect(drawn);
        int width = Math.round(drawn.width());
        int height = Math.round(drawn.height());
        ViewGroup.LayoutParams params = overlayBg.getLayoutParams();
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            overlayBg.setLayoutParams(params);
        }
    }
}
