/*
 * Shows the "try our apps" screen by placing OtherAppsFragment into a FrameLayout built in code.
 */
package com.obvotra.components.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvotra.components.R;
import com.obvotra.components.utils.Utils;

public class DynamicOtherAppsActivity extends ActionBarActivity
{
	/**
	 * Serves as both the FrameLayout's view id and the fragment container id.
	 */
	private static final int CONTENT_VIEW_ID = 10101010;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);  

		Utils.setTitleSupport(this, getString(R.string.try_our_apps),0);

		Fragment newFragment;

		FrameLayout fr = new FrameLayout(this);
		fr.setId(CONTENT_VIEW_ID);
		setContentView(fr, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a duplicate.
		if (savedInstanceState == null) 
		{
			newFragment = new OtherAppsFragment();
			// Add the fragment to the FrameLayout
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(CONTENT_VIEW_ID, newFragment).commit();
		}
	}


}
