/*
 * Splash screen whose final step calls License's check_license instead of starting the next
 * activity itself.
 */
package com.obvotra.components.activities;

import android.os.Bundle;

import com.obvotra.components.license.License;

public class SplashLicenseActivity extends SplashActivity {
	
	private License l = null;
	public String app_name = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These values are read here, before super.onCreate, so they must already be set when
		// onCreate runs.
		l = License.getInstance();
		l.next_class = next_activity;
		l.string_l = app_name;

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void splash_next_task() {
		l.check_license();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
}
