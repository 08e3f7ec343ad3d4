/*
 * Keeps one expanded notification that lists recently toggled packages, each with tap targets to
 * launch, toggle or open an overlay row, plus bulk enable/disable buttons. The list lives in a
 * private preferences file as numbered slots "activeN" (package name) and "stateN" (stored enabled
 * flag), up to getMaxItems entries. fire, update and removeInactive edit those slots and then call
 * refresh. refresh reloads the slots, builds QuarantineItems with their PendingIntents, fills the
 * layout through updateItems and applyActions, and posts the notification or cancels it. The grid
 * overlay selection is kept in the same file and cleared by refresh unless the caller asks
 * otherwise.
 */
package com.fenroza.aqlib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WidgetNotification {

	/**
	 * The single id passed to notify and cancel. It is also the request code of the enable-all
	 * intent (and +1 for disable-all), which lies outside the item request codes 0 to 311.
	 */
	private static final int NOTIFICATION_ID = 42;

	/**
	 * Holds only the slot list and the overlay selection. User settings are read from the default
	 * shared preferences instead.
	 */
	private static final String PREFS_NAME = "com.fenroza.appquarantine.notifications";

	/**
	 * One bottom button. A null actionIntent makes generateActionButton use the tombstone layout
	 * and attach no click handler.
	 */
	private static class ActionItem {
		PendingIntent actionIntent;
		int icon;
		CharSequence title;

		ActionItem(PendingIntent actionIntent, int icon, CharSequence title) {
			this.actionIntent = actionIntent;
			this.icon = icon;
			this.title = title;
		}
	}

	/**
	 * One list row or grid cell. Item index i gets request codes i, i+100, i+200 and i+300 (for
	 * example 2, 102, 202, 302). Intents to the same component and action that differ only in
	 * extras match as one PendingIntent, so without distinct codes FLAG_UPDATE_CURRENT would
	 * overwrite one item's packageName extra with another's.
	 */
	private static class QuarantineItem {
		String packageName;
		String name;
		BitmapDrawable icon;

		PendingIntent toggleIntent;
		PendingIntent launchIntent;
		PendingIntent overlayIntent;
		PendingIntent closeOverlayIntent;

		boolean enabled;

		QuarantineItem(Context context, int requestCode, String packageName,
				String name, BitmapDrawable icon, boolean enabled, boolean hasPassword) {
			this.packageName = packageName;
			this.name = name;
			this.icon = icon;
			this.enabled = enabled;
			this.toggleIntent = createToggleIntent(context, requestCode, enabled, packageName, hasPassword);
			this.launchIntent = createLaunchIntent(context, requestCode+100, enabled, packageName, hasPassword);

			/* for the grid view */
			this.overlayIntent = createOverlayIntent(context, requestCode+200, packageName);
			this.closeOverlayIntent = createOverlayIntent(context, requestCode+300, ""); // empty package id closes an overlay
		}
	}

	/**
	 * Saves with a synchronous commit, then redraws with false. Passing true would make refresh
	 * write "" straight back over the new selection.
	 */
	public static void updateOverlaySelection(Context context, String overlaySelection) {		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("overlaySelection", overlaySelection);
		editor.commit();
		
		refresh(context, false);
	}

	/**
	 * Returns "" when nothing has been stored, so no grid cell is shown expanded.
	 */
	public static String getOverlaySelection(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("overlaySelection", "");
	}

	/**
	 * Reads slots 0 to maxItems-1 in order and skips empty slots. A package that is no longer
	 * installed throws NameNotFoundException and is silently dropped. When the list style limits
	 * maxItems to 3, slots 3 to 11 are not read at all.
	 */
	public static List<PackageInfo> getActivePackages(Context context, boolean forceUpdateEnableState) {		
		List<PackageInfo> activePackages = new ArrayList<PackageInfo>();

		PackageManager pm = context.getPackageManager();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		int maxItems = getMaxItems(context);
		for (int i=0; i<maxItems; i++) {
			String packageName = settings.getString("active"+i, "");
			if (!packageName.isEmpty()) {
				boolean enabledState = settings.getBoolean("state"+i, false);

				try {
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					// true replaces the system's live enabled flag with the stored stateN. false
					// keeps the live flag.
					if (forceUpdateEnableState)
						pi.applicationInfo.enabled = enabledState;
					activePackages.add(pi);
				} catch (PackageManager.NameNotFoundException e) { }
			}
		}

		return activePackages;
	}

	/**
	 * Writes the list into slots in order, and writes "" into every slot past its end so that a
	 * shorter list shrinks the notification. A null list therefore empties every slot. stateN is
	 * left as it was, which does no harm because it is read only for non-empty slots. Entries past
	 * maxItems are not written.
	 */
	public static void updateActivePackages(Context context, List<PackageInfo> packages) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		int maxItems = getMaxItems(context);
		for (int i=0; i<maxItems; i++) {
			if (packages != null && packages.size() > i) {
				PackageInfo pi = packages.get(i);
				editor.putString("active"+i, pi.packageName);
				editor.putBoolean("state"+i, pi.applicationInfo.enabled);
			} else {
				// clear
				editor.putString("active"+i, "");
			}
		}

		editor.commit();
	}

	/**
	 * With fewer items than index+1, all three views are set to GONE. For example, with two items,
	 * row three is hidden. The icon and the name launch the app, and the toggle switches its
	 * state.
	 */
	private static void updateListItem(RemoteViews rv, List<QuarantineItem> qlist, int index, int iconId, int nameId, int toggleId) {
		boolean visible = qlist.size() > index;

		rv.setViewVisibility(iconId, visible ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(nameId, visible ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(toggleId, visible ? View.VISIBLE : View.GONE);

		if (visible) {
			QuarantineItem item = qlist.get(index);

			rv.setImageViewBitmap(iconId, item.icon.getBitmap());
			rv.setTextViewText(nameId, item.name);
			rv.setImageViewResource(toggleId, item.enabled ? R.drawable.widget_on : R.drawable.widget_off);

			// register click handlers
			rv.setOnClickPendingIntent(iconId, item.launchIntent);
			rv.setOnClickPendingIntent(nameId, item.launchIntent);
			rv.setOnClickPendingIntent(toggleId, item.toggleIntent);
		}
	}

	/**
	 * Returns true only when overlay mode is on and this cell's package equals the stored
	 * selection. In that case iconId and statusId are redirected to the overlay row of the cell's
	 * line, so the bitmap and the status image below land in the expanded row and not in the cell.
	 */
	private static boolean updateGridItem(RemoteViews rv, List<QuarantineItem> qlist, int index, int iconId, int statusId,
			boolean overlayMode, String overlaySelection) {
		boolean visible = qlist.size() > index;

		rv.setViewVisibility(iconId, visible ? View.VISIBLE : View.GONE);
		rv.setViewVisibility(statusId, visible ? View.VISIBLE : View.GONE);

		boolean inOverlayMode = false;

		if (visible) {
			QuarantineItem item = qlist.get(index);

			inOverlayMode = overlayMode && item.packageName.equals(overlaySelection);
			// Indices 0–3 form grid line one, 4–7 line two and 8–11 line three, matching the
			// four-cell lines that updateItems fills.
			boolean firstLine = inOverlayMode && index < 4;
			boolean secondLine = inOverlayMode && index >= 4 && index < 8;
			boolean thirdLine = inOverlayMode && index >= 8 && index < 12;

			if (firstLine) {
				iconId = R.id.overlayIcon1;
				statusId = R.id.overlayToggle1;

				rv.setTextViewText(R.id.overlayName1, item.name);
				rv.setOnClickPendingIntent(R.id.overlayName1, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayIcon1, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayToggle1, item.toggleIntent);
				rv.setOnClickPendingIntent(R.id.overlayUndo1, item.closeOverlayIntent);
			}

			else if (secondLine) {
				iconId = R.id.overlayIcon2;
				statusId = R.id.overlayToggle2;

				rv.setTextViewText(R.id.overlayName2, item.name);
				rv.setOnClickPendingIntent(R.id.overlayName2, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayIcon2, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayToggle2, item.toggleIntent);
				rv.setOnClickPendingIntent(R.id.overlayUndo2, item.closeOverlayIntent);
			}

			else if (thirdLine) {
				iconId = R.id.overlayIcon3;
				statusId = R.id.overlayToggle3;

				rv.setTextViewText(R.id.overlayName3, item.name);
				rv.setOnClickPendingIntent(R.id.overlayName3, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayIcon3, item.launchIntent);
				rv.setOnClickPendingIntent(R.id.overlayToggle3, item.toggleIntent);
				rv.setOnClickPendingIntent(R.id.overlayUndo3, item.closeOverlayIntent);
			}

			else if (overlayMode) {
				rv.setOnClickPendingIntent(iconId, item.overlayIntent);
				rv.setOnClickPendingIntent(statusId, item.overlayIntent);
			}

			else {
				// With single-click grids, tapping an enabled app disables it (toggle built with
				// isActive = enabled), and tapping a disabled app launches it through the
				// enable-and-launch intent.
				rv.setOnClickPendingIntent(iconId, item.enabled ? item.toggleIntent : item.launchIntent);
				rv.setOnClickPendingIntent(statusId, item.enabled ? item.toggleIntent : item.launchIntent);
			}

			// Runs after the branches so that it uses the ids as they were possibly redirected
			// above.
			rv.setImageViewBitmap(iconId, item.icon.getBitmap());
			rv.setImageViewResource(statusId, item.enabled ? R.drawable.widget_on : R.drawable.widget_off);
		}

		return inOverlayMode;
	}

	/**
	 * Returns 12 for the grid and auto styles and 3 for any other value, including list. Auto
	 * needs 12 because it switches to the grid above three packages.
	 */
	private static int getMaxItems(Context context) {			
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String defaultStyle = context.getString(R.string.index_notifications_style_default);
		String notificationStyle = sharedPrefs.getString("pref_notifications_style", defaultStyle);

		int maxItems = 3;

		if (notificationStyle.equals(context.getString(R.string.index_notifications_style_grid)) ||
				notificationStyle.equals(context.getString(R.string.index_notifications_style_auto))) {
			maxItems = 12;
		}

		return maxItems;
	}

	/**
	 * Fills either the three list rows or the twelve grid cells. The same auto rule as refresh
	 * decides which, so it matches the visible view chosen there.
	 */
	private static void updateItems(Context context, RemoteViews remoteView,
			List<QuarantineItem> quarantineItems, List<PackageInfo> packages, boolean overlayMode) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String defaultStyle = context.getString(R.string.index_notifications_style_default);
		String notificationStyle = sharedPrefs.getString("pref_notifications_style", defaultStyle);

		boolean autoStyle = notificationStyle.equals(context.getString(R.string.index_notifications_style_auto));
		boolean useList3 = notificationStyle.equals(context.getString(R.string.index_notifications_style_list));
		boolean useGrid = notificationStyle.equals(context.getString(R.string.index_notifications_style_grid));

		// The auto style shows the three-line list for up to three packages and the grid
		// otherwise.
		if (useList3 || (autoStyle && packages.size() <= 3))
		{
			updateListItem(remoteView, quarantineItems, 0, R.id.imgIcon1, R.id.textName1, R.id.imgToggle1);
			updateListItem(remoteView, quarantineItems, 1, R.id.imgIcon2, R.id.textName2, R.id.imgToggle2);
			updateListItem(remoteView, quarantineItems, 2, R.id.imgIcon3, R.id.textName3, R.id.imgToggle3);
		}

		else if (useGrid || autoStyle)
		{
			// Each grid line stops calling updateGridItem after the first cell that returns true.
			// That line's cells are then hidden and its overlay row is shown instead. For example,
			// with six items and no selection, lines one and two are visible and line three is
			// hidden because 6 is not greater than 8.
			String overlaySelection = getOverlaySelection(context);
			boolean itemInOverlayMode;

			itemInOverlayMode = false;
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 0, R.id.gridIcon1, R.id.gridStatus1, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 1, R.id.gridIcon2, R.id.gridStatus2, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 2, R.id.gridIcon3, R.id.gridStatus3, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 3, R.id.gridIcon4, R.id.gridStatus4, overlayMode, overlaySelection);
			remoteView.setViewVisibility(R.id.lineOne, itemInOverlayMode ? View.GONE : View.VISIBLE);
			remoteView.setViewVisibility(R.id.lineOneOverlay, !itemInOverlayMode ? View.GONE : View.VISIBLE);

			itemInOverlayMode = false;
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 4, R.id.gridIcon5, R.id.gridStatus5, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 5, R.id.gridIcon6, R.id.gridStatus6, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 6, R.id.gridIcon7, R.id.gridStatus7, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 7, R.id.gridIcon8, R.id.gridStatus8, overlayMode, overlaySelection);
			// Line two needs more than four items, and line three below needs more than eight.
			// Line one has no count test because this is reached only with at least one package.
			remoteView.setViewVisibility(R.id.lineTwo, (!itemInOverlayMode && quarantineItems.size() > 4) ? View.VISIBLE : View.GONE);
			remoteView.setViewVisibility(R.id.lineTwoOverlay, !itemInOverlayMode ? View.GONE : View.VISIBLE);

			itemInOverlayMode = false;
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 8, R.id.gridIcon9, R.id.gridStatus9, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 9, R.id.gridIcon10, R.id.gridStatus10, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 10, R.id.gridIcon11, R.id.gridStatus11, overlayMode, overlaySelection);
			if (!itemInOverlayMode)
				itemInOverlayMode = updateGridItem(remoteView, quarantineItems, 11, R.id.gridIcon12, R.id.gridStatus12, overlayMode, overlaySelection);
			remoteView.setViewVisibility(R.id.lineThree, (!itemInOverlayMode && quarantineItems.size() > 8) ? View.VISIBLE : View.GONE);
			remoteView.setViewVisibility(R.id.lineThreeOverlay, !itemInOverlayMode ? View.GONE : View.VISIBLE);			
		}
	}

	/**
	 * Broadcasts ACTION_OVERLAY to WidgetNotificationReceiver with the package name.
	 * QuarantineItem passes "" for the close button.
	 */
	private static PendingIntent createOverlayIntent(Context context, int requestCode, String packageName) {
		Intent intent = new Intent(context, WidgetNotificationReceiver.class);
		intent.setAction(WidgetNotificationService.ACTION_OVERLAY);
		intent.putExtra("packageName", packageName);
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Always asks the launcher activity to enable the package with FLAG_LAUNCH. NEW_TASK is
	 * required to start an activity from a non-activity context such as a notification.
	 */
	private static PendingIntent createLaunchIntent(Context context, int requestCode, boolean isActive, String packageName, boolean hasPassword) {		
		Intent intent = new Intent(context, WidgetNotificationLauncher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("packageName", packageName);
		intent.putExtra("action", Freezer.ACTION_ENABLE);
		intent.putExtra("flags", Freezer.FLAG_LAUNCH);
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
	}

	/**
	 * isActive true requests a disable and false requests an enable. Without a password the
	 * request goes straight to the receiver as a broadcast. With a password it goes through the
	 * launcher activity instead. packageName may be a ';'-joined list when built for the bulk
	 * buttons.
	 */
	private static PendingIntent createToggleIntent(Context context, int requestCode, boolean isActive, String packageName, boolean hasPassword) {		
		PendingIntent toggleIntent;

		if (!hasPassword) {
			Intent intent = new Intent(context, WidgetNotificationReceiver.class);
			intent.setAction(isActive ? WidgetNotificationService.ACTION_DISABLE : WidgetNotificationService.ACTION_ENABLE);
			intent.putExtra("packageName", packageName);
			toggleIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent intent = new Intent(context, WidgetNotificationLauncher.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("packageName", packageName);
			intent.putExtra("action", isActive ? Freezer.ACTION_DISABLE : Freezer.ACTION_ENABLE);
			toggleIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return toggleIntent;
	}

	/**
	 * Used as the notification's delete intent, so it fires when the user clears the notification.
	 * Its fixed request code lies outside the item and bulk-button ranges.
	 */
	private static PendingIntent createDismissIntent(Context context) {
		// register on remove (swipe) handler
		Intent intent = new Intent(context, WidgetNotificationReceiver.class);
		intent.setAction(WidgetNotificationService.ACTION_DISMISS_ALL);
		return PendingIntent.getBroadcast(context, 666, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static RemoteViews generateActionButton(Context context, ActionItem action) {
		// The title is both the visible text and the accessibility description. The icon is set as
		// the left compound drawable.
		final boolean tombstone = (action.actionIntent == null);
		RemoteViews button = new RemoteViews(context.getPackageName(),
				tombstone ? R.layout.notification_action_tombstone : R.layout.notification_action);	

		button.setTextViewCompoundDrawables(R.id.action0, action.icon, 0, 0, 0);

		button.setTextViewText(R.id.action0, action.title);
		if (!tombstone) {
			button.setOnClickPendingIntent(R.id.action0, action.actionIntent);
		}
		button.setContentDescription(R.id.action0, action.title);

		return button;
	}

	/**
	 * Shows at most the first three actions in list order. removeAllViews runs before adding, so a
	 * reused view never holds duplicate buttons. With an empty list the container and the divider
	 * keep their layout visibility.
	 */
	private static RemoteViews applyActions(Context context, List<ActionItem> actions, RemoteViews big, int id) {
		int numActionsToShow = actions.size();
		if (numActionsToShow > 0) {
			big.setViewVisibility(R.id.actions, View.VISIBLE);
			big.setViewVisibility(R.id.action_divider, View.VISIBLE);

			if (numActionsToShow > 3) {
				numActionsToShow = 3;
			}
			big.removeAllViews(R.id.actions);
			for (int i = 0; i < numActionsToShow; i++) {
				RemoteViews button = generateActionButton(context, actions.get(i));
				big.addView(R.id.actions, button);
			}
		}

		return big;
	}

	/**
	 * Moves the given packages to the top of the list, marked with the given state. For example,
	 * with maxItems 3, stored list [A,B,C] and fire([D,B], DISABLE): B is removed, giving [A,C].
	 * Then 2+2>3 drops C, giving [A]. Inserting B and then D at the front gives [D,B,A], all
	 * disabled. getActivePackages(true) makes untouched entries keep their stored state.
	 */
	public static void fire(Context context, List<String> packageNames, int action) {			
		// trimmed below, so a copy: the caller's list stays whole
		packageNames = new ArrayList<String>(packageNames);
		List<PackageInfo> activePackages = getActivePackages(context, true);

		for (String newPackageName : packageNames) {
			for (PackageInfo pi : activePackages) {
				if (pi.packageName.equals(newPackageName)) {
					// The break is needed: removing during the for-each and then continuing would
					// throw ConcurrentModificationException.
					activePackages.remove(pi); // remove old, we reinsert with new enable state further below
					break;
				}
			}
		}

		int maxItems = getMaxItems(context);

		// Drops the oldest entries (the list's end) first. Only when none are left are requested
		// names dropped from the front of the copy.
		while (activePackages.size() + packageNames.size() > maxItems) {
			if (!activePackages.isEmpty())
				activePackages.remove(activePackages.size()-1);
			else
				packageNames.remove(0);
		}

		PackageManager pm = context.getPackageManager();
		// Walking backwards and inserting at index 0 keeps the caller's order, with the first name
		// ending on top. Names that are not installed are logged and skipped.
		for (int i=packageNames.size()-1; i>=0; i--) {
			String pname = packageNames.get(i);
			try {
				PackageInfo pi = pm.getPackageInfo(pname, 0);
				// Any other action keeps the package's current system enabled flag.
				if (action == Freezer.ACTION_DISABLE)
					pi.applicationInfo.enabled = false;
				else if (action == Freezer.ACTION_ENABLE)
					pi.applicationInfo.enabled = true;

				if (activePackages.size() < maxItems)
					activePackages.add(0, pi); // insert new item on top of list
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// refresh reads live flags, so it is given the names and the action to reapply the new
		// state to those entries.
		updateActivePackages(context, activePackages);
		refresh(context, packageNames, action);
	}

	/**
	 * Changes the state of packages that are already listed and never adds new ones. With the
	 * active-only setting (default true), disabled entries are removed. The slots are rewritten
	 * only when something was removed. Otherwise the new state reaches the display only through
	 * the refresh arguments.
	 */
	public static void update(Context context, List<String> packageNames, int action) {			
		List<PackageInfo> activePackages = getActivePackages(context, false);

		if (activePackages.isEmpty())
			return; // no need to call refresh as no notification is running

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean onlyActiveEnabled = sharedPrefs.getBoolean("pref_notifications_active_only", true);

		boolean didChangeActivePackages = false;

		// i advances only when nothing was removed, so the element that shifts into position i is
		// also checked.
		for (int i=0; i<activePackages.size(); ) {
			boolean removeIt = false;
			PackageInfo pi = activePackages.get(i);
			if (packageNames.contains(pi.packageName)) {
				if (action == Freezer.ACTION_DISABLE) {
					pi.applicationInfo.enabled = false;
					if (onlyActiveEnabled)
						removeIt = true;
				} else if (action == Freezer.ACTION_ENABLE) {
					pi.applicationInfo.enabled = true;
				}
			}

			if (removeIt) {
				didChangeActivePackages = true;
				activePackages.remove(i);
			} else {
				i++;
			}
		}

		if (didChangeActivePackages)
			updateActivePackages(context, activePackages);

		refresh(context, packageNames, action);
	}

	/**
	 * Drops entries whose live system flag is disabled. forceNotificationUpdate keeps refresh from
	 * cancelling when the list becomes empty, so the "no active apps" text is posted instead.
	 */
	public static void removeInactive(Context context) {
		List<PackageInfo> activePackages = getActivePackages(context, false);

		boolean didChangeActivePackages = false;

		for (int i=0; i<activePackages.size(); ) {
			PackageInfo pi = activePackages.get(i);
			if (!pi.applicationInfo.enabled) {
				didChangeActivePackages = true;
				activePackages.remove(i);
			} else {
				i++;
			}
		}

		if (didChangeActivePackages)
			updateActivePackages(context, activePackages);

		refresh(context, true, null, 0, true);
	}

	/**
	 * Clears the overlay selection before redrawing.
	 */
	public static void refresh(Context context) {
		refresh(context, true);
	}

	public static void refresh(Context context, boolean updateOverlaySelection) {
		refresh(context, updateOverlaySelection, null, 0, false);
	}

	/**
	 * Clears the overlay selection and applies the action to the listed packages being shown.
	 */
	public static void refresh(Context context, List<String> packageNames, int action) {
		refresh(context, true, packageNames, action, false);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void refresh(Context context, boolean updateOverlaySelection, List<String> packageNames, int action, boolean forceNotificationUpdate) {
		List<PackageInfo> activePackages = getActivePackages(context, false);

		// updateOverlaySelection itself calls refresh(context, false), so passing true causes a
		// nested full refresh before this one continues and posts again.
		if (updateOverlaySelection)
			updateOverlaySelection(context, "");

		// load icon pack
		IconPackManager iconPackManager = new IconPackManager(context);
		List<AppEntry> iconPackAppEntries = null;

		String iconPack = iconPackManager.getDefaultTheme();
		// An icon pack is loaded only when a non-empty default theme is set. It is filtered to the
		// listed packages.
		if (iconPack != null && !iconPack.isEmpty()) {
			iconPackManager.setFilter(activePackages);
			iconPackAppEntries = iconPackManager.openIconPack(iconPack);
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean onlyActiveEnabled = sharedPrefs.getBoolean("pref_notifications_active_only", true);

		if (!forceNotificationUpdate && onlyActiveEnabled && activePackages.isEmpty()) {
			cancel(context);
			return;
		}

		String defaultStyle = context.getString(R.string.index_notifications_style_default);
		String notificationStyle = sharedPrefs.getString("pref_notifications_style", defaultStyle);

		boolean forceGrid = notificationStyle.equals(context.getString(R.string.index_notifications_style_auto)) && activePackages.size() > 3;
		boolean useGrid = forceGrid || notificationStyle.equals(context.getString(R.string.index_notifications_style_grid));

		boolean singleClick = sharedPrefs.getBoolean("pref_notifications_single_click", false);

		boolean overlayMode = useGrid && !singleClick;

		// action 0 (as passed by the plain overloads) applies no state change.
		if (packageNames != null && action > 0) {
			for (PackageInfo pi : activePackages) {
				if (packageNames.contains(pi.packageName)) {
					if (action == Freezer.ACTION_ENABLE)
						pi.applicationInfo.enabled = true;
					else if (action == Freezer.ACTION_DISABLE)
						pi.applicationInfo.enabled = false;
				}
			}
		}

		BitmapDrawable baseIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.icon);
		PendingIntent dismissIntent = createDismissIntent(context);

		int listSizeEnabled = 0;
		int listSize = activePackages.size();

		for (PackageInfo pi : activePackages) {
			if (pi.applicationInfo.enabled)
				listSizeEnabled++;
		}

		// Only enabled entries are counted. For example, four listed packages with three enabled
		// give the plural text for 3.
		String contentText = context.getResources().getQuantityString(R.plurals.active_apps, listSizeEnabled, listSizeEnabled);

		Notification.Builder builder = new Notification.Builder(context)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(contentText)
		.setSmallIcon(R.drawable.notification_icon_small)
		.setLargeIcon(baseIcon.getBitmap())
		.setTicker(contentText)
		.setWhen(Calendar.getInstance().getTimeInMillis())
		.setDeleteIntent(dismissIntent);

		// An empty list is reachable only when forced or with active-only off. It then shows the
		// no-apps text as the big style.
		if (listSize < 1)
			builder.setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.no_active_apps)));

		Notification notification = builder.build();

		// The custom expanded view and the high priority are set only when there is something to
		// list.
		if (!activePackages.isEmpty()) {
			List<QuarantineItem> quarantineItems = new ArrayList<QuarantineItem>();

			String packagesToChange = "";
			// Checked once and used for every item's toggle and for both bulk buttons.
			boolean hasPassword = PasswordManager.quick_check();

			PackageManager pm = context.getPackageManager();
			for (int i=0; i<activePackages.size(); i++) {
				PackageInfo pi = activePackages.get(i);

				AppEntry appEntry = AppEntry.createThemedEntry(pm, iconPackAppEntries, pi.packageName);
				quarantineItems.add(new QuarantineItem(context, i, appEntry.getPackageName(), appEntry.toString(),
						(BitmapDrawable) appEntry.getIconAsDrawable(context), pi.applicationInfo.enabled, hasPassword));

				// Builds a ';'-joined list such as "a;b;c", which the bulk intents carry as their
				// packageName extra.
				if (!packagesToChange.isEmpty())
					packagesToChange += ";";
				packagesToChange += pi.packageName;
			}

			List<ActionItem> actionItems = new ArrayList<ActionItem>();

			// Enable-all is offered only when disabled apps may stay listed.
			if (!onlyActiveEnabled) {
				PendingIntent enableAllIntent = createToggleIntent(context, NOTIFICATION_ID, false, packagesToChange, hasPassword);
				actionItems.add(new ActionItem(enableAllIntent, R.drawable.notification_enable_all, context.getString(R.string.enableAll)));
			}

			PendingIntent disableAllIntent = createToggleIntent(context, NOTIFICATION_ID + 1, true, packagesToChange, hasPassword);			
			actionItems.add(new ActionItem(disableAllIntent, R.drawable.notification_disable_all, context.getString(R.string.disableAll)));

			notification.bigContentView = new RemoteViews(context.getPackageName(), R.layout.widget_notification);
			notification.bigContentView.setTextViewText(R.id.text, contentText);

			// Exactly one of the grid and list containers is visible, using the same useGrid rule
			// as updateItems.
			notification.bigContentView.setViewVisibility(R.id.gridview, useGrid ? View.VISIBLE : View.GONE);
			notification.bigContentView.setViewVisibility(R.id.listview, useGrid ? View.GONE : View.VISIBLE);

			updateItems(context, notification.bigContentView, quarantineItems, activePackages, overlayMode);			
			applyActions(context, actionItems, notification.bigContentView, R.id.actions);

			notification.priority = Notification.PRIORITY_HIGH;
			// The ongoing flag, off by default, keeps the user from clearing the notification, so
			// the delete intent is not fired by a swipe.
			if (sharedPrefs.getBoolean("pref_notifications_ongoing", false))
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reposting with the same id replaces the existing notification instead of adding another.
		mgr.notify(NOTIFICATION_ID, notification);
	}

	public static void cancel(Context context) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(NOTIFICATION_ID);		
	}

	/**
	 * Empties every slot but does not cancel the notification itself.
	 */
	public static void dismiss(Context context) {
		updateActivePackages(context, null);
	}

	/**
	 * Requires Versions.isPro and API level 16 or higher. 16 is the JELLY_BEAN level targeted by
	 * the expanded-view code above.
	 */
	public static boolean isFeatureAvailable(Context context) {
		boolean isPro = Versions.isPro(context);
		int sdkInt = Integer.valueOf(android.os.Build.VERSION.SDK_INT);
		return isPro && sdkInt >= 16;
	}

}
