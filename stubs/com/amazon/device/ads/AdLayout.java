// Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdLayout): a banner view that
// never gets an ad; a load reports failure to the listener on the main thread.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

    private AdListener mListener;

    public AdLayout(Activity activity, AdSize adSize) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        final AdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdLayout.this, new AdError());
            }
        });
        return true;
    }
}
