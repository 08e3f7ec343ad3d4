/*
 * Defines the preference keys shared by the settings screens, and holds the static helpers that
 * read and write settings outside those screens. importLegacySettings converts values from
 * LegacySettings into the default SharedPreferences under these keys and then wipes the legacy
 * store. The update-detection setting lives in two places: a stored boolean, and the enabled state
 * of the PackageChangedReceiver component. detectUpdates reads that component state and
 * setDetectUpdates writes it, so callers keep the stored boolean in line with what these return.
 */
package com.fenroza.aqlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

/**
 * Global (static) helper functions for managing settings
 */
public class Settings {
	/**
	 * The key values are what the fragments pass to findPreference and what importLegacySettings
	 * writes, so changing a string here changes which stored value a preference screen reads.
	 */
	public static final String PROTECTION_PASSWORD_CHANGE = "pref_password_change";
	public static final String PROTECTION_ENABLED = "pref_protection_enabled";
	public static final String FILTER_SYSTEM_SERVICES = "pref_filter_system_services";
	public static final String FILTER_APPS = "pref_filter_apps";
	public static final String APPEARANCE_THEME = "pref_appearance_theme";
	public static final String ADVANCED_AUTO_QUARANTINE = "pref_advanced_auto_quarantine";
	public static final String ADVANCED_DETECT_UPDATES = "pref_advanced_detect_updates";
	public static final String ADVANCED_FORCE_RESTART_LAUNCHER = "pref_advanced_force_restart_launcher";

	/**
	 * Keys for the quarantine drawer; as shown, they are only declared here.
	 */
	public static final String QUARANTINEDRAWER_ENABLED = "pref_quarantinedrawer_enabled";
	public static final String QUARANTINEDRAWER_LAUNCH_HOMEBUTTON = "pref_quarantinedrawer_homebutton";
	public static final String QUARANTINEDRAWER_LAUNCH_SHORTCUT = "pref_quarantinedrawer_shortcut";
	public static final String QUARANTINEDRAWER_TEST_LAUNCH = "pref_quarantinedrawer_test_launch";

	/**
	 * Widget keys; importLegacySettings fills all five from the legacy widget values.
	 */
	public static final String WIDGET_DIRECT_LAUNCH = "pref_widget_direct_launch";
	public static final String WIDGET_CUSTOM_APPEARANCE = "pref_widget_custom_appearance";
	public static final String WIDGET_BLACK_BACKGROUND = "pref_widget_black_background";
	public static final String WIDGET_HIDE_CAPTION = "pref_widget_hide_caption";
	public static final String WIDGET_HIDE_STATUS_ICON = "pref_widget_hide_status_icon";

	/**
	 * Notification keys; only the first two get values from the legacy import.
	 */
	public static final String NOTIFICATIONS_ENABLED = "pref_notifications_enabled";
	public static final String NOTIFICATIONS_ACTIVE_ONLY = "pref_notifications_active_only";
	public static final String NOTIFICATIONS_STYLE = "pref_notifications_style";
	public static final String NOTIFICATIONS_ONGOING = "pref_notifications_ongoing";
	public static final String NOTIFICATIONS_SINGLE_CLICK = "pref_notifications_single_click";
	
	/**
	 * Keys for the about screen and translation credits; none of them are read or written in this
	 * class.
	 */
	public static final String ABOUT_VERSION = "pref_about_version";
	public static final String ABOUT_PLUS = "pref_about_plus";
	public static final String ABOUT_TRANSLATIONS_HELP = "pref_about_translations_help";
	public static final String ABOUT_WIFIAUTOTOGGLE = "pref_about_wifiautotoggle";
	public static final String ABOUT_ROOTCOMMUNITY = "pref_about_rootcommunity";
	public static final String ABOUT_JOINBETA = "pref_about_joinbeta";
	public static final String ABOUT_JOINBETA_COMMUNITY = "pref_about_beta_community";
	public static final String ABOUT_JOINBETA_GOOGLEPLAY = "pref_about_beta_googleplay";
	public static final String ABOUT_RATE = "pref_about_rate";
	public static final String ABOUT_ERRORREPORT = "pref_about_errorreport";
	public static final String ABOUT_LICENSES = "pref_about_licenses";
	public static final String ABOUT_BLOG = "pref_about_blog";

	public static final String TRANSLATION_AR = "pref_translation_ar";
	public static final String TRANSLATION_PT = "pref_translation_pt";
	public static final String TRANSLATION_DE = "pref_translation_de";
	public static final String TRANSLATION_NL = "pref_translation_nl";
	public static final String TRANSLATION_RU = "pref_translation_ru";
	public static final String TRANSLATION_SV = "pref_translation_sv";
	public static final String TRANSLATION_FR = "pref_translation_fr";
	public static final String TRANSLATION_IT = "pref_translation_it";
	public static final String TRANSLATION_ES = "pref_translation_es";
	public static final String TRANSLATION_ZH_CN = "pref_translation_zh_CN";
	public static final String TRANSLATION_EL = "pref_translation_el";
	public static final String TRANSLATION_UK = "pref_translation_uk";
	public static final String TRANSLATION_VI = "pref_translation_vi";
	public static final String TRANSLATION_PL = "pref_translation_pl";
	public static final String TRANSLATION_SK = "pref_translation_sk";

