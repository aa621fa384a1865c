package com.obvotra.components.notifications;

import android.app.IntentService;
import android.content.Intent;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super("GcmIntentService");
	}

    public Class<?> activity = null;

    public GcmIntentService(Class<?> act) {
        super("GcmIntentService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
