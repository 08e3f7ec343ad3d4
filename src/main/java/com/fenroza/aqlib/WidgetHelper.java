/*
 * Shared logic for the small home-screen toggle widgets. It draws a widget from the string saved
 * under its id in a private preferences file and works out whether that widget's package or group
 * is enabled, disabled or partly enabled. Clicks are sent on to WidgetService. The click
 * PendingIntent built by updateSmallWidget comes back through onReceive, and WidgetService parses
 * the same saved string again, so the saved format must match in both places. onDeleted removes
 * saved entries when widgets are removed.
 */
package com.fenroza.aqlib;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

public class WidgetHelper {

	private static final String TAG = "WidgetHelper";
	/**
	 * Private preferences file that maps each widget id, stored as a decimal string key, to its
	 * saved package or group string.
	 */
	private static final String PREFS_NAME = "com.fenroza.appquarantine.widgets";

	static final String ACTION_WIDGET_TOGGLE = "ActionToggleWidget";
	static final String ACTION_WIDGET_LAUNCH = "ActionLaunchWidget";
	static final String ACTION_WIDGET_SMALL = "ActionSmallWidget";

	public static final int WIDGET_STYLE_DEFAULT = 0;
	public static final int WIDGET_STYLE_SMALL = 1;

	/**
	 * UNKNOWN only marks a group before its first package is checked; isWidgetDisabled never
	 * returns it.
	 */
	public enum WidgetState {
		UNKNOWN, ENABLED, DISABLED, PARTIALLY
	}

