/*
 * Static lists of listeners shared across the process. Each on* method calls every listener of its
 * kind in registration order, on the caller's thread. A listener added twice is called twice, and
 * each remove drops only one occurrence.
 */
package com.obvotra.components.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered listeners when the Facebook session logs in or out.
 */
public class SessionEvents {

	/**
	 * Static, so a listener stays registered until it is removed.
	 */
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		logoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}
}
