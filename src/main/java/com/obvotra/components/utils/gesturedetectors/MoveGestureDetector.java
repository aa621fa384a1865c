package com.obvotra.components.utils.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focal point (the mean position) of all fingers on the screen. getFocusDelta is how
 * far it went since the last onMove that returned true. A finger going down or up moves the
 * focal point without any movement, so the reference point is taken again then.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);
        boolean onMoveBegin(MoveGestureDetector detector);
        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }
        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener mListener;
    private boolean mInProgress;
    private PointF mPrevFocus;
    private final PointF mFocusDelta = new PointF();

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mPrevFocus = focus(event, -1);
            mInProgress = mListener.onMoveBegin(this);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mPrevFocus = focus(event, -1);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mPrevFocus = focus(event, event.getActionIndex());
            break;
        case MotionEvent.ACTION_MOVE:
            if (mInProgress) {
                PointF f = focus(event, -1);
                mFocusDelta.set(f.x - mPrevFocus.x, f.y - mPrevFocus.y);
                if (mListener.onMove(this))
                    mPrevFocus = f;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mInProgress)
                mListener.onMoveEnd(this);
            mInProgress = false;
            break;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return mFocusDelta;
    }

    /** Mean position of the event's pointers, leaving out the one at index skip (-1: none). */
    private static PointF focus(MotionEvent event, int skip) {
        float x = 0, y = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            x += event.getX(i);
            y += event.getY(i);
            n++;
        }
        return new PointF(x / n, y / n);
    }
}
