/*
 * Settings screen whose rows toggle push notifications, send feedback, open the store page to rate
 * the app or get the full version, like a page, and clear the cache. onCreate reads the full and
 * hasFbPage extras, then wires each row; the full flag hides the full-version row after it has
 * been wired. The notifications toggle keeps its state in the default shared preferences. After a
 * disable it locks itself for DISABLED_SEC seconds, and the lock is applied again if the screen is
 * reopened within that window.
 */
package com.obvotra.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.R;
import com.obvotra.components.notifications.Notifications;
import com.obvotra.components.notificationsAmazon.ADMNotifications;
import com.obvotra.components.utils.Constants;
import com.obvotra.components.utils.MenuItems;
import com.obvotra.components.utils.Utils;

public class Settings extends ActionBarActivity {

	private boolean full;
	private boolean hasFbPage;
	
	private Handler enabling_handler;
	
	private Runnable waitToEnableNotifications = new Runnable() {
		
		@Override
		public void run() {
			
			
			
		}
	};
	
	/**
	 * Seconds the notification toggle stays disabled after notifications are turned off.
	 */
	private static final int DISABLED_SEC = 10;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		Utils.setTitleSupport(this, getString(R.string.settings), R.id.settings_header);
		
		getIntentOptions();
		
		setNotificationsSetting(this);
		setFeedbackSetting(this);
		setRateSetting(this);
		setLikeUsSetting(this);
		setFullVersionSetting(this);
		setClearCacheSetting(this);
		if (full)
			hideFullVersionSetting();
	}
	
	private void getIntentOptions() {
		Intent intent = getIntent();
		// full defaults to false and hasFbPage to true when the extras are absent.
		full = intent.getBooleanExtra("full", false);
		hasFbPage =  intent.getBooleanExtra("hasFbPage", true);
	}
	
	private void setNotificationsSetting(final Activity a) {
		
		final ToggleButton toggleNotifications = (ToggleButton) findViewById(R.id.toggle_notifications);  
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		
		// Epoch milliseconds of the last disable; 0 when notifications were never disabled, which
		// makes the check below false.
		long last_time_disabled = prefs.getLong("notification_disabled_time", 0);
		
		if (System.currentTimeMillis() < last_time_disabled+1000*DISABLED_SEC) { //recently disabled, keep the toggle locked for DISABLED_SEC
			// For example, if notifications were disabled at time t and the screen reopens at
			// t+4000 ms, both views are disabled and re-enabled after another full 10 s, not the
			// remaining 6 s.
			findViewById(R.id.setting_notifications).setEnabled(false);
	 		findViewById(R.id.toggle_notifications).setEnabled(false);
	 		
	 		waitAndEnable();
		}
		
		// Notifications count as enabled until first switched off; only a true value checks the
		// toggle, and otherwise it keeps its layout state.
		boolean notifications_enabled = prefs.getBoolean("notifications_enabled", true);
		if (notifications_enabled) 
			toggleNotifications.setChecked(true);
		
		// Attached after setChecked, so restoring the saved state does not re-run registration.
		toggleNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
	            if (isChecked) {
	            	// Amazon devices register through ADM; all others go through the Notifications
	            	// component.
	            	if (Utils.isAmazon()) {
	            		Utils.log_i("SETTINGS", "registering in settings");
	            		ADMNotifications.registerDevice(a);
	            	} else
	            		Notifications.forceRegistrationSend(a);
	            	
	            	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putBoolean("notifications_enabled", true);
		        	editor.commit();
	            } else {
	            	if (Utils.isAmazon())
	            		ADMNotifications.unregisterDevice(a);
	            	else
	            		Notifications.deleteRegistration(a);
	            	
	            	
	            	SharedPreferences.Editor editor = prefs.edit();
		        	editor.putBoolean("notifications_enabled", false);
		        	// This timestamp lets a reopened screen keep the lock for the rest of the
		        	// window.
		        	editor.putLong("notification_disabled_time", System.currentTimeMillis());
		        	editor.commit();
		        	
		        	findViewById(R.id.setting_notifications).setEnabled(false);
			 		findViewById(R.id.toggle_notifications).setEnabled(false);
	            	
		 			Toast.makeText(a, R.string.unregistering_notifications, Toast.LENGTH_LONG).show();
		 			
		 			waitAndEnable();
	            }
	        }
	    });
	}
	
	/**
	 * Each call creates a Handler on the calling thread and posts a one-shot re-enable after
	 * DISABLED_SEC seconds; an exception while re-enabling is only logged.
	 */
	private void waitAndEnable() {
		enabling_handler = new Handler();
		enabling_handler.postDelayed(new Runnable() {
		
		@Override
		public void run() {
			try {
				findViewById(R.id.setting_notifications).setEnabled(true);
				findViewById(R.id.toggle_notifications).setEnabled(true);
			} catch (Exception e) {
				Utils.log_e("Settings", "Handler failed to activate notification button");
			}
		}
		}, 1000*DISABLED_SEC);
	}
	
	/**
	 * Static read of the same preference the toggle writes, defaulting to true, so other
	 * components can check it without opening this screen.
	 */
	public static boolean areNotificationsEnabled(Context c) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
		boolean notifications_enabled = prefs.getBoolean("notifications_enabled", true);
		
		return notifications_enabled;
	}

	
	private void setFeedbackSetting(final Context c) {
		findViewById(R.id.setting_sendfeedback).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				MenuItems.feedback(c, c.getString(R.string.feedback), c.getString(R.string.app_name), c.getString(R.string.send_feedback));
			}
		});
	}
	
	private void setRateSetting(final Context c) {
		((TextView) findViewById(R.id.text_rate)).setText(c.getString(R.string.rate_verb) + " " + c.getString(R.string.app_name));
		findViewById(R.id.setting_rate).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					// Store link for this app: Constants.MarketUrl followed by the package_name
					// string; a launch failure is only logged.
					marketLaunch.setData(Uri.parse(Constants.MarketUrl+c.getString(R.string.package_name)));
					startActivity(marketLaunch);
				} catch(Exception e){
					Utils.log_e("market", "Error launching market app");
				}
			}
		});
	}
		
	private void setLikeUsSetting(final Context c) {
		// Without a page, the row is hidden and gets no listener.
		if (!hasFbPage)
			findViewById(R.id.setting_likeus).setVisibility(View.GONE);
		else
			findViewById(R.id.setting_likeus).setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					MenuItems.likeUs(Settings.this);
				}
			});
			
	}
	
	private void setFullVersionSetting(final Context c) {
		findViewById(R.id.setting_fullversion).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					// The full version is addressed by the same package name with "full" appended.
					marketLaunch.setData(Uri.parse( Constants.MarketUrl + c.getString(R.string.package_name) + "full"));
					startActivity(marketLaunch);
				} catch(Exception e){
					Utils.log_e("market", "Error launching market app");
				}
			}
		});
	}
	
	private void hideFullVersionSetting() {	
			findViewById(R.id.setting_fullversion).setVisibility(View.GONE);
	}
	
	private void setClearCacheSetting(final Activity a) {
			findViewById(R.id.setting_clearcache).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					MenuItems.clearCache(a, a.getString(R.string.cache_cleared));
			
				}
			});
	}
	

}
