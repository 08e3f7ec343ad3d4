/*
 * A started service behind the notification's buttons. Dismiss-all and overlay intents only update
 * the notification. Any other action clears the overlay selection, splits the packageName extra on
 * ';' and passes the packages to Freezer, then refreshes the notification icons right away instead
 * of waiting for the result.
 */
package com.fenroza.aqlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

/**
 * Handles the actions triggered from the notification
 */
public class WidgetNotificationService extends Service {

	public static final String ACTION_DISABLE = "com.fenroza.aqlib.ACTION_DISABLE";
	public static final String ACTION_ENABLE = "com.fenroza.aqlib.ACTION_ENABLE";
	public static final String ACTION_DISMISS_ALL = "com.fenroza.aqlib.ACTION_DISMISS_ALL";
	public static final String ACTION_OVERLAY = "com.fenroza.aqlib.ACTION_OVERLAY";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A sticky restart delivers a null intent, so there is nothing to do here.
		if (intent == null)
			return Service.START_STICKY;

		Context context = getApplicationContext();

		if (intent.getAction().equals(ACTION_DISMISS_ALL)) {
			// Dismiss notification
			WidgetNotification.dismiss(context);
		} else if (intent.getAction().equals(ACTION_OVERLAY)) {
			// Update selection
			String packageName = intent.getStringExtra("packageName");
			WidgetNotification.updateOverlaySelection(context, packageName);
		} else {
			WidgetNotification.updateOverlaySelection(context, ""); // Clear
																	// overlay

			// Extract action
			int action = 0;

			if (intent.getAction().equals(ACTION_DISABLE))
				action = Freezer.ACTION_DISABLE;
			else if (intent.getAction().equals(ACTION_ENABLE))
				action = Freezer.ACTION_ENABLE;

			// Extract package names
			String packageName = intent.getStringExtra("packageName");
			ArrayList<String> packages = new ArrayList<String>();
			if (!packageName.contains(";")) {
				packages.add(packageName);
			} else {
				String[] tokens = packageName.split(";");
				for (String s : tokens) {
					if (!s.isEmpty())
						packages.add(s);
				}
			}

			// Toggle state on click
			Freezer.work(context, packages, action, Freezer.FLAG_NOTIFICATION,
					new Freezer.Listener() {

						@Override
						public void OnFinished(boolean successful) {
							// stopSelf(startId) stops the service only if no newer start has
							// arrived, so overlapping commands keep it running until the last job
							// finishes.
							stopSelf(startId);
						}

						@Override
						public void OnWrongPassword() {
							stopSelf(startId);
						}
					});

			// Update icon section of notification
			WidgetNotification.update(context, packages, action);
		}

		return Service.START_STICKY;
	}

	/**
	 * True only for the grid notification style without single-click mode. The stored style is
	 * compared with string resource values.
	 */
	boolean showOverlaySelection() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String defaultStyle = getString(R.string.index_notifications_style_default);
		String style = sharedPrefs.getString("pref_notifications_style",
				defaultStyle);
		boolean gridStyle = style
				.equals(getString(R.string.index_notifications_style_grid));
		boolean singleClick = sharedPrefs.getBoolean(
				"pref_notifications_single_click", false);

		return gridStyle && !singleClick;
	}
}
