// Stand-in for Amazon Device Messaging (com.amazon.device.messaging.ADM): registration is made on
// the device. The id is a random UUID kept in SharedPreferences and is broadcast to the app's own
// receiver (an ADMMessageReceiver), as the ADM service would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {

    private final Context mContext;

    public ADM(Context context) {
        mContext = context;
    }

    public String getRegistrationId() {
        return prefs().getString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = UUID.randomUUID().toString();
        prefs().edit().putString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id).commit();
        send(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, id));
    }

    public void startUnregister() {
        String id = getRegistrationId();
        prefs().edit().remove(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID).commit();
        send(new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .putExtra(ADMMessageHandlerBase.EXTRA_UNREGISTERED, id));
    }

    private void send(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
