/*
 * Lets the user move, pinch-zoom and rotate a photo on a frame. onCreate builds the toggle, zoom
 * and rotate buttons, loads the photo named in the intent into a CustomDrawableView and selects
 * it. The drawables list and the selected index are shared with the listeners built in Buttons,
 * which act on the selected view. Touches pick the topmost view that was hit and drag it by
 * translating its matrix, while a ScaleGestureDetector turns two-finger spans into zoom. A result
 * with request code 14 swaps the selected photo for a newly chosen one.
 */
package com.obvotra.components.activities.adjustScreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.R;
import com.obvotra.components.images.CustomDrawableView;
import com.obvotra.components.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdjustActivity extends Activity implements View.OnTouchListener {

	int sdk = Build.VERSION.SDK_INT;

	// sdcard
	String path = "";

	// initial display values
	int dw, dh;

	// canvas
	FrameLayout frame_layout;
	public ArrayList<CustomDrawableView> drawables;
	public int whereFrom;
	public CustomDrawableView selected_image;
	/**
	 * Index into drawables of the view that drags, zoom and rotation act on; it is -1 until
	 * onCreate selects the loaded photo.
	 */
	int selected = -1;

	// Touch
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mActivePointerId2 = INVALID_POINTER_ID;
	private ScaleGestureDetector mScaleDetector;
	private int status;
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * drag_x0/drag_y0 hold the pointer position at the last move and inix/iniy where the drag
	 * began; the curr/last pairs hold both fingers' current and previous positions for
	 * ScaleListener.
	 */
	int drag_x0, drag_y0, lens_x, lens_y;
	int inix, iniy, currx0, curry0, lastx0, lasty0, currx1, curry1, lastx1, lasty1;

	// menu
	public String chosenPhoto;

	// buttons
	List<ButtonAdjust> buttons;

	private View panel = null;
	private ButtonAdjust toggleButton;
	
	private int adjust_layout = R.layout.adjust;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		status = STOP_DRAGGING;
		mScaleFactor = 1.f;

		// The layout must be set before the Buttons factories run, because they look up their seek
		// bars in it.
		setContentView(adjust_layout);
		
		// screen size
		Display display = getWindowManager().getDefaultDisplay();
		dw = Utils.getWidthOverrided(display);
		dh = Utils.getHeightOverrided(display);

		// frame layout
		mScaleDetector = new ScaleGestureDetector(getBaseContext(),
				new ScaleListener());
		frame_layout = (FrameLayout) findViewById(R.id.framelayout);
		frame_layout.setOnTouchListener(this);
		drawables = new ArrayList<CustomDrawableView>();

		buttons = new ArrayList<ButtonAdjust>();
		toggleButton = Buttons.toggle_panel(this);
		buttons.add(toggleButton);
		
		buttons.add(Buttons.zoom(this));
		buttons.add(Buttons.rotate(this));
		// Each button goes on the screen under its own id and icon: the toggle beside the panel
		// that it hides, the others in the panel.
		for (ButtonAdjust b : buttons) {
			b.setId(b.button_id);
			b.setBackgroundResource(b.icon_id);
			((ViewGroup) (b == toggleButton ? getPanel().getParent() : findViewById(R.id.adjust_buttons))).addView(b);
		}

		// show compressed panel
		showCompressedPanel();

		// Runs after the buttons list is filled, because it only reaches seek bars that belong to
		// buttons in that list.
		hideSeekbars();

		// The photo comes in the "chosenPhoto" extra, as the pickers hand it on.
		chosenPhoto = getIntent().getStringExtra("chosenPhoto");

		selected_image = new CustomDrawableView(this);
		selected_image.loadPhoto(chosenPhoto, 0, dw, dh, 0, 0, false, 700, false);
		selected_image.setScaleType(ImageView.ScaleType.MATRIX);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		selected_image.setLayoutParams(params);
		frame_layout.addView(selected_image);
		drawables.add(selected_image);
		selected = drawables.indexOf(selected_image);
		drawables.get(selected).select();
		drawables.get(selected).bringToFront();
		enableButtons(true);
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent me) {
		// Pointer ids are read again on every event, so the second id follows whichever finger is
		// at index 1.
		mActivePointerId = me.getPointerId(0);
		if (me.getPointerCount() > 1)
			mActivePointerId2 = me.getPointerId(1);

		int where_is_touched = locate(me);
		// Every event reaches the scale detector before the action is handled, so a pinch is seen
		// even while a drag is active.
		mScaleDetector.onTouchEvent(me);

		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			for (int i = 0; i < drawables.size(); i++)
				drawables.get(i).deselect();
			enableButtons(false);
			// select drawable
			if (where_is_touched > 0) {
				selected = where_is_touched - 1;
				drawables.get(selected).select();
				enableButtons(true);
				// start dragging
				status = START_DRAGGING;
				drag_x0 = (int) me.getX();
				drag_y0 = (int) me.getY();
				inix = drag_x0;
				iniy = drag_y0;

			}
			
			return true;
		}

		else if (me.getAction() == MotionEvent.ACTION_MOVE) {

			int pointerIndex = me.findPointerIndex(mActivePointerId);
			int pointerIndex2 = me.findPointerIndex(mActivePointerId2);
			// drag selected drawable
			if (!mScaleDetector.isInProgress() && status == START_DRAGGING) {
				// get x and y delta
				int dx = (int) me.getX(pointerIndex) - drag_x0;
				int dy = (int) me.getY(pointerIndex) - drag_y0;

				// move image

				if (drawables.size() > 0) {
					drawables.get(selected).matrix_img.postTranslate(dx, dy);

					drawables.get(selected).setImageMatrix(drawables.get(selected).matrix_img);
				}

				// save current drag values
				drag_x0 = (int) me.getX(pointerIndex);
				drag_y0 = (int) me.getY(pointerIndex);
			}
			// Finger positions are recorded only while two pointers are down; ScaleListener
			// compares current and last values to tell a pinch from a sideways swipe.
			if (me.getPointerCount() > 1) {
				lastx0 = currx0;
				lasty0 = curry0;
				currx0 = (int) me.getX(pointerIndex);
				curry0 = (int) me.getY(pointerIndex);
				lastx1 = currx1;
				lasty1 = curry1;
				currx1 = (int) me.getX(pointerIndex2);
				curry1 = (int) me.getY(pointerIndex2);

			}

		}

		else if (me.getAction() == MotionEvent.ACTION_UP
				&& status == START_DRAGGING) {
			// drag ends
			status = STOP_DRAGGING;
			int pointerIndex = me.findPointerIndex(mActivePointerId);
			if (drawables.size() > 0) {
				// x0 and y0 add up the whole drag offset, measured from where the drag began
				// rather than from the last move.
				drawables.get(selected).x0 += (int) me.getX(pointerIndex) - inix;
				drawables.get(selected).y0 += (int) me.getY(pointerIndex) - iniy;
			}

		}

		else if (me.getAction() == MotionEvent.ACTION_POINTER_UP) {
			// getAction keeps the pointer index bits, so this branch matches only when the finger
			// at index 0 lifts, and pointerIndex here is 0.
			final int pointerIndex = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = me.getPointerId(pointerIndex);

			// Lifting the dragging finger ends the drag; lifting any other finger leaves it
			// running.
			if (pointerId == mActivePointerId)
				status = STOP_DRAGGING;
		}

		return true;
	}


	public int locate(MotionEvent me) {
		int where_is_touched = 0;

		// The search starts at the end of the list, where the newest views sit on top, so
		// overlapping views resolve to the top one; with three views and a hit on the last, 3 is
		// returned.
		for (int i = drawables.size() - 1; i >= 0; i--) {
			if (drawables.get(i).imgClick(me)) {
				where_is_touched = i + 1;
				return where_is_touched;
			}
		}
		return where_is_touched;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The new view replaces the selected one in both the frame and the list and is appended
		// last, so it ends up on top and becomes the selection.
		if (resultCode == RESULT_OK && requestCode == 14) {

			chosenPhoto = data.getStringExtra("chosenPhoto");

			selected_image = new CustomDrawableView(this);
			selected_image.loadPhoto(chosenPhoto, 0, dw, dh, 0, 0, false, 700, false);

			selected_image.setScaleType(ImageView.ScaleType.MATRIX);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			selected_image.setLayoutParams(params);

			frame_layout.removeView(drawables.get(selected));
			drawables.remove(drawables.get(selected));
			frame_layout.addView(selected_image);
			drawables.add(selected_image);
			selected = drawables.indexOf(selected_image);
			drawables.get(selected).select();
			drawables.get(selected).bringToFront();
			enableButtons(true);
			
		}

	}

	
	
	public void enableButtons(Boolean enable) {
		// The toggle stays enabled, so the panel can always be hidden and shown again.
		for (ButtonAdjust b : buttons)
			if (b != toggleButton)
				b.setEnabled(enable);
	}



	public void toggleButtons(Boolean is_hidden) {
		// true shows the panel and gives the toggle its hide icon; false hides the panel, gives
		// the toggle its show icon and hides the seek bars.
		if (is_hidden) {
			findViewById(R.id.panel).setVisibility(View.VISIBLE);
			findViewById(getToggleButton().button_id)
					.setBackgroundResource(R.drawable.btn_hide_panel);
		} else {
			findViewById(R.id.panel).setVisibility(View.GONE);
			findViewById(getToggleButton().button_id)
					.setBackgroundResource(R.drawable.btn_show_panel);
		}

		if (!is_hidden) {
			hideSeekbars();
		}
	}

	/**
	 * 
	 * @return the ButtonAdjust of the panel toggler
	 */
	private ButtonAdjust getToggleButton() {
		if (toggleButton == null)
			Utils.log_e("togglebutton",
					"togglebutton needed but is null");
		return toggleButton;
	}

	
	/**
	 * Toggle the visibility of the seek bar in the adjust activity
	 * @param bsa the ButtonAdjust whose seekbar we want toggled
	 */
	void toggleSeekbar(ButtonSeekbarAdjust bsa) {
		
		// At most one seek bar is visible: all are set GONE first, and this button's bar is shown
		// again only if it was not already visible.
		if (findViewById(bsa.seekbar_id).getVisibility() == View.VISIBLE) {
			goneSeekbars();
		} else {
			goneSeekbars();
			bsa.setSeekbarVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * INVISIBLE keeps each seek bar's layout space, while goneSeekbars uses GONE, which frees it.
	 */
	private void hideSeekbars(){
		if(buttons !=null)
			for (ButtonAdjust b : buttons)
				if (b.hasSeekBar())
					((ButtonSeekbarAdjust)b).setSeekbarVisibility(View.INVISIBLE);		
	}
	
	private void goneSeekbars(){
		for (ButtonAdjust b : buttons)
			if (b.hasSeekBar())
				((ButtonSeekbarAdjust)b).setSeekbarVisibility(View.GONE);			
	}

	/**
	 * Acts on the panel's current visibility rather than a stored flag, so it stays in step if the
	 * panel is shown or hidden elsewhere.
	 */
	public void toggle_panel() {
		// hide buttons
		if (getPanel().getVisibility() == View.VISIBLE) {
			toggleButtons(false);
		} else
			toggleButtons(true);

		// Buttons are enabled again only when the selected index points into drawables.
		if (drawables.size() > 0 && selected < drawables.size()) {
			enableButtons(true);
		}

	}

	private void showCompressedPanel() {
		getPanel().setVisibility(View.VISIBLE);
		getToggleButton().setVisibility(View.VISIBLE);
	}

	public View getPanel() {
		// The panel view is looked up once and cached; setPanel replaces it with another view.
		if (panel == null)
			panel = findViewById(R.id.panel);
		return this.panel;
	}

	public void setPanel(int resource_id) {
		this.panel = findViewById(resource_id);
	}

	// image resize class
	private float mScaleFactor = 1.f;

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			int tfcx, tflx, bfcx, bflx;
			Boolean rotated = false;
			// The finger with the smaller y counts as the top finger and the other as the bottom
			// one.
			if (curry0 < curry1) {
				tfcx = currx0;
				tflx = lastx0;
				bfcx = currx1;
				bflx = lastx1;
			} else {
				tfcx = currx1;
				tflx = lastx1;
				bfcx = currx0;
				bflx = lastx0;
			}

			// A change is applied only when the span moved more than 2 px and the two fingers' x
			// changes nearly cancel: top moving +4 and bottom -4 sums to 0 and zooms, but both
			// moving +4 sums to 8 and is ignored.
			if (!rotated && Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) > 2
					&& Math.abs((tfcx - tflx) + (bfcx - bflx)) < 3) {
				// The factor is multiplied over successive events and then clamped to 0.1..5, so
				// 4.8 times 1.1 gives 5.0 rather than 5.28.
				mScaleFactor *= detector.getScaleFactor();

				// Don't let the object get too small or too large.
				mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

				// Calculate the scale factor based on scale difference
				if (drawables.size() > 0) {
					// zoomA receives the accumulated factor, not the change since the last event.
					drawables.get(selected).zoomA(mScaleFactor);
					findViewById(R.id.seekbar_zoom);
				}

			}

			return true;
		}
	}



}
