/*
 * Builds a filter screen with the app filter list, an advanced switch and the system-services
 * checkbox, all handled by one listener. Turning the advanced switch on opens a warning dialog and
 * sets dialogActive. The flag is saved across recreation, and if it is still set in onResume, the
 * switch is turned back off. Every change that reaches the listener is accepted, and each one
 * marks the app list for a refresh.
 */
package com.fenroza.aqlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.fenroza.appquarantine.R;

public class SettingsFragmentFilter extends PreferenceFragment {
	private Context context;
	private ListPreference prefApps;
	private CheckBoxPreference prefSystemServices;
	private SwitchPreference prefAdvanced;

	/**
	 * True only while the advanced-switch warning is open. It survives recreation through
	 * onSaveInstanceState.
	 */
	private boolean dialogActive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_appearance);
		
		if (savedInstanceState != null) {
			dialogActive = savedInstanceState.getBoolean("dialogActive");
		}
		
		context = getActivity().getApplicationContext();
		
		// init filter: apps
		prefApps = (ListPreference) getPreferenceManager().findPreference(Settings.FILTER_APPS);
		prefApps.setOnPreferenceChangeListener(preferenceChangeListener);
		updateAppsSummary(prefApps.getValue());
		
		// init filter: advanced
		prefAdvanced = (SwitchPreference) getPreferenceManager().findPreference("pref_filter_advanced");
		prefAdvanced.setOnPreferenceChangeListener(preferenceChangeListener);
		
		// init filter: system services
		prefSystemServices = (CheckBoxPreference) getPreferenceManager().findPreference(Settings.FILTER_SYSTEM_SERVICES);
		prefSystemServices.setOnPreferenceChangeListener(preferenceChangeListener);
	}
	
	/*
	 * We have to reset all alerts again if one gets closed by Android (not by the user)
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// The dialog was lost without a button or a cancel, so the unconfirmed switch is turned
		// back off.
		if (dialogActive) {
			dialogActive = false;
			prefAdvanced.setChecked(false);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    outState.putBoolean("dialogActive", dialogActive);
	}

	/**
	 * Gives the list a summary only when its value equals one of the three filter index strings;
	 * otherwise the summary is left as it is.
	 */
	private void updateAppsSummary(String value) {
		if (value.equals(getString(R.string.index_filter_apps_all))) {
			prefApps.setSummary(getString(R.string.pref_filter_apps_all_summary));
		} else if (value.equals(getString(R.string.index_filter_apps_system))) {
			prefApps.setSummary(getString(R.string.pref_filter_apps_system_summary));	
		} else if (value.equals(getString(R.string.index_filter_apps_user))) {
			prefApps.setSummary(getString(R.string.pref_filter_apps_user_summary));	
		}
	}

	/*
	 * Listener for changes of preferences
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Nothing sets this to false, so every change is accepted and refreshes the app list.
			// That includes the system-services checkbox, which has no branch of its own.
			boolean refresh = true;
			
			if (preference.getKey().equals("pref_filter_advanced")) {
				// The switch is stored as on at once. Cancel or the negative button in the dialog
				// turns it off again.
				if (newValue == Boolean.TRUE && dialogActive == false) {
					dialogActive = true;
					
					// show a warning before the advanced filter gets enabled
					new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.deleteGroup).setMessage(R.string.disableAll).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (dialogActive) {
								dialogActive = false;
								prefAdvanced.setChecked(false);
							}
						}
					}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialogActive = false;
							// The positive button keeps the switch on and requests a refresh from
							// the dialog as well.
							Helper.needRefreshApps(context, true);
						}
					}).setNegativeButton(R.string.auto_quarantine, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialogActive = false;
							prefAdvanced.setChecked(false);
						}
					}).create().show();
				} else {
					// update state of checkbox directly as we have no dialog to show
					prefAdvanced.setChecked((Boolean) newValue);
				}
			} else if (preference.getKey().equals(Settings.FILTER_APPS)) {
				// update the summary after selecting a value
				updateAppsSummary(newValue.toString());
			}
			
			// Runs for every key, whether or not a dialog was opened.
			if (refresh)
				Helper.needRefreshApps(context, true);
			
			return refresh;
		}
	};
}
