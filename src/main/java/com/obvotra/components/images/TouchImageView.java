package com.obvotra.components.images;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers and pan with one. The image starts as its scale
 * type draws it; the first gesture takes over that placement in a matrix.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private PointF last = new PointF();
    /** Zoom relative to the fitted image, 1 to MAX_ZOOM. */
    private float zoom = 1f;
    private boolean movement = true;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * false leaves touches to the default ImageView handling: no zoom, no pan.
     */
    public void setMovement(boolean movement) {
        this.movement = movement;
    }

    /**
     * Back to the image fitted in the view, e.g. after the view's size changed.
     */
    public void restartView() {
        zoom = 1f;
        matrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * @return {left, top, width, height} of the drawn image in view pixels; zeros with no image.
     */
    public int[] getImagePosition() {
        RectF drawn = getDrawnRect(getImageMatrix());
        if (drawn == null) {
            return new int[4];
        }
        return new int[] {Math.round(drawn.left + getPaddingLeft()), Math.round(drawn.top + getPaddingTop()),
                Math.round(drawn.width()), Math.round(drawn.height())};
    }

    private RectF getDrawnRect(Matrix m) {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(d.getBounds());
        m.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!movement || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            zoom = 1f;
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Panning goes on from the finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    last.set(event.getX(), event.getY());
                }
                break;
        }
        keepInView();
        setImageMatrix(matrix);
        return true;
    }

    /**
     * An image smaller than the view is centred on that axis; a larger one may not leave a gap at
     * its edges.
     */
    private void keepInView() {
        RectF drawn = getDrawnRect(matrix);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        matrix.postTranslate(correction(drawn.left, drawn.right, width), correction(drawn.top, drawn.bottom, height));
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
