/*
 * FrameLayout that clips its drawing to a rounded rectangle matching its current size.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundedThumb extends FrameLayout {
    private Path clipPath = new Path();
    /**
     * Width and height are 0 during field initialization, so this starts empty and is resized in
     * onDraw.
     */
    private RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());

    // A FrameLayout skips onDraw without a background, and the clip is set there.
    {
        setWillNotDraw(false);
    }

    public RoundedThumb(Context context) {
        super(context);
    }

    public RoundedThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedThumb(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw so size changes are picked up.
        clipPath.reset();
        this.rect.set(0, 0, this.getWidth(), this.getHeight());
        // Radius in raw pixels, not scaled for screen density.
        float radius = 15.0f;
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Applied before super.onDraw, so what is drawn afterwards on this canvas stays inside the
        // rounded shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
