/*
 * Static helpers that place banner and interstitial ads from the Google and Amazon ad libraries
 * into an Activity. Every public method returns early, with null where it has a return value, when
 * Constants.SDK is API level 8 (FROYO) or lower. Interstitials share one static field:
 * createGoogleInterstitial must run before displayInterstitial or the default listener's callback,
 * since both read that field. Banners are added to a LinearLayout looked up by id in the
 * Activity's content. showAdAmazon falls back to the four-argument showAdGoogle through removeAd
 * when the Amazon banner fails to load.
 */
package com.obvotra.components.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;

/**
 * Class responsible for manage ads, from google and amazon
 * */
public class Ads {

	/**reference to google interstitial*/
	private static InterstitialAd mInterstitialAd;

	/**create listener for the google interstitial*/
	public static AdListener createDefaultListener() {
		// On old devices no listener is built, so callers may receive null and pass it on to
		// createGoogleInterstitial.
		if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
			return null;
		}

		// Only onReceiveAd acts, and it reads the static field at callback time, so it shows
		// whichever interstitial was created last.
		AdListener listener = new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {
                if(mInterstitialAd.isReady()){
                    mInterstitialAd.show();					
                } 
			}

			@Override
			public void onFailedToReceiveAd(com.google.ads.Ad ad, 
					AdRequest.ErrorCode errorCode) {
				
			}

			@Override
			public void onPresentScreen(com.google.ads.Ad ad) {
				
			}

			@Override
			public void onDismissScreen(com.google.ads.Ad ad) {
				
			}

