package com.obvotra.components.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.images.wasp.BitmapHelper;

import java.lang.ref.SoftReference;

/**
 * Helper class for storing, creating and returning frame animation instances.
 * This class used as a singleton.
 */
@SuppressLint("NewApi")
public class AnimationsContainer {
    /**
     * The lazy singleton is not synchronized, so call getInstance from one thread only.
     */
    private static AnimationsContainer mInstance;
    private int[] mProgressAnimFrames = {R.drawable.lanritro_icon,
    	R.drawable.photofacer_icon, R.drawable.superphoto_icon};
    
    private int[] mSplashAnimFrames = {R.drawable.lanritro,
        	R.drawable.photofacer, R.drawable.superphoto};    
    
    public int FPS = 30;
  
    public static AnimationsContainer getInstance() {
        if (mInstance == null) {
            mInstance = new AnimationsContainer();
        }
        return mInstance;
    }
  
    private AnimationsContainer() {
    	
    }

    /**
     * Create an animation from the default progress frames.
     */
    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
        // At 15 fps each frame lasts 1000 / 15 = 66 ms, since integer division drops the
        // remainder.
        return new FramesSequenceAnimation(imageView, mProgressAnimFrames, 15);
    }

    /**
     * Create an animation from the given parameters.
     */
    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView,
    		int[] animFrames, int fps) {
        return new FramesSequenceAnimation(imageView, animFrames, fps);
    }

    /**
     * Create an animation from the given frames at the default rate.
     */
    public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView,
    		int[] animFrames) {
        return new FramesSequenceAnimation(imageView, animFrames, 
        		15);
    }

    /**
     * Create an animation from the default splash frames.
     */
    public FramesSequenceAnimation createSplashAnim(ImageView imageView) {
        return new FramesSequenceAnimation(imageView, mSplashAnimFrames, 15);
    }

    /*
     * This class manages animation drawn on an imageView
     * It accepts array of drawable ids and imageView to animate at.
     */
    public class FramesSequenceAnimation {
    	
    	private int[] mFrames;
    	private int mIndex;
    	private boolean mShouldRun;
    	private boolean mIsRunning;
    	/**
    	 * A soft reference keeps the animation from holding the ImageView alive. Once the
    	 * reference is cleared, the loop stops on its next tick.
    	 */
    	private SoftReference<ImageView> mSoftReferenceImageView;
    	private Handler mHandler;
    	private int mDelayMillis;
    	private BitmapFactory.Options mBitmapOptions;
		private Bitmap mBitmap = null;
		
    	public FramesSequenceAnimation(ImageView imageView, 
    			int[] frames, int fps) { 
    		// The Handler binds to the constructing thread's Looper, and every frame is posted
    		// there. Construct the animation on the UI thread.
    		mHandler = new Handler();
    		mFrames = frames;
    		// The index starts at -1 so the first getNext returns frame 0.
    		mIndex = -1;
    		mSoftReferenceImageView = new SoftReference<ImageView>(imageView);
    		mShouldRun = false;
    		mIsRunning = false;
    		// fps must be positive, because 0 throws ArithmeticException. For example, 30 fps
    		// gives 33 ms per frame.
    		mDelayMillis = 1000 / fps;
    		
    		// frames must not be empty. The first frame is shown right away, before start is
    		// called.
    		imageView.setImageResource(mFrames[0]);
    	}
 
    	/**
    	 * The index wraps around. With 3 frames the sequence is 0, 1, 2, 0, and so on.
    	 */
    	private int getNext() {
    		mIndex++;
    		if( mIndex >= mFrames.length ) {
    			mIndex = 0;
    		}    		
    		return mFrames[mIndex];
    	}
    	
    	public synchronized void start() {
    		mShouldRun = true;
    		if( mIsRunning ) {
    			return;
    		}
    			
    		Runnable runnable = new Runnable() {
    			@Override
    			public void run() {
    				ImageView imageView = mSoftReferenceImageView.get();
    				// stop only takes effect here, on the next tick. Clearing mIsRunning lets a
    				// later start launch the loop again.
    				if (!mShouldRun || imageView == null) {
    					mIsRunning = false;
    					return;
    				}
    				
    				mIsRunning = true;
    				// The next tick is scheduled before drawing. While the view is hidden the loop
    				// keeps ticking but does not advance the frame index.
    				mHandler.postDelayed(this, mDelayMillis);
   
    				if (imageView.isShown()) {
    					int imageRes = getNext(); 
    		    		if( mBitmap != null ) {
    		    			Bitmap bitmap = null;
    		    			try {
    		    				bitmap = BitmapHelper.getInstance().decodeResource(
        								imageView.getResources(), imageRes, mBitmapOptions);
    		    			} catch(Exception e) {
    		    				Utils.log_printStackTrace(e);
    		    			}

    						if (bitmap != null) {
    							imageView.setImageBitmap(bitmap);
    	    				} else {
    	    					imageView.setImageResource(imageRes);
    	    					mBitmap.recycle();
    	    					mBitmap = null;
    	    				}
    		    		} else {
    		    			imageView.setImageResource(imageRes);
    		    		}
    				}
    			}
    		};
    		
    		// Running from now on, so a second start before the first tick posts no second loop.
    		mIsRunning = true;
    		mHandler.post(runnable);
    	}
    	
    	public synchronized void stop() {
    		// This only clears the flag, so the final frame may still be drawn up to one delay
    		// later.
    		mShouldRun = false;
    	}
    }
}
