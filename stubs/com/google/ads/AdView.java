// Stand-in for the legacy Google AdMob SDK (com.google.ads.AdView): a banner view that never
// gets an ad, so it stays empty and the app carries on.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
        // No ad network to ask: no ad is filled and the view stays empty.
    }

    public void destroy() {
        removeAllViews();
    }
}
