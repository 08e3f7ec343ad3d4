/*
 * Keeps a few boolean flags in a private SharedPreferences file: an apps-refresh and a
 * quarantine-refresh flag, each with a getter and setter, and a switch for the removal question
 * after purchase. Each getter returns true when its key has never been written.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * diverse helper functions
 */

public class Helper {
	
    static final String PREFS_NAME = "com.fenroza.appquarantine.temp";

    public static boolean getNeedRefreshApps(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("needRefreshApps", true);
	}

	public static void needRefreshApps(Context context, boolean enable) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("needRefreshApps", enable);
		// commit writes the value before returning; its success result is ignored.
		editor.commit();
	}

	public static boolean getNeedRefreshQuarantine(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("needRefreshQuarantine", true);
	}

	public static void needRefreshQuarantine(Context context, boolean enable) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("needRefreshQuarantine", enable);
		editor.commit();
	}

	/**
	 * Only ever stores false; no method here sets it back to true, so askRemovalAfterPurchase
	 * stays false afterwards.
	 */
	public static void dontAskRemovalAfterPurchase (Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("askRemovalAfterPurchase", false);
		editor.commit();
	}

	public static boolean askRemovalAfterPurchase (Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("askRemovalAfterPurchase", true);
	}
}
