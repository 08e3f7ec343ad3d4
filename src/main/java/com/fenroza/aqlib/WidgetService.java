/*
 * Decides what a widget click does and carries it out. onStartCommand strips the group header and
 * style suffix from the packageNames extra and checks the enabled state. It then launches the app,
 * runs a Freezer job through work, or opens a feedback activity. work returns true only when it
 * has started a Freezer job, whose listener later stops this start; every other path stops the
 * service at once.
 */
package com.fenroza.aqlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class WidgetService extends Service {

	private static final String TAG = "WidgetService";

	/**
	 * Set at the start of each onStartCommand and read by work during that same call, so work must
	 * not be called from anywhere else.
	 */
	private int mStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		boolean keepAlive = false;

		// Remember start id
		mStartId = startId;

		// Unpack parameters
		if (intent != null) {
			String action = intent.getAction();

			Log.d(TAG, "Action=" + action);

			boolean widgetLaunch = action.equals(WidgetHelper.ACTION_WIDGET_LAUNCH);
			boolean widgetSmall = action.equals(WidgetHelper.ACTION_WIDGET_SMALL);

			int widgetId = intent.getExtras().getInt("widgetId");
			String packageNames = intent.getExtras().getString("packageNames");
			
			// Remove group header
			if (packageNames.startsWith("<")) {
				int endPos = packageNames.indexOf(">");
				packageNames = packageNames.substring(endPos + 1);
			}
			
			// Remove style information
			int stylePos = packageNames.indexOf("@");
			
			if (stylePos > 0) {
				packageNames = packageNames.substring(0, stylePos);
			}
			
			Log.d(TAG, "Widget ID=" + widgetId + " Packages="
					+ packageNames);

			long groupId = intent.getExtras().getLong("groupId", 0);

			WidgetHelper.WidgetState widgetState = WidgetHelper.isWidgetDisabled(this,
					groupId, packageNames);
			boolean isDisabled = (widgetState == WidgetHelper.WidgetState.DISABLED);

			Log.d(TAG, "isDisabled: " + (isDisabled ? "yes" : "no"));

			// Decide how to handle the user's click
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Direct launch, on by default, applies only to small widgets with a single package. A
			// disabled package is enabled and launched, and an enabled one is disabled; both go
			// through work with a rewritten action.
			if (widgetSmall && groupId < 1
					&& sharedPrefs.getBoolean("pref_widget_direct_launch", true)) {
				// Launch app or toggle state without feedback

				if (isDisabled) {
					intent.setAction(WidgetHelper.ACTION_WIDGET_LAUNCH);
					intent.putExtra("enablePackage", true);
					keepAlive = work(intent);
				} else {
					intent.setAction(WidgetHelper.ACTION_WIDGET_TOGGLE);
					intent.putExtra("enablePackage", false);
					keepAlive = work(intent);
				}
			} else {

				// Covers non-small clicks, except a launch on a group. Launching an already
				// enabled single package just starts it, and anything else goes to work.
				// widgetSmall is false here, so widgetStyle is always WIDGET_STYLE_DEFAULT.
				if (!widgetSmall && (!widgetLaunch || groupId <= 0)) {
					if (widgetLaunch && !isDisabled) {
						// Package is already enabled, just launch it
						Tools.launchPackage(this, packageNames);
					} else {
						intent.putExtra("widgetStyle", (widgetSmall ? WidgetHelper.WIDGET_STYLE_SMALL
										: WidgetHelper.WIDGET_STYLE_DEFAULT));
						keepAlive = work(intent);
					}
				} else {
					// Show feedback screen
					Intent i;

					// Group clicks open WidgetGroupActivity with buttons. Small single-package
					// clicks with direct launch off open WidgetSmallActivity.
					if (groupId > 0) {
						i = new Intent(this, WidgetGroupActivity.class);
						i.putExtra("groupId", groupId);
						i.putExtra("showButtons", true);
						
					} else {
						i = new Intent(this, WidgetSmallActivity.class);
						i.putExtra("widgetId", intent.getIntExtra("widgetId", 0));
						i.putExtra("packageName", packageNames);
					}

					// NEW_TASK is required to start an activity from a service context.
					// MULTIPLE_TASK with EXCLUDE_FROM_RECENTS gives each feedback screen its own
					// task and keeps it out of recents.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

					startActivity(i);
				}
			}
		}

		// A null intent or any path that did not start a Freezer job ends the service here.
		if (!keepAlive) {
			// Terminate service
			stopSelf(startId);
		}

		return Service.START_STICKY;
	}

	/**
	 * Acts only on launch and toggle actions that carry extras; otherwise it returns false. It
	 * parses packageNames again because onStartCommand never writes its stripped copy back into
	 * the intent.
	 */
	boolean work(Intent intent) {
		boolean keepAlive = false;

		Log.d(TAG, intent.getAction());

		final Context context = getApplicationContext();
		// this job's own start id, as later starts overwrite mStartId
		final int startId = mStartId;

		boolean launchAfterEnabled = intent.getAction().equals(
				WidgetHelper.ACTION_WIDGET_LAUNCH);
		boolean toggleOnly = intent.getAction().equals(
				WidgetHelper.ACTION_WIDGET_TOGGLE);

		if (launchAfterEnabled || toggleOnly) {
			// Get package and action from widget...
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int widgetId = extras.getInt("widgetId");
				int widgetStyle = extras.getInt("widgetStyle");
				
				long groupId = intent.getExtras().getLong("groupId", 0);

				Log.d(TAG, "widgetId=" + widgetId + " widgetStyle="
						+ widgetStyle + " groupId=" + groupId);

				// extract package names
				String packageNames = extras.getString("packageNames");
				
				if (packageNames.startsWith("<")) {
					int endPos = packageNames.indexOf(">");
					packageNames = packageNames.substring(endPos + 1);
				}
				
				// Extract package/group ('@' is the separator)
				int stylePos = packageNames.indexOf("@");
				if (stylePos > 0) {
					packageNames = packageNames.substring(0, stylePos);
				}

				Log.d(TAG, packageNames);

				// extract action
				boolean enablePackage = extras.getBoolean("enablePackage");

				Log.d(TAG,
						"enablePackage: " + (enablePackage ? "yes" : "no"));

				// Collect all packages of the group, or the single package
				ArrayList<String> packages = new ArrayList<String>();
				// For a group, the database list replaces the parsed name completely.
				if (groupId > 0) {
					GroupsDatabase db = new GroupsDatabase(context);
					db.open(true);
					packages = db.getApps(groupId);
					db.close();
				} else {
					packages.add(packageNames);
				}

				Log.d(TAG, "Found packages:");
				for (String p : packages) {
					Log.d(TAG, p);
				}

				// Run the freezer
				int action = enablePackage ? Freezer.ACTION_ENABLE
						: Freezer.ACTION_DISABLE;
				// A missing enablePackage extra reads as false, which means a disable job. A
				// launch action adds FLAG_LAUNCH to the widget flag.
				int freezeFlags = Freezer.FLAG_WIDGET;
				
				if (launchAfterEnabled)
					freezeFlags |= Freezer.FLAG_LAUNCH;
				
				keepAlive = true;
				
				Freezer.work(context, packages, action, freezeFlags,
						new Freezer.Listener() {

							@Override
							public void OnFinished(boolean successful) {
								if (!successful)
									Freezer.handleErrorMessage(context, false); // Show toast
								stopSelf(startId);
							}

							@Override
							public void OnWrongPassword() {
								stopSelf(startId);
							}
					});
			}
		}

		return keepAlive;
	}
}
