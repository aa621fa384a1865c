/*
 * Makes the active network a disconnected Wi-Fi connection and checks that Adjust reports it in a
 * dialog yet stays open, with its Add dialog showing and its Add button enabled.
 */
package com.lanritro;

import static com.lanritro.Person.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

    @Test
    public void withTheNetworkOffAdjustSaysSoAndStillOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager returns this DISCONNECTED info as the active network, so
        // a connectivity check at start sees no connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        Adjust adjust = start(null);
        boolean said = false;
        // Any showing AlertDialog with the matching message sets said; |= keeps it true once
        // found, so the order of the dialogs does not matter.
        for (Dialog d : ShadowDialog.getShownDialogs())
            said |= d.isShowing() && d instanceof AlertDialog
                    && "No internet connection".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        assertTrue(said);
        assertFalse(adjust.isFinishing());
        assertTrue(addDialog().isShowing());
        assertTrue(adjust.findViewById(R.id.add).isEnabled());
    }
}
