/*
 * Turns the "message" extra of a pushed intent into a notification titled with the app name;
 * tapping it opens activity, but only when that field is set.
 */
package com.obvotra.components.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obvotra.components.R;

public class GcmIntentService extends IntentService {

	/**
	 * Names the worker thread; IntentService subclasses need this public no-argument form so the
	 * system can create them.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

    public Class<?> activity = null;

    public GcmIntentService(Class<?> act) {
        super("GcmIntentService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Shows the pushed message as ADMMessageHandler does, then releases the receiver's wake lock.
		String msg = intent.getStringExtra("message");
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setAutoCancel(true)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
		if (activity != null)
			mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, activity), 0));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, mBuilder.build());
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
