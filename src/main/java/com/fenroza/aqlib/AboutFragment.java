/*
 * Fills the preferences of the About screen after inflating them from the about XML resource. It
 * shows the installed version name, then attaches a view intent to each link entry so that tapping
 * the entry opens its target. Store links are attached only when the store package is enabled, and
 * the beta-testing link only when some activity can handle it; otherwise those entries stay
 * unlinked. Translator entries are filled through add, which sets a name as the summary and an
 * optional profile link.
 */
package com.fenroza.aqlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.fenroza.appquarantine.R;

/**
 * Fragment showing 'About' preferences
 */
public class AboutFragment extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every key looked up below must exist in this resource, because no findPreference result
		// is checked for null.
		addPreferencesFromResource(R.xml.about);
		
		// app version-name
		try {
			// Flag 0 requests no extra package data, since only versionName is read; the catch
			// covers the checked exception declared by getPackageInfo.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			getPreferenceManager().findPreference("pref_about_version").setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
			getPreferenceManager().findPreference("pref_about_version").setSummary(R.string.unknown);
		}

		Preference prefBetaCommunity = getPreferenceManager().findPreference("pref_about_beta_community");
		Preference prefBetaGooglePlay = getPreferenceManager().findPreference("pref_about_beta_googleplay");
		
		// "Join Beta community"
		prefBetaCommunity.setIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://plus.google.com/u/0/communities/100180624966322712646")));
		
		// "Join Google Play Beta"
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/apps/testing/" + getActivity().getPackageName()));
		// resolveActivity returns null when no installed activity handles the URL, and the entry
		// then keeps no intent.
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			prefBetaGooglePlay.setIntent(intent);
		}
		
		// Check for enabled Play Store
		boolean installed = Tools.isPackageEnabled(getActivity(), "com.android.vending");
		
		// "Rate in Google Play"
		if (installed) {
			// The market: scheme is opened by the store app, so this link is set only when that
			// package is enabled.
			getPreferenceManager().findPreference("pref_about_rate").setIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + getActivity().getPackageName())));
		}
		
		// "Google Plus"
		getPreferenceManager().findPreference("pref_about_plus").setIntent(new Intent(Intent.ACTION_VIEW,
			Uri.parse("https://plus.google.com/100000000000000000001")));
		
		// "Blog"
		getPreferenceManager().findPreference("pref_about_blog").setIntent(new Intent(Intent.ACTION_VIEW,
			Uri.parse("https://appquarantine.blogspot.com")));

		// "Android Root Community"
		getPreferenceManager().findPreference("pref_about_rootcommunity").setIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://plus.google.com/u/0/communities/117010835653575230897")));
		
		// "WifiAutoToggle"
		if (installed) {
			getPreferenceManager().findPreference("pref_about_wifiautotoggle").setIntent(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.fenroza.wifiautotoggle")));
		}
		
		// "Error Report"
		getPreferenceManager().findPreference("pref_about_errorreport").setIntent(new Intent(
				getActivity().getApplicationContext(), ErrorReportActivity.class));
		
		// "Open Source"
		getPreferenceManager().findPreference("pref_about_licenses").setIntent(new Intent(
				getActivity().getApplicationContext(), LicenseActivity.class));
		
		// "Translations"
		getPreferenceManager().findPreference("pref_about_translations_help").setIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://crowdin.net/project/app-quarantine")));
		
		// Each translator entry gets the given name as its summary; entries with a null id get no
		// link.
		add("pref_translation_de", "Alex Sample (devname)", "100000000000000000001");
		add("pref_translation_ar", "Sam Rivers", null);
		add("pref_translation_it", "Dana Lake","100000000000000000002");
		add("pref_translation_el", "user1234", null);
		add("pref_translation_es", "Kim Hale", "100000000000000000003");
		add("pref_translation_nl", "Pat Moor", null);
		add("pref_translation_pl", "Lee Stone", "100000000000000000004");
		add("pref_translation_fr", "Max Field", "100000000000000000005");
		add("pref_translation_pt", "Joe Brook", null);
		add("pref_translation_ru", "nickname1", null);
		add("pref_translation_sk", "Ray Hill", "100000000000000000006");
		add("pref_translation_sv", "nickname2", null);
		add("pref_translation_uk", "nickname3", null);
		add("pref_translation_vi", "nickname4", null);
		add("pref_translation_zh_CN", "nickname5", null);
	}
	
	/**
	 * Sets the summary of the preference with this key to name and, when googleId is not null,
	 * attaches an intent to the profile URL built by appending the id; key must exist, since the
	 * lookup result is used unchecked.
	 */
	void add(String key, String name, String googleId)
	{
		Preference pref = getPreferenceManager().findPreference(key);
		pref.setSummary(name);

		if (googleId != null) {
			pref.setIntent(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://plus.google.com/" + googleId)));
		}
	}

}
