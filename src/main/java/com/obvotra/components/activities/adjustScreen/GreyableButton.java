package com.obvotra.components.activities.adjustScreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button whose background is greyed out while it is disabled
 *
 */
public class GreyableButton extends Button {

	public GreyableButton(Context context) {
		super(context);
	}

	public GreyableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

 
    /**
     * When {@link #setEnabled(boolean)} is set to false, this greys the button's background.
     */
    @Override
    public void drawableStateChanged() {
        // Runs on every drawable state change, including enable and disable. It multiplies the
        // background by grey while disabled and clears the filter when enabled. Buttons without a
        // background are left alone.
        super.drawableStateChanged();
        Drawable background = this.getBackground();
        if (background != null) {
	            if (!this.isEnabled()) {
	            	background.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
	            } else {
	            	background.setColorFilter(null);
	            }
        }
    }
}
