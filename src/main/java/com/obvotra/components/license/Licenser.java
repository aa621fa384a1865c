/*
 * Activity base that License unlocks by calling enableActivity once access is allowed.
 */
package com.obvotra.components.license;

import android.support.v7.app.ActionBarActivity;

public abstract class Licenser extends ActionBarActivity{
	
	public abstract void enableActivity();
}
