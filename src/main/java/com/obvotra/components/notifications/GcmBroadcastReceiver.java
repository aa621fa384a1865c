/*
 * Forwards each broadcast it receives to the service named by serviceClass, starting it under a
 * wake lock that the service must release when done.
 */
package com.obvotra.components.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public Class<?> serviceClass;

	@Override
	public void onReceive(Context context, Intent intent) {
        
        // serviceClass must be set before a broadcast arrives, since its name and this app's
        // package form the target component.
        ComponentName comp = new ComponentName(context.getPackageName(), serviceClass.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
	}
}
