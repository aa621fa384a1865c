/*
 * A button that toggles the Facebook session. init must run before any click, because the label
 * and the click handler both use mFb. A click with a valid session fires onLogoutBegin, logs out,
 * clears the store, updates the label and fires onLogoutFinish. Otherwise it asks for PERMISSIONS,
 * and on completion saves the session, updates the label and fires onLoginSuccess.
 */
package com.obvotra.components.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.obvotra.components.R;

/**
 * Logs the Facebook session in or out, stores or clears it, and fires SessionEvents.
 */
public class LoginButton extends Button {

	/** The pickers read the user's and friends' albums and photos. */
	private static final String[] PERMISSIONS = {"user_photos", "friends_photos"};

	private Activity mActivity;
	private Facebook mFb;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the label at once, so it matches the session's state from the start.
	 */
	public void init(Activity activity, Facebook fb) {
		mActivity = activity;
		mFb = fb;
		updateText();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session's validity at click time picks the branch.
				if (mFb.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					mFb.logout(getContext());
					FbSessionStore.clear(getContext());
					updateText();
					SessionEvents.onLogoutFinish();
				} else {
					mFb.authorize(mActivity, PERMISSIONS, new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							// Saved so that FbSessionStore.restore can bring it back later.
							FbSessionStore.save(mFb, getContext());
							updateText();
							SessionEvents.onLoginSuccess();
						}
					});
				}
			}
		});
	}

	private void updateText() {
		// The label names the action the next click will perform.
		setText(mFb.isSessionValid() ? R.string.facebook_logout : R.string.facebook_login);
	}
}
