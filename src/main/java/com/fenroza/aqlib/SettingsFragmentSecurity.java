/*
 * Shows the password protection switch and a link to PasswordActivity, and runs password reads and
 * writes through a PasswordLoader under loader id 0. For pro users onCreate starts a read command;
 * turning the switch off starts a store command through resetPassword with the same id. Because
 * restartLoader is used, a newer command replaces one still pending. The loader callbacks only
 * show and hide the activity's indeterminate progress indicator; the Boolean result is not used.
 */
package com.fenroza.aqlib;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.fenroza.appquarantine.R;

/**
 * Settings Fragment, enabling and resetting a password
 */
public class SettingsFragmentSecurity extends PreferenceFragment implements LoaderManager.LoaderCallbacks<Boolean> {

    // preferences
    private SwitchPreference prefEnabled;

    // listener for preference change callbacks
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Returning false rejects the change, so the switch keeps its old state.
            boolean updateCheckedState = true;

            if (preference.getKey().equals("pref_protection_enabled")) {

                // Turning protection on starts no loader for pro users; it only accepts the
                // change.
                if (newValue == Boolean.TRUE) {
                    boolean isPro = Versions.isPro(getActivity());
                    if (isPro) {
                        // keep it
                    } else {
                        updateCheckedState = false;
                        Tools.showGooglePlayPage(getActivity(), "com.fenroza.appquarantinepro");
                    }

                } else {
                    // Turning the switch off resets the password and still accepts the change.
                    resetPassword();
                }
            }

            return updateCheckedState;
        }
    };


    /**
     * Called when the fragment is created
     * @param savedInstanceState The fragments instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_security);

        prefEnabled = (SwitchPreference)getPreferenceManager().findPreference("pref_protection_enabled");
        prefEnabled.setOnPreferenceChangeListener(preferenceChangeListener);

        boolean isPro = Versions.isPro(getActivity());
        if (isPro) {
            Bundle data = new Bundle();
            data.putString("cmd", PasswordLoader.CMD_READ);
            // restartLoader makes the loader use this args bundle even if loader 0 already exists.
            getLoaderManager().restartLoader(0, data, this);
        } else {
            prefEnabled.setWidgetLayoutResource(R.layout.settings_widget_pro_version);
            prefEnabled.setTitle(R.string.pro_feature);
            prefEnabled.setSummary(R.string.pref_pro_version_feature);
            prefEnabled.setChecked(false);
        }

        getPreferenceManager().findPreference("pref_password_change")
                .setIntent(new Intent(getActivity().getApplicationContext(), PasswordActivity.class));
    }


    /**
     * Reset the current active password
     */
    private void resetPassword() {
        Bundle data = new Bundle();
        data.putString("cmd", PasswordLoader.CMD_STORE);
        data.putString("pw", "");
        // Uses the same loader id as the read in onCreate, so this store replaces a read that is
        // still pending.
        getLoaderManager().restartLoader(0, data, this);
    }


    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // The progress indicator is shown for each new loader and hidden again in onLoadFinished.
        getActivity().setProgressBarIndeterminateVisibility(true);
        return new PasswordLoader(getActivity(), args);
    }


    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // The Boolean result is not checked; only the progress indicator is turned off.
        getActivity().setProgressBarIndeterminateVisibility(false);
    }


    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
    }
}

// eof
