package com.obvotra.components.utils.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the angle of the line through the first two fingers. getRotationDegreesDelta is the
 * previous angle minus the current one, in degrees within -180..180, so turning the fingers
 * clockwise on screen gives a negative delta. The previous angle moves on when onRotate returns
 * true, and is taken again when a finger goes down or up.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
        boolean onRotateBegin(RotateGestureDetector detector);
        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private float mPrevAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            mPrevAngle = angle(event, -1);
            if (!mInProgress)
                mInProgress = mListener.onRotateBegin(this);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (event.getPointerCount() > 2)
                mPrevAngle = angle(event, event.getActionIndex());
            else
                end();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mInProgress && event.getPointerCount() > 1) {
                float a = angle(event, -1);
                mDelta = mPrevAngle - a;
                if (mDelta > 180)
                    mDelta -= 360;
                else if (mDelta < -180)
                    mDelta += 360;
                if (mListener.onRotate(this))
                    mPrevAngle = a;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            end();
            break;
        }
        return true;
    }

    public float getRotationDegreesDelta() {
        return mDelta;
    }

    private void end() {
        if (mInProgress)
            mListener.onRotateEnd(this);
        mInProgress = false;
    }

    /** Angle in degrees of the line from the first to the second pointer, leaving out index skip. */
    private static float angle(MotionEvent event, int skip) {
        int i0 = skip == 0 ? 1 : 0;
        int i1 = skip == 0 || skip == 1 ? 2 : 1;
        return (float) Math.toDegrees(Math.atan2(event.getY(i1) - event.getY(i0),
                event.getX(i1) - event.getX(i0)));
    }
}