	/**
	 * Keys are widget ids as strings, the same form updateSmallWidget reads. commit writes
	 * synchronously, and an empty id array never opens an editor.
	 */
	public static void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// Delete corresponding widget entries from the preferences
		if (N > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			for (int i = 0; i < N; i++) {
				editor.remove("" + appWidgetIds[i]);
			}

			editor.commit();
		}
	}

	/**
	 * Returns only ENABLED or DISABLED. Because packageState starts as DISABLED, any exception
	 * from the lookup leaves the package reported as disabled.
	 */
	public static WidgetState isPackageDisabled(PackageManager pm,
			String packageName) {
		boolean isDisabled;

		WidgetState packageState = WidgetState.DISABLED;

		try {
			// Check whether package is disabled
			isDisabled = !Tools.isPackageEnabled(pm, packageName);

			packageState = isDisabled ? WidgetState.DISABLED
					: WidgetState.ENABLED;

		} catch (Exception e) {
			// On any error the package is reported as disabled
		}

		return packageState;
	}

	/**
	 * For a positive groupId the packages argument is ignored. The first package sets the state,
	 * and any later package that differs turns it into PARTIALLY, which then stays. Example:
	 * ENABLED, ENABLED, DISABLED gives PARTIALLY. An empty group stays UNKNOWN and is reported as
	 * DISABLED.
	 */
	public static WidgetState isWidgetDisabled(Context context, long groupId,
			String packages) {
		PackageManager pm = context.getPackageManager();

		WidgetState state;

		if (groupId > 0) {
			GroupsDatabase db = new GroupsDatabase(context);
			db.open(true);
			ArrayList<String> listPackages = db.getApps(groupId);
			db.close();

			state = WidgetState.UNKNOWN;

			for (String packageName : listPackages) {
				WidgetState packageState = isPackageDisabled(pm, packageName);

				if (state == WidgetState.UNKNOWN) {
					state = packageState;
				} else if (state != packageState) {
					state = WidgetState.PARTIALLY;
				}
			}

			if (state == WidgetState.UNKNOWN) {
				state = WidgetState.DISABLED;
			}
		} else {
			state = isPackageDisabled(pm, packages);
		}

		return state;
	}

	/**
	 * Only launch and small-click actions are rerouted. The same intent, with its extras, is
	 * retargeted to WidgetService, so the service sees exactly the extras set in
	 * updateSmallWidget.
	 */
	public static void onReceive(Context context, Class<?> widgetProvider,
			Intent intent) {
		String action = intent.getAction();
		boolean widgetLaunch = action.equals(ACTION_WIDGET_LAUNCH);
		boolean widgetSmall = action.equals(ACTION_WIDGET_SMALL);

		if (widgetLaunch || widgetSmall) {
			intent.setClass(context, WidgetService.class);
			context.startService(intent);
		}
	}

	public static void updateSmallWidget(AppWidgetManager appWidgetManager,
			int widgetId, Context context, Class<?> widgetProvider) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_small);

		// Get package/group id data from preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// The saved string may have a "<groupId>" header and an '@' style suffix. rawPackageNames
		// is kept whole for the click extras, and WidgetService parses it again.
		String rawPackageNames = prefs.getString("" + widgetId, "");
		String packageNames = rawPackageNames;

		// 'packageNames' can actually be the group id with an attached group
		// title...
		String widgetLabel = "";
		long groupId = 0;
		// Example: "<12>" yields groupId 12, the title read from the database and an empty package
		// part. "<>com.example.app" keeps groupId 0 and leaves "com.example.app".
		if (packageNames.startsWith("<")) {
			int endPos = packageNames.indexOf(">");
			String group = packageNames.substring(1, endPos);
			if (group.length() > 0) {
				groupId = Long.valueOf(group);
				GroupsDatabase db = new GroupsDatabase(context);
				db.open(false);
				widgetLabel = db.getGroupTitle(groupId);
				db.close();
			}

			// Extract package/group
			packageNames = packageNames.substring(endPos + 1);
		}

		// Extract package/group ('@' is the separator)
		int stylePos = packageNames.indexOf("@");
		// Only an '@' after the first character counts as the style separator. "com.example.app@1"
		// becomes "com.example.app", but a string starting with '@' is kept as it is.
		if (stylePos > 0) {
			packageNames = packageNames.substring(0, stylePos);
		}

		// PendingIntent for singleClick
		Intent intent = new Intent(context.getApplicationContext(),
				widgetProvider);
		Bundle extras = new Bundle();
		extras.putInt("widgetId", widgetId);
		extras.putString("packageNames", rawPackageNames);
		extras.putLong("groupId", groupId);

		intent.putExtras(extras);
		intent.setAction(WidgetHelper.ACTION_WIDGET_SMALL);
		// Using widgetId as the request code keeps one PendingIntent per widget.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a redrawn widget sends
		// current data.
		PendingIntent pi = PendingIntent.getBroadcast(
				context.getApplicationContext(), widgetId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// OnClick event
		views.setOnClickPendingIntent(R.id.appicon, pi);
		views.setOnClickPendingIntent(R.id.caption, pi);

		// Prepare icon and text for overlay
		if (widgetLabel.length() > 0) {
			// Group section
			views.setTextViewText(R.id.caption, widgetLabel);
			views.setImageViewBitmap(R.id.appicon,
					GroupData.getIconAsBitmap(context, groupId));
		} else {
			// Single package
			AppEntry appEntry = IconPackManager.getIconFromDefaultTheme(
					context, packageNames);
			views.setTextViewText(R.id.caption, appEntry.toString());
			views.setImageViewBitmap(R.id.appicon, appEntry.getIcon(context));
		}
		// Every appearance option below applies only while pref_widget_custom_appearance is on.
		// Otherwise the caption and status icon are shown and the background image is cleared.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Visibility of caption
		boolean hideCaption = sharedPrefs.getBoolean(
				"pref_widget_custom_appearance", false)
				&& sharedPrefs.getBoolean("pref_widget_hide_caption", false);
		views.setViewVisibility(R.id.caption, hideCaption ? View.GONE
				: View.VISIBLE);

		// Visibility of background
		boolean blackBackground = sharedPrefs.getBoolean(
				"pref_widget_custom_appearance", false)
				&& sharedPrefs.getBoolean("pref_widget_black_background", false);

		if (blackBackground) {
			views.setImageViewResource(R.id.backgroundImage,
					R.drawable.appwidget_dark_bg_clickable);
		} else {
			views.setImageViewResource(R.id.backgroundImage, 0);
		}

		// Set status icon in small widgets
		WidgetState widgetState = isWidgetDisabled(context, groupId,
				packageNames);

		// Any state other than ENABLED or PARTIALLY, which in practice means DISABLED, shows the
		// off icon.
		int drawableId = R.drawable.widget_off;

		if (widgetState == WidgetState.ENABLED) {
			drawableId = R.drawable.widget_on;
		} else if (widgetState == WidgetState.PARTIALLY) {
			drawableId = R.drawable.widget_partially;
		}

		views.setImageViewBitmap(
				R.id.status,
				((BitmapDrawable) context.getResources().getDrawable(drawableId))
						.getBitmap());

		// Visibility
		boolean hideStatusIcon = sharedPrefs.getBoolean(
				"pref_widget_custom_appearance", false)
				&& sharedPrefs.getBoolean("pref_widget_hide_status_icon", false);
		views.setViewVisibility(R.id.status, hideStatusIcon ? View.GONE
				: View.VISIBLE);

		// Apply to widget
		appWidgetManager.updateAppWidget(widgetId, views);
	}
}
