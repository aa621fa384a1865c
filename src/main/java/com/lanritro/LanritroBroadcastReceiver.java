/*
 * GCM broadcast receiver whose constructor sets the inherited serviceClass to
 * LanritroIntentService.
 */
package com.lanritro;

import com.obvotra.components.notifications.GcmBroadcastReceiver;

public class LanritroBroadcastReceiver extends GcmBroadcastReceiver {

    public LanritroBroadcastReceiver () {
        super();
        serviceClass = LanritroIntentService.class;
    }
}
