/*
 * Lets the user turn the quarantine drawer and its entry points on and off by enabling or
 * disabling app components through PackageManager. onCreate first copies the real component states
 * into SharedPreferences and only then inflates the preferences, so the checkboxes show those
 * states. One listener handles the enable switch, the shortcut checkbox and the home-button
 * checkbox. The static helpers isActivated and setActivated build a ComponentName from the app's
 * package name and one of the four class-name constants, then read or set its state.
 */
package com.fenroza.aqlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewConfiguration;

import com.fenroza.appquarantine.R;

/**
 * Settings Fragment, handling all app drawer related settings
 */
public class SettingsFragmentQuarantineDrawer extends PreferenceFragment {

    /**
     * These class names are combined with the app's package name into ComponentName objects, so
     * each must name a component of this package.
     */
    private static final String CLASSNAME = "com.fenroza.aqlib.QuarantineDrawer";
    private static final String CLASSNAME_LAUNCHER = "com.fenroza.aqlib.QuarantineDrawer.Launcher";
    private static final String CLASSNAME_ASSIST = "com.fenroza.aqlib.QuarantineDrawer.Assist";
    private static final String CLASSNAME_SHORTCUT = "com.fenroza.aqlib.QuarantineDrawerCreateShortcut";

    private Context context;
    /**
     * Kept in fields so that turning the drawer off can uncheck both dependent checkboxes.
     */
    private CheckBoxPreference prefLaunchShortcut;
    private CheckBoxPreference prefLaunchHomeButton;

    // listener for preference change callbacks
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Returning false rejects the change, so the switch keeps its previous state.
            boolean updateCheckedState = true;

            if (preference.getKey().equals("pref_quarantinedrawer_enabled")) {
                // Turning on activates only the drawer and its shortcut-creation component; the
                // launcher and assist components wait for their own checkboxes.
                if (newValue == Boolean.TRUE ) {
                    boolean isPro = Versions.isPro(getActivity());
                    if (isPro) {
                        setActivated(context, CLASSNAME, true);
                        setActivated(context, CLASSNAME_SHORTCUT, true);
                    } else {
                        // A non-pro user is sent to the store page and the switch stays off.
                        Tools.showGooglePlayPage(getActivity(), "com.fenroza.appquarantinepro");
                        updateCheckedState = false;
                    }
                } else {
                    // turn off -> deactivate all components and restart the launcher
                    prefLaunchShortcut.setChecked(false);
                    // setChecked does not call the change listener, so these two lines do not
                    // re-enter it; the matching components are disabled explicitly below.
                    prefLaunchHomeButton.setChecked(false);

                    setActivated(context, CLASSNAME, false);
                    setActivated(context, CLASSNAME_SHORTCUT, false);
                    setActivated(context, CLASSNAME_LAUNCHER, false);
                    setActivated(context, CLASSNAME_ASSIST, false);

                    // Called last, once all four component states have been set.
                    Tools.forceRestartLauncher(context);
                }

            } else if (preference.getKey().equals("pref_quarantinedrawer_shortcut")) {
                // The shortcut checkbox maps to the Launcher component, and the launcher is
                // restarted whether the box is checked or unchecked.
                setActivated(context, CLASSNAME_LAUNCHER, (Boolean) newValue);
                Tools.forceRestartLauncher(context);

            } else if (preference.getKey().equals("pref_quarantinedrawer_homebutton")) {
                // The home-button checkbox maps to the Assist component; no launcher restart
                // follows this change.
                setActivated(context, CLASSNAME_ASSIST, (Boolean) newValue);
            }

            return updateCheckedState;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity().getApplicationContext();

        // Stored values are overwritten with the real component states, so the saved booleans
        // match PackageManager. This comes first, so the checkboxes load these values.
        SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // isActivated returns true only for an explicitly enabled state, so a component still at
        // its manifest default is stored as false.
        sharedPref.putBoolean("pref_quarantinedrawer_enabled", isActivated(getActivity(), CLASSNAME));
        sharedPref.putBoolean("pref_quarantinedrawer_shortcut", isActivated(getActivity(), CLASSNAME_LAUNCHER));
        sharedPref.putBoolean("pref_quarantinedrawer_homebutton", isActivated(getActivity(), CLASSNAME_ASSIST));
        sharedPref.apply();

        // Inflated after the values are written, so the checkboxes start from the component
        // states.
        addPreferencesFromResource(R.xml.preferences_quarantinedrawer);

        prefLaunchShortcut = (CheckBoxPreference)getPreferenceManager().findPreference("pref_quarantinedrawer_shortcut");
        prefLaunchShortcut.setOnPreferenceChangeListener(preferenceChangeListener);

        prefLaunchHomeButton = (CheckBoxPreference)getPreferenceManager().findPreference("pref_quarantinedrawer_homebutton");

        // home button launch needs on-screen buttons and API 16 or higher
        boolean menuNeeded = !ViewConfiguration.get(context).hasPermanentMenuKey();
        // On a device with a permanent menu key, menuNeeded is false and the checkbox is disabled
        // whatever the API level; otherwise it needs API 16 or higher.
        prefLaunchHomeButton.setEnabled(menuNeeded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        prefLaunchHomeButton.setOnPreferenceChangeListener(preferenceChangeListener);

        // Tapping this entry opens QuarantineDrawer directly; it has no change listener.
        getPreferenceManager().findPreference("pref_quarantinedrawer_test_launch")
                .setIntent(new Intent(getActivity().getApplicationContext(), QuarantineDrawer.class));

        // The listener is attached before the pro check, so a non-pro user who flips the switch
        // still reaches the store-page branch.
        SwitchPreference prefEnabled = (SwitchPreference)getPreferenceManager().findPreference("pref_quarantinedrawer_enabled");
        prefEnabled.setOnPreferenceChangeListener(preferenceChangeListener);

        boolean isPro = Versions.isPro(getActivity());
        // For non-pro users the switch shows the pro layout and texts and is forced unchecked.
        if (!isPro) {
            prefEnabled.setWidgetLayoutResource(R.layout.settings_widget_pro_version);
            prefEnabled.setTitle(R.string.pro_feature);
            prefEnabled.setSummary(R.string.pref_pro_version_feature);
            prefEnabled.setChecked(false);
        }
    }

    /**
     * Check if a component is enabled or disabled
     * @param context Application context
     * @param className Class name of the component
     * @return True if component enabled, otherwise false
     */
    public static boolean isActivated(Context context, String className) {
        ComponentName receiver = new ComponentName(context.getPackageName(), className);
        PackageManager pm = context.getPackageManager();
        int currState = pm.getComponentEnabledSetting(receiver);
        // DEFAULT, DISABLED and every other state count as not activated.
        return currState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Activate or deactivate a component
     * @param context Application context
     * @param className Class name of the component
     * @param activate True to enable, false to disable
     */
    public static void setActivated(Context context, String className, boolean activate) {
        // Maps the flag to ENABLED or DISABLED only, so a component never returns to its manifest
        // default through this method.
        int state = activate ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName receiver = new ComponentName(context.getPackageName(), className);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP asks PackageManager not to kill this app's process when the component
        // state changes.
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }
}

// eof
