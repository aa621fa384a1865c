/*
 * Button for the adjust panel that carries its view id, icon resource and click listener, along
 * with the AdjustActivity it belongs to.
 */
package com.obvotra.components.activities.adjustScreen;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonAdjust extends GreyableButton {

	int button_id = -1;
	int icon_id = -1;
	OnClickListener onclick = null;
	AdjustActivity adjust_context = null;

	public ButtonAdjust(Context context, int btn_id, int icon_res, OnClickListener ocl){
		super(context);
		// The context is cast to AdjustActivity, so this constructor needs one; the other
		// constructors leave adjust_context null and both ids -1.
		adjust_context = (AdjustActivity) context;
		button_id = btn_id;
		icon_id = icon_res;
		setOnClickListener(ocl);
	}
	
	public ButtonAdjust(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonAdjust(Context context) {
		super(context);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		onclick = l;
		super.setOnClickListener(l);
	}
	
	/**
	 * AdjustActivity casts a button to ButtonSeekbarAdjust only when this returns true.
	 */
	public boolean hasSeekBar() {
		return false;
	}


	
}
