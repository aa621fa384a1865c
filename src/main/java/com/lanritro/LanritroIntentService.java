/*
 * GCM intent service whose constructor sets the inherited activity field to Adjust.
 */
package com.lanritro;

import com.obvotra.components.notifications.GcmIntentService;

public class LanritroIntentService extends GcmIntentService {

    public LanritroIntentService() {
        super();

        activity = Adjust.class;
    }

}
