// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook): holds the session.
// Sign-in is not rebuilt: authorize succeeds at once with a token made on the device.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

    /** A long-lived token lasts 60 days. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        // The app id only matters to the real sign-in, which is not rebuilt.
    }

    public interface DialogListener {
        void onComplete(Bundle values);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        setAccessToken(UUID.randomUUID().toString().replace("-", ""));
        setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
        listener.onComplete(values);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // authorize never starts a sign-in activity, so no result is ever waiting here.
    }

    public void logout(Context context) {
        setAccessToken(null);
        setAccessExpires(0);
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
