/*
 * Static factories that build the adjust screen's buttons for a given AdjustActivity. zoom and
 * rotate wire a seek bar from the activity's layout to the selected drawable and wrap it in a
 * ButtonSeekbarAdjust, while duplicate and toggle_panel build plain ButtonAdjust views. Every
 * listener reads and writes the activity's drawables and selected fields, and the seek bar lookups
 * need the activity's layout to be set already.
 */
package com.obvotra.components.activities.adjustScreen;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.obvotra.components.R;
import com.obvotra.components.images.CustomDrawableView;

public class Buttons {

	/**
	 * The zoom button, resizes the selected element
	 * @param activity the activity which owns this button
	 * @return the button
	 */
	public static ButtonSeekbarAdjust zoom(final AdjustActivity activity) {
		
		SeekBar seekZ = ((SeekBar)activity.findViewById(R.id.seekbar_zoom));
		// Progress is set before the listener is attached, so the starting 50 zooms nothing; after
		// that progress/50 gives a factor from 0 to 2, so 75 gives 1.5 and 50 gives 1.
		seekZ.setMax(100);
		seekZ.setProgress(50);

		seekZ.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (activity.selected < activity.drawables.size()) {
					activity.drawables.get(activity.selected).zoomA((float)progress / 50f);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});

		ButtonSeekbarAdjust btn_zoom = new ButtonSeekbarAdjust(activity, R.id.btn_zoom, 
				R.drawable.btn_zoom, R.id.seekbar_zoom ,seekZ);
		return btn_zoom;
	}

	
	public static ButtonSeekbarAdjust rotate(final AdjustActivity activity) {
		SeekBar seekR = ((SeekBar)activity.findViewById(R.id.seekbar_rot));
		// The range 0..360, starting at 180, maps to an angle of progress-180, so 180 means no
		// rotation and 270 rotates by 90; the start value is set before the listener, so it
		// rotates nothing.
		seekR.setMax(360);
		seekR.setProgress(180);
		seekR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (activity.drawables.size() > 0) {
					activity.drawables.get(activity.selected).rotA(progress-180);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

		});
		
		ButtonSeekbarAdjust btn_rot = new ButtonSeekbarAdjust(activity, R.id.btn_rot, 
				R.drawable.btn_rot, R.id.seekbar_rot ,seekR);
		return btn_rot;
	}
	
	
	public static ButtonAdjust duplicate (final AdjustActivity activity) {
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The copy is added to the frame and appended to drawables, so it sits on top and
				// becomes the selection in place of the original.
				if (activity.drawables.size() > 0) {
					activity.selected_image = new CustomDrawableView(activity);
					activity.selected_image.setScaleType(ImageView.ScaleType.MATRIX);
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					activity.selected_image.setLayoutParams(params);
					
					activity.selected_image.copy_from(activity.drawables.get(activity.selected));
					
					activity.frame_layout.addView(activity.selected_image);
					activity.drawables.add(activity.selected_image);
					activity.selected = activity.drawables.indexOf(activity.selected_image);
					activity.drawables.get(activity.selected).select();
					activity.drawables.get(activity.selected).bringToFront();
					activity.enableButtons(true);
				}
			}
		};
		ButtonAdjust btn_dup = new ButtonAdjust(activity, R.id.btn_dup, R.drawable.btn_dup, ocl);
		return btn_dup;
	}
	
	public static ButtonAdjust toggle_panel (final AdjustActivity activity) {
		View.OnClickListener ocl= new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				activity.toggle_panel();
			}
		};
		// It starts with the show-panel icon; AdjustActivity.toggleButtons switches the icon as
		// the panel opens and closes.
		ButtonAdjust btn_toggle = new ButtonAdjust(activity, R.id.btn_toggle, R.drawable.btn_show_panel, ocl);
		return btn_toggle;
	}
}
