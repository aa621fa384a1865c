// Stand-in for the legacy Google AdMob SDK (com.google.ads.InterstitialAd): a load never fills,
// the listener hears NO_FILL on the main thread, and it is never ready to show.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private AdListener mListener;

    public InterstitialAd(Activity activity, String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
        // Never ready, so there is nothing to show.
    }
}
