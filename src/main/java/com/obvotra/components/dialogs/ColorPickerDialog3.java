/*
 * Builds a colour picker in code. One HSV array is the shared state. Touches on PickerView write
 * into it, then refresh the preview bar and redraw the view. OK converts the array to a colour for
 * the listener. mPreview is created after PickerView is added but before any touch can reach it,
 * and the touch handler relies on that.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

/**
 * Picks an opaque colour: a saturation/value square for the current hue and a hue strip beside it,
 * a preview bar below and OK, which hands the colour to the listener and closes the dialog. The
 * initial colour's alpha is dropped, so Color.TRANSPARENT starts at black.
 */
public class ColorPickerDialog3 extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    /**
     * Hue 0 to 360, then saturation and value 0 to 1. The square, the preview and OK all read this
     * array.
     */
    private final float[] mHsv = new float[3];
    private View mPreview;

    public ColorPickerDialog3(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        // colorToHSV ignores alpha, so any initial alpha is lost.
        Color.colorToHSV(initialColor, mHsv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        int pad = Utils.dpToPixels(c, 10);
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        // The square's side is 200dp.
        layout.addView(new PickerView(c, Utils.dpToPixels(c, 200)));

        mPreview = new View(c);
        mPreview.setBackgroundColor(Color.HSVToColor(mHsv));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPixels(c, 40));
        lp.topMargin = pad;
        layout.addView(mPreview, lp);

        Button ok = new Button(c);
        ok.setText(R.string.ok_normal);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener receives the current HSV as an opaque colour.
                mListener.colorChanged(Color.HSVToColor(mHsv));
                dismiss();
            }
        });
        layout.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** The square (side size) on the left, the hue strip (hue 0 at the top) on the right. */
    private class PickerView extends View {
        private final int size, gap, strip;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Shader hueShader, valueShader;
        private boolean touchingStrip;

        PickerView(Context c, int size) {
            super(c);
            this.size = size;
            // For size 600px, gap is 30 and strip is 100, so the view is 730px wide.
            gap = size / 20;
            strip = size / 6;
            int[] hues = new int[7];
            // Stops at hues 0, 60, … 300, then 360 % 360 = 0, so the strip runs red to red.
            for (int i = 0; i < 7; i++)
                hues[i] = Color.HSVToColor(new float[] {i * 60 % 360, 1, 1});
            hueShader = new LinearGradient(0, 0, 0, size, hues, null, Shader.TileMode.CLAMP);
            // Goes from transparent at the top to black at the bottom, darkening the saturation
            // layer with depth (value).
            valueShader = new LinearGradient(0, 0, 0, size, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);
            paint.setStrokeWidth(Utils.dpToPixels(c, 2));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always takes its fixed size.
            setMeasuredDimension(size + gap + strip, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            // White on the left to the full-strength hue on the right gives saturation along x. It
            // is rebuilt on each draw because the hue changes.
            paint.setShader(new LinearGradient(0, 0, size, 0, Color.WHITE,
                    Color.HSVToColor(new float[] {mHsv[0], 1, 1}), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, size, size, paint);
            paint.setShader(valueShader);
            canvas.drawRect(0, 0, size, size, paint);
            paint.setShader(hueShader);
            canvas.drawRect(size + gap, 0, size + gap + strip, size, paint);

            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            // The marker is black on bright colours and white on dark ones.
            paint.setColor(mHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            // For saturation 0.5, value 0.25 and size 600, the marker sits at (300, 450).
            canvas.drawCircle(mHsv[1] * size, (1 - mHsv[2]) * size, strip / 4f, paint);
            paint.setColor(Color.BLACK);
            // For hue 180 and size 600, the line is at y 300.
            float y = mHsv[0] / 360 * size;
            canvas.drawLine(size + gap, y, size + gap + strip, y, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                touchingStrip = event.getX() > size;
            // Clamped to 0..1, so dragging above the top gives fy 0.
            float fx = Math.max(0, Math.min(1, event.getX() / size));
            float fy = Math.max(0, Math.min(1, event.getY() / size));
            if (touchingStrip) {
                // For example, fy 0.5 sets hue 180.
                mHsv[0] = fy * 360;
            } else {
                mHsv[1] = fx;
                mHsv[2] = 1 - fy;
            }
            mPreview.setBackgroundColor(Color.HSVToColor(mHsv));
            invalidate();
            // Returning true claims the gesture, so the MOVE events keep coming.
            return true;
        }
    }
}
