/*
 * Shows a splash layout, counts the launch through AppRater, then after a two-step delay starts
 * the class stored in next_activity and finishes itself. Both delays run on one Handler, and
 * onDestroy cancels whichever runnable is still pending. Subclasses change what happens at the end
 * by overriding splash_next_task.
 */
package com.obvotra.components.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.AppRater;
import com.obvotra.components.utils.Utils;

public class SplashActivity extends ActionBarActivity {
	
	/**
	 * duration of wait *
	 */
	int _splashTime = 1000; // milli seconds
	Handler new_activity_handler;
	Runnable new_activity_runnable, splash_next_runnable;
	public Class<?> next_activity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the splash layout cannot be inflated, the delay is skipped: the next step runs at
		// once and this activity closes.
		try{
			setContentView(R.layout.splash);
		}catch(Resources.NotFoundException r){
			Utils.log_e("splash", "resource not found!");
			splash_next_task();
			SplashActivity.this.finish();
			return;
		}
		
		AppRater.increase_counter(this);

		new_activity_handler = new Handler();
		// The first runnable fires after _splashTime and only schedules the second one 100 ms
		// later, so with the default 1000 the next step runs about 1100 ms after onCreate.
		new_activity_handler.postDelayed(new_activity_runnable = new Runnable() {
			@Override
			public void run() {
				new_activity_handler.postDelayed(splash_next_runnable = new Runnable(){
					@Override
					public void run() {
						splash_next_task();
					}
					}, 100);
			}
		}, _splashTime);
	}
	
	protected void splash_next_task() {
		Intent i = new Intent(this, next_activity);
		startActivity(i);

		// close this activity
		finish();
	}
	
	public void setNextActivity(Class<?> activity_class){
		next_activity = activity_class;		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both runnables are removed so that leaving the splash before the delay ends does not
		// still start the next activity.
		if (new_activity_handler != null) {
			new_activity_handler.removeCallbacks(new_activity_runnable);
			new_activity_handler.removeCallbacks(splash_next_runnable);
		}		
	}

}
