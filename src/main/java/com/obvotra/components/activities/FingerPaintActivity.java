/*
 * Lets the user paint a mask with a finger over a photo shown in a TouchImageView, then writes
 * that mask, and optionally the painted part of the photo, as PNG files and passes control to
 * another activity. onCreate reads the intent extras, decodes the photo, sets up the stroke and
 * blur seek bars and the shared Paint, and adds a FingerPaintView over the image. The view's
 * onMeasure creates or reloads the view-sized maskBitmap, and its touch handling draws strokes
 * into it while widening the stroke bounding box held in minx, miny, maxx and maxy. go() turns
 * that box into fractions of the displayed image, writes the files, records them in Masks and then
 * finishes or starts the next activity. next_activity is assigned only by setResources, so it has
 * to be called before onCreate builds the outgoing intent.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.Hinter;
import com.obvotra.components.images.ImageUtils;
import com.obvotra.components.images.TouchImageView;
import com.obvotra.components.images.wasp.BitmapHelper;
import com.obvotra.components.images.wasp.BitmapObserver;
import com.obvotra.components.images.wasp.BitmapUtils;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.Masks;
import com.obvotra.components.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FingerPaintActivity extends ActionBarActivity {

		/**
		 * Log tag used by most log calls here.
		 */
		private static final String TAG = "FingerPaint";

	    /**
	     * Overlay view created in onCreate and added to glFrame. It is invalidated after a
	     * temporary mask is saved.
	     */
	    private FingerPaintView fingerpaint_view;

	    /**
	     * Shared by the live path drawn in onDraw and by the committed stroke in touch_up, so
	     * width, blur and erase changes affect both.
	     */
	    private Paint       mPaint;
	    private MaskFilter  mBlur;

	    /**
	     * Points at whichever of the view's two canvases is bound to maskBitmap. touch_up commits
	     * strokes through it, and clearPaintedMask rebinds it to a new bitmap.
	     */
	    private Canvas  mCanvas;
	    /**
	     * View-sized bitmap in view coordinates that holds the committed strokes. It stays
	     * transparent where nothing was painted.
	     */
	    private Bitmap  maskBitmap;
	    
	    /**
	     * Painted bounds as fractions of the displayed image's width and height. It is stored with
	     * the mask and turned back into view coordinates by loadMinRect.
	     */
	    private RectF minRect;
	    
	    /**
	     * getImagePosition() is read as {left, top, width, height} of the displayed image in view
	     * coordinates, because the right and bottom edges are computed as left + width and top +
	     * height.
	     */
	    private TouchImageView lens;
	    
	    /**
	     * Carries every original extra plus painted, index and go. When an area file is written,
	     * its chosenPhoto is replaced by that file's path.
	     */
	    private Intent nextActivityIntent;	    

	    // bounding box of the painted strokes, in view coordinates
	    private float minx = Float.MAX_VALUE;
	    private float miny = Float.MAX_VALUE;
	    private float maxy = Float.MIN_VALUE;
	    private float maxx = Float.MIN_VALUE;

	    /**
	     * The seek bar's maximum is MAX_STROKE_WIDTH and onProgressChanged adds 1, so the width
	     * ranges from 1 to 97 pixels.
	     */
	    private int strokeWidth = NORMAL_STROKE_WIDTH;
	    private static final int MAX_STROKE_WIDTH = 96;
	    private static final int NORMAL_STROKE_WIDTH = 28;
	    /**
	     * Set by any touch or by a reloaded mask, and cleared by reset. go() refuses to continue
	     * while it is false.
	     */
	    private boolean painted = false;
	    
	    /**
	     * Default stroke color. setColor replaces it only if called before onCreate creates
	     * mPaint.
	     */
	    private int color = 7935;
	    
	    /**
	     * Ids of the options menu items handled in onOptionsItemSelected.
	     */
	    private static final int PAINT_MENU_ID = Menu.FIRST;
	    private static final int ERASE_MENU_ID = Menu.FIRST + 1;
	    private static final int RESET_MENU_ID = Menu.FIRST + 2;
	    private static final int GO_MENU_ID = Menu.FIRST + 3;
	    
	    /**
	     * Mask slot in Masks. NO_MASK means none is chosen yet, and go() then asks Masks for a new
	     * index.
	     */
	    int index = NO_MASK;
	    
		Bitmap original_photo;
		private Class<?> next_activity;
		/**
		 * When true, go() writes only the mask file. Otherwise it also writes an area file holding
		 * the painted part of the photo.
		 */
		private boolean get_full_image;
		
	    /**
	     * When true, go() returns its intent as the result and finishes instead of starting
	     * next_activity. The "finish" extra can also set it.
	     */
	    private boolean finish;
	    /**
	     * When true, the written files are not registered through masks.addMask.
	     */
	    private boolean dont_save_mask;
	    private Masks masks;
	    private Masks.Mask mask;
	    
	    /**
	     * Sample size from the last region decode. It stays 0 until getBitmapRegion has computed
	     * one, and createPartialImageMaskFromOriginal writes nothing while it is 0.
	     */
	    private int samplesize;
	    
	    /**
	     * Stops go() from running twice at once. It is cleared in onResume and when nothing was
	     * painted.
	     */
	    private boolean going;
	    
		FrameLayout glFrame;
		
		String chosenEffect_Name;
		String chosenPhoto;
		String chosenEffect;
		
		Bitmap scaled_photo;
		
		/**
		 * Set by saveTempMask. It tells the next onMeasure to rebuild maskBitmap from the
		 * temporary file once.
		 */
		private boolean saved_temp_mask = false;
		
		/**
		 * Enables the blur seek bar and a BlurMaskFilter on mPaint. It has to be set before
		 * onCreate reads it.
		 */
		private boolean blur_enabled = false;

		/**
		 * Drops references to the large bitmaps and requests a collection. The bitmaps are not
		 * recycled here.
		 */
		private void cleanData() {
			maskBitmap = null;
			original_photo = null;
			scaled_photo = null;
			System.gc();
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			cleanData();
		}
		
		@Override
		public void onBackPressed(){
			super.onBackPressed();
			cleanData();
		}

		/**
		 * Has to run before onCreate, which builds nextActivityIntent from cls.
		 */
		public void setResources(Class<?> cls, boolean getfull, boolean finish) {
			next_activity = cls;
			
			get_full_image = getfull;
			
			this.finish = finish;
		}
		
		public void setBlur(boolean enable) {
			blur_enabled = enable;
		}
		
		public void setColor(int col) {
			color = col;
		}
		
		/**
		 * Saves the strokes relative to the image before the view is measured at the new size.
		 * onMeasure can then draw them back over the image's new position.
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
		    super.onConfigurationChanged(newConfig);
		    Utils.log_i("FingerPaint","Rotation");
		    if (painted) {
		    	saveTempMask();
		    	fingerpaint_view.invalidate();
		    }
		}
		
		/**
		 * Saves painted strokes to the temporary file so that onResume's requestLayout can reload
		 * them through onMeasure.
		 */
		@Override
		protected void onStop() {
		
			super.onStop();
			
			if (painted) {
	    		saveTempMask();
		    	fingerpaint_view.invalidate();
	    	}
		}
		
		/**
		 * Clamps the stroke box to the displayed image and stores it as fractions through
		 * saveMinRect, then copies the image-covered part of maskBitmap into a PNG the size of the
		 * displayed image. If any step throws, the painted mask is cleared and the index dropped.
		 */
		private void saveTempMask() {
			File mask = getTempMask();
			try {
				int[] imageDimension = lens.getImagePosition();
				Utils.log_i(TAG,"image "+imageDimension[0]+" "+imageDimension[1]+" "+imageDimension[2]+" "+imageDimension[3]);
				int x0 = imageDimension[0];
				int y0 = imageDimension[1];
				int x1 = imageDimension[2] + imageDimension[0];
				int y1 = imageDimension[3]+ imageDimension[1];
				
				int viewWidth = lens.getWidth();
				int viewHeight = lens.getHeight();
				
				// Worked example: image at left 40 and width 400, strokes from x 20 to 200. minx
				// becomes 40 and maxx stays 200.
				minx = Math.max(minx, x0);
				miny = Math.max(miny, y0);
				maxx = Math.min(maxx, x1);
				maxy = Math.min(maxy, y1);
				
				// Keeps the box's origin inside the view, even when no stroke has been made and
				// minx is still huge.
				int real_minx = Math.min((int) Math.max(0, minx), viewWidth);
				int real_miny = Math.min((int) Math.max(0, miny), viewHeight);
				
				// Continuing the example: the width is round(200 - 40) = 160, limited by the space
				// left in the view and never negative.
				int real_maxw = Math.max(Math.min(Math.round(maxx-real_minx),viewWidth-real_minx), 0);
				int real_maxh = Math.max(Math.min(Math.round(maxy-real_miny),viewHeight-real_miny), 0);
				
				// Continuing the example: the left fraction is (40 - 40) / 400 = 0 and the right
				// fraction is 160 / 400 = 0.4.
				float proportion_x0 = ((float) real_minx-x0) / imageDimension[2];
				float proportion_y0 = ((float) real_miny-y0) / imageDimension[3];
				float proportion_x1 = ((float) real_minx-x0+real_maxw) / imageDimension[2];
				float proportion_y1 = ((float) real_miny-y0+real_maxh) / imageDimension[3];
				saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);

				// r0 and r1 are the same size, so the mask is copied pixel for pixel, but shifted
				// so that the image's top-left corner becomes 0,0.
				Rect r0 = new Rect(x0, y0, x1, y1);
				Rect r1 = new Rect(0, 0, imageDimension[2], imageDimension[3]);
				
				Bitmap lImageMask = BitmapHelper.getInstance().createBitmap(imageDimension[2], imageDimension[3], Bitmap.Config.ARGB_8888);
				
				Canvas lImageMaskCanvas = new Canvas(lImageMask);
				
				lImageMaskCanvas.drawBitmap(maskBitmap, r0, r1, null);
				
				FileOutputStream out = new FileOutputStream(mask);

				lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
					
				lImageMask.recycle();
				
				saved_temp_mask = true;
			}catch (Exception e) {
				Utils.log_printStackTrace(e);
				clearPaintedMask();
				index = NO_MASK;
			}
		}

		/**
		 * TEMP_MASK is a reserved slot in Masks for the mask saved across rotation and stop.
		 */
		private File getTempMask() {
			return masks.getMaskFile(TEMP_MASK);
		}

		/**
		 * Clearing going lets GO work again after returning from the next activity. requestLayout
		 * leads to onMeasure, where a temporary mask is reloaded.
		 */
		@Override
		protected void onResume() {
			going = false;
			fingerpaint_view.requestLayout();
			super.onResume();
		}

		@SuppressLint("NewApi")
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // finish() does not return, so the rest of onCreate still runs.
	        if (next_activity==null) {
	        	Utils.log_e(TAG,"Wrong parameters");
	        	finish();
	        }
	        
	        setContentView(R.layout.fingerpaint);

	        Utils.setTitleSupport(this, getString(R.string.finger1),0);
			
			Bundle b = getIntent().getExtras();
			chosenPhoto = b.getString("chosenPhoto");
			
			// A given index is checked against Masks and reset if it is not found. Without one,
			// searchMask looks up a mask by the photo path.
			index = b.getInt("index",NO_MASK);
			
			boolean searchMask = b.getBoolean("searchMask",false);
			
			masks = Masks.getInstance(this);
			
			if (index!=NO_MASK) {
				mask = masks.findMaskByIndex(index);
				if (mask!=null) {
					Utils.log_d(TAG,"mask loaded index "+mask.index+" i "+mask.image_path+" a "+mask.area_path+" m "+mask.mask_path+" mr "+mask.minRect);
				} else {
					index = NO_MASK;
				}
			} else if (searchMask){
				mask = masks.findMask(chosenPhoto);
				if (mask!=null) {
					Utils.log_d(TAG,"mask found index "+mask.index+" i "+mask.image_path+" a "+mask.area_path+" m "+mask.mask_path+" mr "+mask.minRect);
					index = mask.index;
				}
			}
			
			Utils.log_d(TAG,"index loaded: "+index);
			
			painted = b.getBoolean("painted",false);
			if  (b.getBoolean("finish"))
				finish = true;
			
			dont_save_mask = b.getBoolean("dont_save_mask",false);
			
			// Every incoming extra is copied, so the next activity receives chosenPhoto, index and
			// the other flags as they came in.
			nextActivityIntent = new Intent(this, next_activity);
			nextActivityIntent.putExtras(b);
			
			nextActivityIntent.putExtra("painted", painted);
			

			Hinter.hinter_dialog(this, "fingermsg", getString(R.string.finger1), getString(R.string.finger2),getString(R.string.finger3));
			
			lens = (TouchImageView) findViewById(R.id.main_image);
			lens.setMovement(false);
	        
			original_photo = ImageUtils.decodeFile(chosenPhoto,700);
			
			if (original_photo==null) {
				Utils.log_e("fingerpaint","Error in selected picture");
				Toast.makeText(this,R.string.select_error,Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// A recycled result is decoded again from the file through the other decodeFile
				// overload.
				if (original_photo.isRecycled()) {
					original_photo = ImageUtils.decodeFile(new File(chosenPhoto),700, chosenPhoto,
							true);
				}
				BitmapHelper bh = BitmapHelper.getInstance();
				// A valid bitmap is shown directly. Otherwise a BitmapObserver for the lens and
				// photo path is registered with BitmapHelper.
				if (BitmapUtils.isBitmapValid(original_photo)) {
					lens.setImageBitmap(original_photo);
		    		lens.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    		lens.setAdjustViewBounds(true);
				} else {
					BitmapObserver observer = new BitmapObserver(lens,chosenPhoto, new Handler());
					bh.registerBitmapObserver(this, observer);
				}
				
				SeekBar seek = (SeekBar) findViewById(R.id.seekBar1);
				// The listener is attached after setProgress, so the initial progress does not
				// reach mPaint, which is created further down.
				seek.setMax(MAX_STROKE_WIDTH);
				seek.setProgress(NORMAL_STROKE_WIDTH);
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Adding 1 keeps the width above zero. Progress 0 gives 1 and progress 96
						// gives 97.
						strokeWidth = progress+1;
						mPaint.setStrokeWidth(strokeWidth);
					}
				});
				
				if (blur_enabled) {
					SeekBar seekBlur = (SeekBar) findViewById(R.id.seekBarBlur);
					findViewById(R.id.seekbar_blur).setVisibility(View.VISIBLE);
					// The initial progress of 5 matches the blur radius given to mPaint at
					// creation below.
					seekBlur.setMax(15);
					seekBlur.setProgress(5);
					TextView text = (TextView) findViewById(R.id.blur_text);
					text.setText(getString(R.string.blur)+":");
					seekBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
		
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) { }
		
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// BlurMaskFilter needs a radius above 0, so progress 0 removes the
							// filter instead.
							if (blur_enabled && progress>0) {
								mBlur = new BlurMaskFilter(progress, BlurMaskFilter.Blur.NORMAL);
								mPaint.setMaskFilter(mBlur);
							}
							else
								mPaint.setMaskFilter(null);
						}
					});
				}
				else {
					findViewById(R.id.seekbar_blur).setVisibility(View.GONE);
				}
				glFrame = (FrameLayout) findViewById(R.id.get_user_fingerpaint);
				FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
				fingerpaint_view = new FingerPaintView(this);
				
				// At 0.8 alpha the photo shows through the strokes. View.setAlpha exists only from
				// Honeycomb on.
				if (Constants.SDK>=Build.VERSION_CODES.HONEYCOMB){
					fingerpaint_view.setAlpha(0.8f);
	            }
				glFrame.addView(fingerpaint_view,params);
	 
		        // mPaint is created only after the photo loaded, so the seek bar listeners and
		        // menu actions rely on that branch having run.
		        mPaint = new Paint();
		        mPaint.setAntiAlias(true);
		        mPaint.setDither(true);
		        mPaint.setColor(color);
		        mPaint.setAlpha(0xFF);
		        mPaint.setStyle(Paint.Style.STROKE);
		        mPaint.setStrokeWidth(strokeWidth);
		        
		        if (blur_enabled) {
		        	mBlur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
		        	mPaint.setMaskFilter(mBlur);
		        }
			}
	    }
	    
	    /**
	     * Draws the committed maskBitmap with the stroke in progress on top, and commits each
	     * stroke into mCanvas when the finger lifts.
	     */
	    public class FingerPaintView extends View {
	        /**
	         * Moves of less than 1 pixel on both axes are ignored by touch_move.
	         */
	        private static final float TOUCH_TOLERANCE = 1;
	        private float mX, mY;
	        private Path mPath;
	        private Paint   mBitmapPaint;
	        /**
	         * Reused destination rectangle for drawing a reloaded mask over the image.
	         */
	        private Rect r1;
	        /**
	         * localCanvas backs a blank mask and lImageMaskCanvas a reloaded one. mCanvas is set
	         * to whichever onMeasure used last.
	         */
	        private Canvas localCanvas;
	        private Canvas lImageMaskCanvas;

	        public FingerPaintView(Context c) {
	            super(c);
	            mPath = new Path();
		        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		        r1 = new Rect(0, 0, 0, 0);
		        lImageMaskCanvas = new Canvas();
	    		localCanvas = new Canvas();
	        }

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
				int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
				int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

				// The mask bitmap is recreated when the view's size changes or a temp mask was
				// saved. Otherwise the one on screen keeps the strokes painted since it was made.
				Utils.log_i(TAG, "index "+index);
				if (maskBitmap != null && !saved_temp_mask && getWidth() == measuredWidth && getHeight() == measuredHeight)
					return;
				// With nothing to restore, a blank transparent mask the size of the view is
				// created.
				if (index == NO_MASK && !saved_temp_mask) {
					maskBitmap = BitmapHelper.getInstance().createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
					localCanvas.setBitmap(maskBitmap);
					mCanvas = localCanvas;
				} else {
					// reload a previously saved mask (stored or temporary) into a fresh bitmap
					maskBitmap = BitmapHelper.getInstance().createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);

					lImageMaskCanvas.setBitmap(maskBitmap);
					// A reloaded mask counts as painted, so go() accepts it without new strokes.
					painted = true;
					nextActivityIntent.putExtra("painted", painted);
						
					int[] imageDimension = lens.getImagePosition();
					Utils.log_i(TAG,"reload image "+imageDimension[0]+" "+imageDimension[1]+" "+imageDimension[2]+" "+imageDimension[3]);
					int x = imageDimension[0];
					int y = imageDimension[1];
					int x1 = imageDimension[2] + imageDimension[0];
					int y1 = imageDimension[3]+ imageDimension[1];
					File mask_file;
					// The temp file wins over the stored index. The flag is cleared below so the
					// temp mask is reloaded only once.
					if (saved_temp_mask) {
						mask_file = masks.getMaskFile(TEMP_MASK);
					}
					else
						mask_file = masks.getMaskFile(index);
					// If the file cannot be decoded, the new bitmap stays blank but painted
					// remains true.
					Bitmap old_mask = ImageUtils.decodeFile(mask_file,700,true);
					Utils.log_i(TAG,"old bitmap mask "+old_mask+" path "+mask_file);
					if (old_mask!=null) {
						// The stored mask is the displayed image's size at save time. It is
						// stretched over the image's current bounds so it follows the image after
						// a size or orientation change.
						r1.set(x, y, x1, y1);
						lImageMaskCanvas.drawBitmap(old_mask, null, r1, null);
						mask = masks.findMaskByIndex(index);
						// The temp mask's bounds are the minRect saved with it; a stored mask
						// brings its own.
						if (saved_temp_mask) {
							// minRect here is the one saveTempMask computed, so the stroke box is
							// rebuilt from fractions at the new image size.
							loadMinRect(x, y, imageDimension[2], imageDimension[3]);
						}
						else if (mask != null) {
							minRect = mask.minRect;
							loadMinRect(x, y, imageDimension[2], imageDimension[3]);
						}
					}
					saved_temp_mask = false;
					// Strokes from now on go into the reloaded bitmap.
					mCanvas = lImageMaskCanvas;
				}
			}
			
			
	        /**
	         * Nothing extra happens here, because the bitmap is sized in onMeasure.
	         */
	        @Override
	        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	            super.onSizeChanged(w, h, oldw, oldh);
	        }
	        
	        @Override
	        protected void onDraw(Canvas canvas) {
	            // maskBitmap has to exist before the first draw. onMeasure creates it, and
	            // measuring comes before drawing.
	            canvas.drawBitmap(maskBitmap, 0, 0, mBitmapPaint);

	            canvas.drawPath(mPath, mPaint);
	        }
	        
	        private void touch_start(float x, float y) {
	            mPath.reset();
	            mPath.moveTo(x, y);
	            mX = x;
	            mY = y;
	        }
	        /**
	         * Adds a quadratic curve whose control point is the last point and whose end is the
	         * midpoint, which smooths the line. Example: from 10,10 to 14,10, dx is 4, so
	         * quadTo(10, 10, 12, 10).
	         */
	        private void touch_move(float x, float y) {
	            float dx = Math.abs(x - mX);
	            float dy = Math.abs(y - mY);
	            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	                mX = x;
	                mY = y;
	            }
	        }
	        /**
	         * The final lineTo reaches the last real point, because the curves stop at midpoints.
	         */
	        private void touch_up() {
	            mPath.lineTo(mX, mY);
	            // commit the path to our offscreen
	            mCanvas.drawPath(mPath, mPaint);
	            // kill this so we don't double draw
	            mPath.reset();
	        }
	        
	        /**
	         * Every event, including a bare tap, widens the stroke box by strokeWidth around the
	         * touch point, so the line's thickness stays inside it. Example: a touch at 100,50
	         * with width 28 makes minx at most 72 and maxx at least 128.
	         */
	        @Override
	        public boolean onTouchEvent(MotionEvent event) {
	            float x = event.getX();
	            float y = event.getY();
	            
	            minx = Math.min(x-strokeWidth,minx);
	    		miny = Math.min(y-strokeWidth,miny);
	    		maxx = Math.max(strokeWidth+x,maxx);
	    		maxy = Math.max(strokeWidth+y,maxy);

	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                    touch_start(x, y);
	                    invalidate();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    touch_move(x, y);
	                    invalidate();
	                    break;
	                case MotionEvent.ACTION_UP:
	                    touch_up();
	                    invalidate();
	                    break;
	            }
	            painted = true;
	            nextActivityIntent.putExtra("painted", true);
	            
	            return true;
	        }
	    }

	    /**
	     * The going flag under synchronized keeps a second GO tap from writing the files twice.
	     */
	    private synchronized void go() {
	    		
    		if (going)
    			return;
    		
    		going = true;
    		
    		if (!painted) {
    			Toast.makeText(getBaseContext(), getString(R.string.finger2), Toast.LENGTH_SHORT).show();
    			
    			going = false;
    		}
    		else {
    			// A new slot is allocated only when no existing mask was loaded or found.
    			if (index == NO_MASK) {
    				Utils.log_d(TAG,"no mask index! generating one");
    				index = masks.getNewMaskFileIndex();
    			}
    			
    			Utils.log_d(TAG,"mask index "+index);
    			
    			File mask = masks.getMaskFile(index);
    			
    			File area = null;
    			if (!get_full_image)
    				area = masks.getAreaFile(index);
    	    
    			
    	    	nextActivityIntent.putExtra("index", index);
    	    	
		    	try {
		    		FileOutputStream maskout = new FileOutputStream(mask);
					// The full-image branch writes only the mask. minRect is whatever an earlier
					// saveTempMask or reloaded mask left, which can be null.
					if (get_full_image) {
						createFullImageMask(maskout);
						if (!dont_save_mask) {
							masks.addMask(index, chosenPhoto, mask.getAbsolutePath(),"", minRect);
						}
					} else {
						FileOutputStream areaout = new FileOutputStream(area);
						
						// From API 10 the area is cut from the full-resolution file with
						// BitmapRegionDecoder. Older versions cut it from the downsampled
						// original_photo.
						if (Constants.SDK>=Build.VERSION_CODES.GINGERBREAD_MR1){
							createPartialImageMaskFromOriginal(area,areaout);
						}
						else{
							createPartialImageMask(area,areaout);
						}
						
						// The area step runs first and sets minRect through saveMinRect, so
						// addMask records the new bounds.
						createFullImageMask(maskout);
						if (!dont_save_mask) {
							masks.addMask(index, chosenPhoto, mask.getAbsolutePath(), area.getAbsolutePath(), minRect);
						}
					}
				} catch (FileNotFoundException e) {
					// After this error the intent is still returned or started below.
					Utils.log_e("fgpaint","Error:file not found");
				}
				
				nextActivityIntent.putExtra("go", true);
				
				// Setting the result lets a caller that started this activity for a result receive
				// the same intent.
				setResult(RESULT_OK, nextActivityIntent);
		    	
		    	if (finish)
		    		finish();
		    	else
		    		startActivity(nextActivityIntent);
    		}
		}
		
		
		/**
		 * Crops the stroke box from the decoded original_photo, scaled from view pixels to photo
		 * pixels, then keeps only the pixels the mask covers. Example: photo 800 wide shown 400
		 * wide gives a proportion of 2, so a 40-pixel offset into the image becomes 80 photo
		 * pixels.
		 */
		private void createPartialImageMask(File area, FileOutputStream out) {
			Paint lDrawPaint = new Paint();
			// DST_IN keeps the photo already drawn only where the mask drawn over it has alpha, so
			// unpainted pixels become transparent.
			lDrawPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
			
			int[] imageDimension = lens.getImagePosition();
			int x0 = imageDimension[0];
			int y0 = imageDimension[1];
			int x1 = imageDimension[2] + imageDimension[0];
			int y1 = imageDimension[3]+ imageDimension[1];
			
			int viewWidth = lens.getWidth();
			int viewHeight = lens.getHeight();
			
			minx = Math.max(minx, x0);
			miny = Math.max(miny, y0);
			maxx = Math.min(maxx, x1);
			maxy = Math.min(maxy, y1);
			
			int real_minx = Math.min((int) Math.max(0, minx), viewWidth);
			int real_miny = Math.min((int) Math.max(0, miny), viewHeight);
			
			int real_maxw = Math.max(Math.min(Math.round(maxx-real_minx),viewWidth-real_minx), 0);
			int real_maxh = Math.max(Math.min(Math.round(maxy-real_miny),viewHeight-real_miny), 0);
			
			float proportion_x0 = ((float) real_minx-x0) / imageDimension[2];
			float proportion_y0 = ((float) real_miny-y0) / imageDimension[3];
			float proportion_x1 = ((float) real_minx-x0+real_maxw) / imageDimension[2];
			float proportion_y1 = ((float) real_miny-y0+real_maxh) / imageDimension[3];
			
			saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);
				
			// The output is the size of the box in view pixels, so the photo crop is scaled down
			// or up to that size.
			Bitmap lImageMask = BitmapHelper.getInstance().createBitmap(real_maxw, real_maxh, Bitmap.Config.ARGB_8888);
			
			Canvas lImageMaskCanvas = new Canvas(lImageMask);
			
			
			// One factor taken from the width is used for both axes, which assumes the displayed
			// image keeps the photo's aspect ratio.
			float proportion = (float) original_photo.getWidth()/imageDimension[2];
			int x = Math.round((real_minx-x0) * proportion);
			int y = Math.round((real_miny-y0) * proportion);
			int w = Math.round(real_maxw * proportion);
			int h = Math.round(real_maxh * proportion);
			
    		Utils.log_i(TAG,"image "+imageDimension[0]+" "+imageDimension[1]+" "+imageDimension[2]+" "+imageDimension[3]);
    		Utils.log_i(TAG,"x0 "+x0+" y0 "+y0+" x1 "+x1+" y1 "+y1);
        	Utils.log_i("fingerpaint", "orig.getW "+original_photo.getWidth()+" orig.getH "+original_photo.getHeight());
			Utils.log_i("fingerpaint","minx "+minx+" maxx "+maxx);
			Utils.log_i("fingerpaint","miny "+miny+" maxy "+maxy);
			Utils.log_i("fingerpaint","real_minx "+real_minx+" real_miny "+real_miny);
			Utils.log_i("fingerpaint","real_maxw "+real_maxw+" real_maxh "+real_maxh);
			Utils.log_i("fingerpaint","viewWidth "+viewWidth+" viewHeight "+viewHeight);
			Utils.log_i("fingerpaint","proportion "+proportion);
			Utils.log_i("fingerpaint","x "+x+" y "+y+" w "+w+" h "+h);

			Rect src_image_coord = new Rect(x,y,w+x,h+y);
			Rect src_mask_coord = new Rect(real_minx,real_miny,real_maxw+real_minx,real_maxh+real_miny);
			Rect dest_coord = new Rect(0,0,real_maxw,real_maxh);
			
			lImageMaskCanvas.drawBitmap(original_photo,src_image_coord,dest_coord,null);
			lImageMaskCanvas.drawBitmap(maskBitmap,src_mask_coord,dest_coord,lDrawPaint);
			
			lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			try {
				out.close();
			} catch (IOException e) {
				Utils.log_e("fgpaint","Error:IO exception");
			}
			
			lImageMask.recycle();

			// The next activity receives the cut-out area file as its photo.
			nextActivityIntent.putExtra("chosenPhoto", area.toString());
		}

		private void saveMinRect(float minCoordX, float minCoordY, float maxCoordX, float maxCoordY) {
			Utils.log_d(TAG,"savig minrect "+minCoordX+" "+minCoordY+" "+maxCoordX+" "+maxCoordY);
			minRect = new RectF(minCoordX, minCoordY, maxCoordX, maxCoordY);
		}
		
		/**
		 * Reverses saveMinRect for the image's current position. Example: left 40, width 400 and
		 * fraction 0.25 give minx 140.
		 */
		private void loadMinRect(int x, int y, int image_width, int image_height) {
			if (minRect!=null) {
				Utils.log_d(TAG,"loading minrect x "+x+" y "+y+" w "+image_width+" h "+image_height);
				Utils.log_d(TAG,"loading minrect minrect.l "+minRect.left+" minrect.t "+minRect.top+" minrect.r "+minRect.right+" minrect.b "+minRect.bottom);
				minx = x + image_width*minRect.left;
				miny = y + image_height*minRect.top;
				maxx = x + image_width*minRect.right;
				maxy = y + image_height*minRect.bottom;
				Utils.log_d(TAG,"updated min "+minx+" "+miny+" "+maxx+" "+maxy);
			}
		}

		/**
		 * Maps the stroke box to full-resolution file coordinates with getMaskRect, decodes just
		 * that region with a sample size, and rotates it upright. It then draws the region scaled
		 * into the output and masks it with DST_IN.
		 */
		private void createPartialImageMaskFromOriginal(File area, FileOutputStream out) {
			Paint lDrawPaint = new Paint();
			lDrawPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
			
			int[] imageDimension = lens.getImagePosition();
			int x0 = imageDimension[0];
			int y0 = imageDimension[1];
			int x1 = imageDimension[2] + imageDimension[0];
			int y1 = imageDimension[3]+ imageDimension[1];
			
			int viewWidth = lens.getWidth();
			int viewHeight = lens.getHeight();
			
			minx = Math.max(minx, x0);
			miny = Math.max(miny, y0);
			maxx = Math.min(maxx, x1);
			maxy = Math.min(maxy, y1);
			
			int real_minx = Math.min((int) Math.max(0, minx), viewWidth);
			int real_miny = Math.min((int) Math.max(0, miny), viewHeight);
			
			int real_maxw = Math.max(Math.min(Math.round(maxx-real_minx),viewWidth-real_minx), 0);
			int real_maxh = Math.max(Math.min(Math.round(maxy-real_miny),viewHeight-real_miny), 0);
			
			Utils.log_i("fingerpaint","minx "+minx+" maxx "+maxx);
			Utils.log_i("fingerpaint","miny "+miny+" maxy "+maxy);
			Utils.log_i("fingerpaint","real_minx "+real_minx+" real_miny "+real_miny);
			Utils.log_i("fingerpaint","real_maxw "+real_maxw+" real_maxh "+real_maxh);
			
			try {
				float proportion_x0 = ((float) real_minx-x0) / imageDimension[2];
				float proportion_y0 = ((float) real_miny-y0) / imageDimension[3];
				float proportion_x1 = ((float) real_minx-x0+real_maxw) / imageDimension[2];
				float proportion_y1 = ((float) real_miny-y0+real_maxh) / imageDimension[3];
				
				saveMinRect(proportion_x0, proportion_y0, proportion_x1, proportion_y1);
			}catch(Exception e) {						
				Toast.makeText(getBaseContext(), getString(R.string.error_short), Toast.LENGTH_SHORT).show();
				Utils.log_d(TAG, "ArithmeticException");
			}

			// The offsets passed are relative to the displayed image's top-left corner, not to the
			// view.
			Rect src = getMaskRect(real_minx - x0, real_miny - y0, real_maxw, real_maxh, imageDimension[2], chosenPhoto);

			Bitmap region = getBitmapRegion(src, chosenPhoto);
			
			int rect_width = src.width();
			int rect_height = src.height();

			int orientation = ImageUtils.getImageExifOrientation(chosenPhoto);

			// EXIF orientations 6 and 8 are rotated by 90 degrees, so width and height swap
			if (orientation==ExifInterface.ORIENTATION_ROTATE_90 | orientation==ExifInterface.ORIENTATION_ROTATE_270) {
				rect_width = src.height();
				rect_height = src.width();
			}
			
			Utils.log_i("fingerpaint",
					"src w" + src.width() + " h " + src.height());
			Utils.log_i("fingerpaint","rect w" + rect_width + " h " + rect_height);

			// Zero means no region decode has set a sample size. Then no area image is written and
			// chosenPhoto is left unchanged.
			if (samplesize!=0) {
				// The output matches the downsampled region. Example: a 3000 by 2000 region with
				// sample size 4 gives 750 by 500.
				final Bitmap lImageMask = BitmapHelper
						.getInstance()
						.createBitmap(
								Math.max(1,rect_width / samplesize),
								Math.max(1,rect_height / samplesize),
								Bitmap.Config.ARGB_8888);

				Canvas lImageMaskCanvas = new Canvas(lImageMask);

				final Rect src_mask_coord = new Rect(real_minx,
						real_miny, real_maxw + real_minx, real_maxh
								+ real_miny);

				final Rect dest_coord = new Rect(0, 0, lImageMask.getWidth(),
						lImageMask.getHeight());
				Utils.log_i("fingerpaint","real_minx " + real_minx + " real_miny " + real_miny);
				Utils.log_i("fingerpaint","real_maxw " + real_maxw + " real_maxh " + real_maxh);
				try {
					// A null region ends up here, and the output then stays transparent through
					// the DST_IN step.
					lImageMaskCanvas.drawBitmap(region, null, dest_coord, null);
				} catch (NullPointerException e) {
					Utils.log_e("fgpaint","Error: NPE in drawing canvas");
				}

				// The view-space box of the mask is stretched to the output size, so it lines up
				// with the region drawn there.
				lImageMaskCanvas.drawBitmap(maskBitmap, src_mask_coord,
						dest_coord, lDrawPaint);

				if (region != null)
					region.recycle();

				lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);

				lImageMask.recycle();
				
				try {
					out.close();
				} catch (IOException e) {
					Utils.log_e("fgpaint","Error:IO exception");
				}

				nextActivityIntent.putExtra("chosenPhoto", area.toString());
			}
		}

		/**
		 * BitmapRegionDecoder exists from API 10. Any failure, including decoding or rotation,
		 * returns null.
		 */
		@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
		private Bitmap getBitmapRegion(Rect rect, String chosenPhotoFile) {
			Bitmap region = null;
			try {
				BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(chosenPhotoFile, true);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The sample size is chosen from the longer side of the requested region.
				samplesize = calculateInSampleSize(Math.max(rect.width(),rect.height()));
				options.inSampleSize = samplesize;
				region =  regionDecoder.decodeRegion(rect, options);
				Utils.log_i("fingerpaint","region w " + region.getWidth()+ " h " + region.getHeight());
				region = handleRegionRotation(chosenPhotoFile, region);
			} catch (Exception e) {
				Utils.log_printStackTrace(e);
				region = null;
			}
			return region;
		}


		private Bitmap handleRegionRotation(String chosenPhotoFile,
				Bitmap region) {

			return ImageUtils.rotateBmpExif(region,chosenPhotoFile);
		}

		/**
		 * Converts a box in displayed-image pixels to file pixels. The scale uses the file's
		 * upright width, which is its height for 90 and 270 degree EXIF rotations. Example:
		 * upright width 4000 shown 400 wide gives 10, so x 40 becomes 400.
		 */
		private Rect getMaskRect(int x, int y, int w, int h, int image_width, String chosenPhotoFile) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(chosenPhotoFile, bounds);
			
			int width = bounds.outWidth;
			int orientation = ImageUtils.getImageExifOrientation(chosenPhotoFile);
			
			if (orientation==ExifInterface.ORIENTATION_ROTATE_90 | orientation==ExifInterface.ORIENTATION_ROTATE_270) {
				width = bounds.outHeight;
			}
			
			 Utils.log_i("fingerpaint","bigimage width " + width);
			
			float proportion = (float) width / image_width;
			int xp = Math.round(x * proportion);
			int yp = Math.round(y * proportion);
			int wp = Math.round(w * proportion);
			int hp = Math.round(h * proportion);
			
			 Utils.log_i("fingerpaint","bigimage xp " + xp + " yp " + yp+ " wp " + wp+ " hp " + hp);
			
			Rect rect = new Rect();
			
			rect.set(xp, yp, xp+wp, hp+yp);

			// The upright rectangle is then moved into the file's stored orientation, which is
			// what the region decoder reads.
			handleImageRotation(orientation, rect, bounds.outWidth, bounds.outHeight);

			return rect;
		}
			
	
		// maps a rect from displayed orientation back to the stored image's EXIF orientation
		private void handleImageRotation(int orientation, Rect rect, int imageWidth,
			int imageHeight) {

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rect.set(imageWidth - rect.right, imageHeight - rect.bottom,
						imageWidth - rect.right + rect.width(),
						imageHeight - rect.bottom + rect.height());
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rect.set(rect.top, imageHeight - rect.right, rect.top
						+ rect.height(), imageHeight - rect.right
						+ rect.width());
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rect.set(imageWidth - rect.bottom, rect.left, imageWidth
						- rect.bottom + rect.height(),
						rect.left + rect.width());
				break;
			}
		}
		
		/**
		 * Returns the smallest power of two for which size divided by it is at most 1000. Example:
		 * 3500 goes 1, 2, 4 and stops at 4 because 4000 is at least 3500. A size of 1000 or less
		 * returns 1.
		 */
		public int calculateInSampleSize(int size) {
	        int inSampleSize = 1;
	        while (size > inSampleSize * 1000) {
	        	inSampleSize *= 2;
	        }
		    return inSampleSize;
		}
		
		/**
		 * Copies the image-covered part of maskBitmap one to one into a bitmap the size of the
		 * displayed image, shifted so the image corner becomes 0,0, and writes it as PNG.
		 */
		private void createFullImageMask(FileOutputStream out) {
			int[] imageDimension = lens.getImagePosition();
			Utils.log_i(TAG,"creating full image "+imageDimension[0]+" "+imageDimension[1]+" "+imageDimension[2]+" "+imageDimension[3]);
			int x0 = imageDimension[0];
			int y0 = imageDimension[1];
			int x1 = imageDimension[2] + imageDimension[0];
			int y1 = imageDimension[3]+ imageDimension[1];
			
			Rect r0 = new Rect(x0, y0, x1, y1);
			Rect r1 = new Rect(0, 0, imageDimension[2], imageDimension[3]);
			Bitmap lImageMask = BitmapHelper.getInstance().createBitmap(imageDimension[2], imageDimension[3], Bitmap.Config.ARGB_8888);
			Canvas lImageMaskCanvas = new Canvas(lImageMask);
			
			Utils.log_i(TAG,"mask bitmap "+maskBitmap);
			lImageMaskCanvas.drawBitmap(maskBitmap, r0, r1, null);
	    	
			lImageMask.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			try {
				out.close();
				Utils.log_d(TAG,"closed out!");
			} catch (IOException e) {
				Utils.log_e("fgpaint","Error:IO exception");
			}
		
			lImageMask.recycle();
		}
		
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    super.onCreateOptionsMenu(menu);
		    
		    // GO is always shown as an action with an icon. The other items have keyboard
		    // shortcuts.
		    menu.add(0, PAINT_MENU_ID, 0, getString(R.string.paint)).setShortcut('3', 'c');
		    menu.add(0, ERASE_MENU_ID, 0, getString(R.string.erase)).setShortcut('4', 'x');
		    menu.add(0, RESET_MENU_ID, 0, getString(R.string.reset)).setShortcut('5', 'z');
			    MenuItem menugo = menu.add(0, GO_MENU_ID, 0, getString(R.string.btn_go));
			    MenuItemCompat.setShowAsAction(menugo, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			    menugo.setIcon(R.drawable.menu_accept);
			return true;
		}
		
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
		    super.onPrepareOptionsMenu(menu);
		    return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		    
		    	case PAINT_MENU_ID:
		            // Clearing the xfermode turns erase back into paint. The round join and cap
		            // set by erase stay in place.
		            mPaint.setXfermode(null);
		            mPaint.setStyle(Paint.Style.FILL);
		            mPaint.setStyle(Paint.Style.STROKE);
		            mPaint.setStrokeWidth(strokeWidth);
		    		break;
		    		
		        case ERASE_MENU_ID:
		        	// CLEAR makes committed strokes transparent in maskBitmap, which undoes
		        	// painting there.
		        	mPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
		            mPaint.setStyle(Paint.Style.STROKE);
		            mPaint.setStrokeJoin(Paint.Join.ROUND);
		            mPaint.setStrokeCap(Paint.Cap.ROUND);
		            mPaint.setStrokeWidth(strokeWidth);
		            break;
		            
		        case RESET_MENU_ID:
		        	clearPaintedMask();
		        	break;

		        case GO_MENU_ID:
		            go();
		            break;

		        default:
		        	return super.onOptionsItemSelected(item);
		    }
		    return true;
		}

		/**
		 * Resets the stroke box so that the next touch sets it, and replaces the mask with a blank
		 * display-sized bitmap bound to the current mCanvas.
		 */
		private void clearPaintedMask() {
			Display d = getWindowManager().getDefaultDisplay();
			minx = Utils.getWidthOverrided(d);
			miny = Utils.getHeightOverrided(d);
			maxy = 0;
			maxx = 0;
			maskBitmap = BitmapHelper.getInstance().createBitmap(Utils.getWidthOverrided(d), Utils.getHeightOverrided(d), Bitmap.Config.ARGB_8888);
			mCanvas.setBitmap(maskBitmap);
			fingerpaint_view.invalidate();
    		painted = false;
    		nextActivityIntent.putExtra("painted", painted);
		}
		
		/**
		 * Reserved indices: TEMP_MASK names the temporary mask file in Masks, and NO_MASK means no
		 * slot is chosen.
		 */
		public static final int TEMP_MASK = -2;
		public static final int NO_MASK = -1;
}
