/*
 * Sets up the theme preference in one of two ways, depending on Versions.isPro, which is checked
 * once in onCreate and cached for onResume. When it is true, the preference opens
 * SelectThemeActivity, and each onResume shows the stored theme's label and icon. Otherwise the
 * preference becomes a notice that links to the store page.
 */
package com.fenroza.aqlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

public class SettingsFragmentAppearance extends PreferenceFragment {
	private Preference prefTheme;
	private boolean proVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_appearance);

		prefTheme = getPreferenceManager().findPreference(Settings.APPEARANCE_THEME);
		
		proVersion = Versions.isPro(getActivity());
		
		if (proVersion) {
			// set intent to theme chooser
			Intent intent = new Intent(getActivity().getApplicationContext(), SelectThemeActivity.class);
			prefTheme.setIntent(intent);
		} else {
			// replace label, message, intent and icon
			prefTheme.setWidgetLayoutResource(R.layout.settings_widget_pro_version);
			prefTheme.setTitle(R.string.pro_feature);
			prefTheme.setSummary(R.string.pref_pro_version_feature);

			// set intent to the store page of the pro version
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenroza.appquarantinepro"));
			prefTheme.setIntent(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (proVersion) {
			PackageManager pm = getActivity().getPackageManager();
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// update theme title and icon
			String defaultName= getString(R.string.theme_default);
			// The stored theme is either the default name or a package name; this app's own
			// package also stands for the default.
			String name= sharedPref.getString(Settings.APPEARANCE_THEME, defaultName);
			AppEntry theme = null;
			// the own package stands for the default theme
			if (name.equals(getActivity().getPackageName()))
				name = defaultName;
			// A package value such as a theme app's package is looked up through AppEntry, and its
			// toString() becomes the title. Default themes get the fixed icon instead.
			if (name.equals(defaultName) == false) {
				theme = new AppEntry(pm, name);
				name = theme.toString();
			}
			prefTheme.setTitle(name);
			prefTheme.setIcon((theme != null) ? theme.getIconAsDrawable(getActivity()) : getResources().getDrawable(R.drawable.ic_action_halt));
		}
	}
}
