// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdRegistration).
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    public static void setAppKey(String appKey) {
        // No ad network to identify the app to.
    }

    public static void registerApp(Context context) {
        // No ad network to register with.
    }
}
