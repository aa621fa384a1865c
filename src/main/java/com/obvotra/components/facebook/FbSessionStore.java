/*
 * Three static methods share one private preferences file. save writes the session's token and
 * expiry, restore copies them back into a Facebook object, and clear empties the file.
 */
package com.obvotra.components.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token and its expiry in SharedPreferences between screens and runs.
 */
public class FbSessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static void save(Facebook session, Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences saved = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, this sets a null token and an expiry of 0.
		session.setAccessToken(saved.getString(TOKEN, null));
		session.setAccessExpires(saved.getLong(EXPIRES, 0));
	}

	public static void clear(Context context) {
		// Removes both keys; commit writes synchronously.
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
