/*
 * Start-up splash screen whose next activity is set to Adjust.
 */
package com.lanritro;

import android.os.Bundle;

import com.obvotra.components.activities.SplashActivity;

public class Splash extends SplashActivity {
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The target is set before the base onCreate runs.
        setNextActivity(Adjust.class);

        super.onCreate(savedInstanceState);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
 
}