	/**
	 * Runs the conversion only when legacy settings exist, and the legacy store is wiped at the
	 * end. Restore must run before any value_ field is read, because the fields are only filled by
	 * it. If the legacy app filter is not 0, 1 or 2, FILTER_APPS is not written and keeps whatever
	 * value it already had.
	 */
	public static void importLegacySettings(Context context) {
		if (LegacySettings.usingLegacySettings(context)) {
			LegacySettings legacy = new LegacySettings();
			legacy.Restore(context);

			// All values are collected in one editor and written together by apply() below. This
			// is the default preference store the preference fragments read.
			SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();

			// legacy app filter: 0 = all, 1 = system, 2 = user
			if (legacy.value_AppFilter == 0)
				sharedPref.putString(Settings.FILTER_APPS, context.getString(R.string.index_filter_apps_all));
			else if (legacy.value_AppFilter == 1)
				sharedPref.putString(Settings.FILTER_APPS, context.getString(R.string.index_filter_apps_system));
			else if (legacy.value_AppFilter == 2)
				sharedPref.putString(Settings.FILTER_APPS, context.getString(R.string.index_filter_apps_user));

			// The legacy value is inverted here. A legacy value of 0 stores true and any other
			// value stores false; for example, 1 gives false.
			sharedPref.putBoolean(Settings.FILTER_SYSTEM_SERVICES, (legacy.value_HideSystemServices == 0));
			sharedPref.putBoolean(Settings.WIDGET_DIRECT_LAUNCH, (legacy.value_WidgetDirectLaunch == 1));
			// Custom appearance is turned on when any of the three legacy widget values is 0. For
			// example, transparent background 1, label visibility 0 and icon visibility 1 give
			// true here, and WIDGET_HIDE_CAPTION below is also true.
			sharedPref.putBoolean(Settings.WIDGET_CUSTOM_APPEARANCE, (legacy.value_WidgetTransparentBackground == 0 || legacy.value_WidgetLabelVisibility == 0 || legacy.value_WidgetIconVisibility == 0));
			sharedPref.putBoolean(Settings.WIDGET_BLACK_BACKGROUND, (legacy.value_WidgetTransparentBackground == 0));
			sharedPref.putBoolean(Settings.WIDGET_HIDE_CAPTION, (legacy.value_WidgetLabelVisibility == 0));
			sharedPref.putBoolean(Settings.WIDGET_HIDE_STATUS_ICON, (legacy.value_WidgetIconVisibility == 0));

			sharedPref.putBoolean(Settings.NOTIFICATIONS_ENABLED, (legacy.value_WidgetNotifications == 1));
			sharedPref.putBoolean(Settings.NOTIFICATIONS_ACTIVE_ONLY, (legacy.value_WidgetNotificationsActiveOnly == 1));

			// This is taken from the receiver component's current state, not from a legacy value,
			// so the stored flag matches what detectUpdates reports.
			sharedPref.putBoolean(Settings.ADVANCED_DETECT_UPDATES, detectUpdates(context));
			sharedPref.putBoolean(Settings.ADVANCED_AUTO_QUARANTINE, (legacy.value_AutoQuarantineUpdates == 1));
			sharedPref.putBoolean(Settings.ADVANCED_FORCE_RESTART_LAUNCHER, (legacy.value_ForceLauncherRestart == 1));

			// apply() writes the store in the background. The legacy values were already copied
			// into the editor, so wiping them next does not affect what gets written.
			sharedPref.apply();

			// Runs after every legacy field has been read, because the values would be lost if it
			// ran earlier.
			LegacySettings.wipeLegacySettings(context);
		}
	}

	/*
	 * detects if the PackageChangedReceiver (set by setDetectUpdates(boolean)) is active
	 */
	public static boolean detectUpdates(Context context) {
		// Checks the component in this app's package that belongs to PackageChangedReceiver.
		ComponentName componentName = new ComponentName(context, PackageChangedReceiver.class);
		int currentStatus = context.getPackageManager().getComponentEnabledSetting(componentName);
		// A component that was never changed reports DEFAULT, which counts as enabled here. So
		// update detection reads as on until setDetectUpdates(context, false) disables it.
		return (currentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || currentStatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
	}

	/*
	 * enable or disable the PackageChangedReceiver to detect updates
	 */
	public static void setDetectUpdates(Context context, boolean enabled) {
		// Always sets an explicit ENABLED or DISABLED state and never goes back to DEFAULT.
		int status = (enabled) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName componentName = new ComponentName(context, PackageChangedReceiver.class);
		// DONT_KILL_APP asks the package manager not to kill the app's process while the component
		// state changes.
		context.getPackageManager().setComponentEnabledSetting(componentName, status, PackageManager.DONT_KILL_APP);
	}
}