			@Override
			public void onLeaveApplication(com.google.ads.Ad ad) {
				
			}	    	
	    };
	    return listener;
    }

    /**
     * create interstitial from google
     * 
     * */
    public static void createGoogleInterstitial(Context context, String adId, 
            AdListener listener) {
    	if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
    		return;
    	}
    	
        // The context must really be an Activity or the cast throws ClassCastException. Each call
        // replaces the interstitial held in the static field.
        mInterstitialAd = new InterstitialAd((Activity) context, adId);
        // Create an ad request.
        AdRequest adRequest = new AdRequest();
        // The emulator is registered as a test device, so runs on an emulator get test ads rather
        // than live ones.
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        // The listener is attached before loadAd so its callbacks cover this load. A null listener
        // from createDefaultListener is passed straight through.
        mInterstitialAd.setAdListener(listener);         
        mInterstitialAd.loadAd(adRequest);        
    }

    /**
     * display interstitial from google
     * */
    public static void displayInterstitial() {
    	if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
    		return;
    	}
        // isReady is false while the ad is still loading or if loading failed. In that case
        // nothing is shown, and the caller can try again later.
        if(mInterstitialAd.isReady()){
            mInterstitialAd.show();            
        }        
    }

    /**
     * Register amazon app
     * */
    public static void registerAmazonApp(Activity activity, String key) {
    	if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
    		return;
    	}
    	Utils.log_i("Amazon Mobile", "entering ad registration");
		// The key is set before registerApp so that registration uses it.
		AdRegistration.setAppKey(key);
		AdRegistration.registerApp(activity.getApplicationContext());    	
    }

    /**
     * Show amazon ad, falling back to a google ad if it fails to load
     * */
    public static AdLayout showAdAmazon(final Activity act,
            final int viewResource, final int rlayout, final String adId) {
    	if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
    		return null;
    	}
    	
       /*
        * AdLayout is a view group that contains
        * the banner ad object, sized by orientation.
        */
		AdLayout adView = null;

		com.amazon.device.ads.AdSize size;
		
		// The banner size follows orientation: landscape gives 728x90, anything else gives 300x50.
		if( Utils.isLandscape(act.getApplicationContext()) ) {
			size = AdSize.SIZE_728x90;			
		} else {
			size = AdSize.SIZE_300x50;
		}
		
		adView = new AdLayout(act, size);
		
		// googlead starts as null and keeps the current fallback banner. If loading fails again,
		// that banner is destroyed before a new one replaces it.
		class AdAmazonListener implements com.amazon.device.ads.AdListener {

			public AdView googlead;
			@Override
			public void onAdCollapsed(AdLayout arg0) {				
			}

			@Override
			public void onAdExpanded(AdLayout arg0) {
			}

			@Override
			public void onAdFailedToLoad(AdLayout arg0, AdError arg1) {
				// This clears every view in the container, including this AdLayout, so the Google
				// banner takes its place rather than sitting beside it.
				removeAd(act, rlayout, googlead);
				googlead = showAdGoogle(act, viewResource, rlayout, adId);			
			}

			@Override
			public void onAdLoaded(AdLayout arg0, AdProperties arg1) {
			}			
		}
		
		AdAmazonListener listener = new AdAmazonListener();
		// The listener is set before the view is added and loaded, so a load failure always
		// reaches the fallback.
		adView.setListener(listener);

	   /*
        * Add the ad layout to the container and load the ad.
        */
		LinearLayout layout = (LinearLayout) act.findViewById(rlayout);
		// The container must be a LinearLayout with this id in the Activity's current layout, or
		// the cast or the call that follows fails.
		layout.setVisibility(View.VISIBLE);
		layout.addView(adView);
		adView.loadAd(new AdTargetingOptions());
		
		return adView;
    }

    /**
     * Show a google smart banner ad
     * */
	public static AdView showAd(final Activity act, String app,
			int resourceLayout) {
		if (Constants.SDK <= Build.VERSION_CODES.FROYO) {
			return null;
		}

		AdView adView = null;
		// SMART_BANNER lets the Google library size the banner to the screen width.
		adView = new AdView(act, com.google.ads.AdSize.SMART_BANNER, app);
		
		LinearLayout layout = (LinearLayout) act.findViewById(resourceLayout);
		layout.setVisibility(View.VISIBLE);

		layout.addView(adView);

		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		return adView;
	}

    /**
     * Remove existing ads
     * */
	public static void removeAd(final Activity act, int rlayout,
			AdView googlead) {
		if (Constants.SDK <= Build.VERSION_CODES.FROYO) {
			return;
		}

		// A missing container is tolerated here, so removeAd can be called on screens without one.
		LinearLayout layout = (LinearLayout) act.findViewById(rlayout);
		if (layout != null) {
			layout.removeAllViews();
		}

		if (googlead != null) {
			// destroy frees the banner's resources. It has already been detached by
			// removeAllViews.
			googlead.destroy();
		}

	}

    /**
     * Show a google ad of the given size
     * */
    public static AdView showAdGoogle(final Activity act,
            int rlayout, String adId, com.google.ads.AdSize asize) {
    	if(Constants.SDK <= Build.VERSION_CODES.FROYO) {
    		return null;
    	}
    	
    	AdView adView = null;
    	adView = new AdView(act, asize, adId);
    	
    	DisplayMetrics metrics = new DisplayMetrics();
    	
    	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
		int width = metrics.widthPixels;

    	if( Utils.isLandscape(act.getApplicationContext() ) ) {
    		
    		boolean amazon = Utils.isAmazon();
    		
    		if(amazon) {
    			width = metrics.widthPixels;
        		adView = new AdView(act, asize, adId);
    		}
    	} 
    	
		LinearLayout layout = (LinearLayout) act.findViewById(rlayout);
		layout.setVisibility(View.VISIBLE);
		
		Display display = act.getWindowManager().getDefaultDisplay();
		
		// Both dw and width feed only the log line below.
		int dw = Utils.getWidthOverrided(display);
		
		Utils.log_i("showAd", "ad width "+width+" screen size "+dw);
		
		// A failure while adding or loading is logged, and the AdView is still returned to the
		// caller.
		try {
			layout.addView(adView);
	        AdRequest adRequest = new AdRequest();
	        adView.loadAd(adRequest);
		} catch (Exception e) {
			Utils.log_e("GoogleShowAd", "exception showing ad3");
        	Utils.log_printStackTrace(e);
		}
		
		return adView;
    }

    /**
     * Show a google smart banner ad, sized to the given view on amazon landscape devices
     * */
    public static AdView showAdGoogle(final Activity act,
            int viewResource, int rlayout, String adId) {
		if (Constants.SDK <= Build.VERSION_CODES.FROYO) {
			return null;
		}

		AdView adView = null;
		adView = new AdView(act, com.google.ads.AdSize.SMART_BANNER, adId);
		
		DisplayMetrics metrics = new DisplayMetrics();
    	
    	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		
		View v = act.findViewById(viewResource);		

		if (v != null) {
			// getWidth returns 0 until the view has been laid out, so calling this early gives a
			// width of 0.
			width = v.getWidth();
		}

    	if (Utils.isLandscape(act.getApplicationContext())) {

    		boolean amazon = Utils.isAmazon();
    		
    		// On landscape devices where Utils.isAmazon is true, the banner is pinned to the
    		// measured width and fills the container's height.
    		if(amazon) {
            	adView = new AdView(act, com.google.ads.AdSize.SMART_BANNER, adId);
            	LinearLayout.LayoutParams lparams = 
            			new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
            	
            	adView.setLayoutParams(lparams);
            	adView.invalidate();
    		}
    	} 
    	
		LinearLayout layout = (LinearLayout) act.findViewById(rlayout);
		
		Display display = act.getWindowManager().getDefaultDisplay();
		
		int dw = Utils.getWidthOverrided(display);
		
		Utils.log_i("showAd", "ad width "+width+" screen size "+dw);
		
		try {
			layout.addView(adView);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		} catch (Exception e) {
			Utils.log_e("GoogleShowAd", "exception showing ad1");
        	Utils.log_printStackTrace(e);
		}
		
		// The container is made visible after the add attempt, even if that attempt threw.
		layout.setVisibility(View.VISIBLE);

		return adView;
    }

    /**
     * Show a google smart banner ad without changing the layout visibility
     * */
    public static AdView showAdGoogleSmallCenter(final Activity act,
            int viewResource, int rlayout, String adId) {
		if (Constants.SDK <= Build.VERSION_CODES.FROYO) {
			return null;
		}

		AdView adView = null;
		adView = new AdView(act, com.google.ads.AdSize.SMART_BANNER, adId);

		// The container's visibility is left unchanged, so the caller must make it visible for the
		// ad to appear.
		LinearLayout layout = (LinearLayout) act.findViewById(rlayout);
		
		try {
			layout.addView(adView);		
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		} catch (Exception e) {
			Utils.log_e("GoogleShowAd", "exception showing ad2");
        	Utils.log_printStackTrace(e);
		}
    
		return adView;
    }
}
