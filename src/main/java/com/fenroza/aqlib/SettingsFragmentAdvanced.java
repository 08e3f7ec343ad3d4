/*
 * Builds the advanced preference screen: the app filter list, the system-services checkbox, update
 * detection and forced launcher restart. One shared listener handles all four keys. Turning on
 * system services or launcher restart opens a confirmation dialog, and a flag marks that dialog as
 * pending. The two flags are saved in onSaveInstanceState and restored in onCreate. onResume then
 * unchecks any box whose dialog was still pending, so a dialog dropped with the screen never
 * leaves an unconfirmed option on. At creation, the update-detection checkbox and its stored value
 * are overwritten with the receiver's real state.
 */
package com.fenroza.aqlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

public class SettingsFragmentAdvanced extends PreferenceFragment {
	private Context context;
	private ListPreference prefApps;
	private CheckBoxPreference prefSystemServices;
	private CheckBoxPreference prefForceRestartLauncher;
	
	/**
	 * True only while the launcher-restart confirmation is open. Any button or a cancel clears it.
	 */
	private boolean restartLauncherActive = false;
	/**
	 * Same role as restartLauncherActive, for the system-services confirmation.
	 */
	private boolean systemServicesActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_advanced);
		
		// A recreated fragment restores the pending flags, so that onResume can undo a checkbox
		// whose dialog was lost.
		if (savedInstanceState != null) {
			restartLauncherActive = savedInstanceState.getBoolean("restartLauncherActive");
			systemServicesActive = savedInstanceState.getBoolean("systemServicesActive");
		}
		
		// The application context is kept for the Helper.needRefreshApps calls made from the
		// listener and dialog callbacks.
		context = getActivity().getApplicationContext();
		
		// init filter: apps
		prefApps = (ListPreference) getPreferenceManager().findPreference(Settings.FILTER_APPS);
		prefApps.setOnPreferenceChangeListener(preferenceChangeListener);
		// The summary is set from the stored value at creation; after that, the listener updates
		// it on each change.
		updateAppsSummary(prefApps.getValue());
		
		// init filter: system services
		prefSystemServices = (CheckBoxPreference) getPreferenceManager().findPreference(Settings.FILTER_SYSTEM_SERVICES);
		prefSystemServices.setOnPreferenceChangeListener(preferenceChangeListener);
		
		// detect update:
		// sync the stored value with the actual state of the update receiver
		SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The receiver state wins over the stored value. For example, if the receiver was
		// disabled, the stored flag becomes false even if it was true before.
		sharedPref.putBoolean(Settings.ADVANCED_DETECT_UPDATES, Settings.detectUpdates(getActivity())).apply();
		// the checkbox was loaded before, so it is shown the real state too
		((CheckBoxPreference) getPreferenceManager().findPreference(Settings.ADVANCED_DETECT_UPDATES)).setChecked(Settings.detectUpdates(getActivity()));
		// The checkbox was filled from the stored value when the screen loaded, so it is set again
		// from the receiver state before the listener is attached.
		getPreferenceManager().findPreference(Settings.ADVANCED_DETECT_UPDATES).setOnPreferenceChangeListener(preferenceChangeListener);
		
		// restart launcher
		prefForceRestartLauncher = (CheckBoxPreference) getPreferenceManager().findPreference(Settings.ADVANCED_FORCE_RESTART_LAUNCHER);
		prefForceRestartLauncher.setOnPreferenceChangeListener(preferenceChangeListener);
	}
	
	/*
	 * We have to reset all alerts again if one gets closed by Android (not by the user)
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// If the flag is still set here, the dialog disappeared without OK, Cancel or a back
		// press. The option was never confirmed, so it is turned off.
		if (restartLauncherActive) {
			restartLauncherActive = false;
			prefForceRestartLauncher.setChecked(false);
		}
		
		if (systemServicesActive) {
			systemServicesActive = false;
			prefSystemServices.setChecked(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    outState.putBoolean("restartLauncherActive", restartLauncherActive);
	    outState.putBoolean("systemServicesActive", systemServicesActive);
	}

	/**
	 * Matches the value against the three filter index strings. A value that matches none of them
	 * leaves the summary unchanged.
	 */
	private void updateAppsSummary(String value) {
		if (value.equals(getString(R.string.index_filter_apps_all)))
			prefApps.setSummary(getString(R.string.pref_filter_apps_all_summary));		
		else if (value.equals(getString(R.string.index_filter_apps_system)))
			prefApps.setSummary(getString(R.string.pref_filter_apps_system_summary));		
		else if (value.equals(getString(R.string.index_filter_apps_user)))
			prefApps.setSummary(getString(R.string.pref_filter_apps_user_summary));
	}

	/*
	 * Listener for changes of preferences
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference.getKey().equals(Settings.FILTER_SYSTEM_SERVICES)) {
				// Returning true below stores the checkbox as checked straight away. So the dialog
				// only has to revert it, on cancel or on the negative button. The flag check stops
				// a second dialog from opening while one is pending.
				if (newValue == Boolean.TRUE && systemServicesActive == false) {
					systemServicesActive = true;
					
					// show a warning before system services get enabled
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.enable_system_services).setMessage(R.string.enable_system_services_summary).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// The flag check means a cancel after a button was handled changes
							// nothing.
							if (systemServicesActive) {
								systemServicesActive = false;
								prefSystemServices.setChecked(false);
							}
						}
					}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK keeps the box checked and marks the app list for a refresh,
							// because system services now count in the filter.
							systemServicesActive = false;
							Helper.needRefreshApps(context, true);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							systemServicesActive = false;
							prefSystemServices.setChecked(false);
						}
					}).create().show();
				} else {
					// update state of checkbox directly as we have no dialog to show
					prefSystemServices.setChecked((Boolean) newValue);
					// Turning the option off needs no confirmation, so the change and the refresh
					// happen at once.
					Helper.needRefreshApps(context, true);
				}
				
			} else if (preference.getKey().equals(Settings.FILTER_APPS)) {
				// update the summary after selecting a value
				updateAppsSummary(newValue.toString());
				// Any new filter choice also marks the app list for a refresh.
				Helper.needRefreshApps(context, true);
				
			} else if (preference.getKey().equals(Settings.ADVANCED_DETECT_UPDATES)) {
				// Moves the receiver to match the new value. Because the listener returns true,
				// the stored flag gets the same value.
				Settings.setDetectUpdates(getActivity(), (Boolean) newValue);
				
			} else if (preference.getKey().equals(Settings.ADVANCED_FORCE_RESTART_LAUNCHER)) {
				// Same confirm-or-revert flow as for system services, but OK does not refresh the
				// app list.
				if (newValue == Boolean.TRUE) {
					restartLauncherActive = true;
					
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.enable_force_restart_launcher).setMessage(R.string.enable_force_restart_launcher_summary).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (restartLauncherActive) {
								restartLauncherActive = false;
								prefForceRestartLauncher.setChecked(false);
							}
						}
					}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							restartLauncherActive = false;
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							restartLauncherActive = false;
							prefForceRestartLauncher.setChecked(false);
						}
					}).create().show();
				} else {
					// update state of checkbox directly as we have no dialog to show
					prefForceRestartLauncher.setChecked((Boolean) newValue);
				}
			}
			
			// Every change is accepted and stored. Unconfirmed options are reverted afterwards
			// with setChecked(false), not refused here.
			return true;
		}
	};
}
