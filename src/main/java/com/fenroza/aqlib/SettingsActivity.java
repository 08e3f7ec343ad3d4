package com.fenroza.aqlib;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.fenroza.appquarantine.R;

import java.util.List;

/**
 * container for all settings fragments, built from the preference headers
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate sets up the content. Requesting
		// later throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // enable indeterminate progress bar

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	/*
	 * required for fragments of the application (since API 19)
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected boolean isValidFragment(String fragmentName) {
		// Only these exact fully qualified class names in com.fenroza.aqlib are accepted. A
		// fragment not listed here cannot be opened from a header.
		String fragments[] = {"SettingsFragmentAdvanced", "SettingsFragmentNotifications", "SettingsFragmentQuarantineDrawer", "SettingsFragmentSecurity", "SettingsFragmentWidgets", "SettingsFragmentAppearance"};
		boolean valid = false;
		
		for (int i = 0; i < fragments.length; i++) {
			// Exact string comparison, so a subclass or a different package does not match.
			valid = ("com.fenroza.aqlib." +fragments[i]).equals(fragmentName);
			if (valid)
				break;
		}
		
		return valid;
 	}
}
