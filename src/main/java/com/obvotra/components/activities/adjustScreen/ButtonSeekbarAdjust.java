package com.obvotra.components.activities.adjustScreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.obvotra.components.utils.Utils;

public class ButtonSeekbarAdjust extends ButtonAdjust {

	SeekBar seekbar = null;
	int seekbar_id;

	
	public ButtonSeekbarAdjust(Context context) {
		super(context);
	}

	public ButtonSeekbarAdjust(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * A ButtonSeekbarAdjust is just a ButtonAdjust with a SeekBar, 
	 * this constructor builds one
	 * @param adjust_context the activity that owns this button
	 * @param btn_id the button to edit 
	 * @param icon_res the icon of the button shown in the panel
	 * @param sb_id the seek bar id
	 * @param sb the seekbar
	 */
	public ButtonSeekbarAdjust(final AdjustActivity adjust_context,
							int btn_id, int icon_res, int sb_id, SeekBar sb) {
		
		// A null listener is passed first and then replaced, so a click always toggles this
		// button's seek bar through the activity.
		super(adjust_context, btn_id, icon_res, null);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adjust_context.toggleSeekbar(ButtonSeekbarAdjust.this);
			}
			
		});
		
		// seekbar_id is what toggleSeekbar and setSeekbarVisibility use to reach the seek bar. sb
		// is only stored.
		seekbar_id = sb_id;
		seekbar = sb;
	}
	
	@Override
	public boolean hasSeekBar() {
		return true;
	}
	
	/**
	 * Set the seekbar visibility to visible, gone or invisible
	 * @param vis the visibility, as passed to {@link #setVisibility(int)}.
	 */
	public void setSeekbarVisibility(int vis) {
		Utils.log_i("seekbar", "seekbarid "+seekbar_id);
		// The seek bar is looked up by seekbar_id in the activity's layout.
		SeekBar s = ((SeekBar)adjust_context.findViewById(seekbar_id));
		s.setVisibility(vis);
		adjust_context.findViewById(seekbar_id).setVisibility(vis);
	}

}
