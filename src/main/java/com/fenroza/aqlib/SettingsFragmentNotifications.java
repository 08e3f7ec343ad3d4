/*
 * Builds the notification settings screen from an XML preference resource and sends every change
 * through one shared listener. The listener stores the new value itself and then has
 * WidgetNotification refresh, cancel or prune the notification. onCreate must run before any
 * change arrives: it sets the context and looks up prefStyle and prefSingleClick, which the
 * listener and updateStyle both rely on. It also marks the enable switch as unavailable when
 * Versions.isPro reports false or the device is below API 16. The chosen style decides whether the
 * single-click checkbox is enabled.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.fenroza.appquarantine.R;

/**
 * Settings Fragment, handling all notification related settings
 */
public class SettingsFragmentNotifications extends PreferenceFragment {

    private SwitchPreference prefEnabled;
    private ListPreference prefStyle;
    /**
     * Enabled or disabled only by updateStyle, depending on the chosen notification style.
     */
    private CheckBoxPreference prefSingleClick;

    /**
     * Application context set in onCreate, used by the listener for SharedPreferences and
     * WidgetNotification calls.
     */
    private Context context;


    // listener for preference change callbacks
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Returning false makes the Preference reject the change, so the widget keeps its old
            // state; only the enable-switch branch ever sets this to false.
            boolean updateCheckedState = true;

            if (preference.getKey().equals("pref_notifications_enabled")) {

                // check SDK level, the feature needs API 16 or higher
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Below API 16 the switch stays unchanged and no notification is refreshed or
                    // cancelled.
                    updateCheckedState = false;
                } else {
                    boolean isPro = Versions.isPro(getActivity());
                    if (isPro) {
                        // Switching on refreshes the notification and switching off cancels it;
                        // this is the only branch that cancels.
                        if (newValue == Boolean.TRUE) WidgetNotification.refresh(context);
                        else WidgetNotification.cancel(context);
                    } else {
                        // A non-pro user is sent to the store page, and the change is rejected so
                        // the switch stays off.
                        Tools.showGooglePlayPage(getActivity(), "com.fenroza.appquarantinepro");
                        updateCheckedState = false;
                    }
                }

            } else if (preference.getKey().equals("pref_notifications_style")) {

                // The summary and the single-click enabled state follow the new style before the
                // value is stored.
                updateStyle(newValue.toString());

                // The listener runs before the Preference saves its new value, so the value is
                // written here first; otherwise the refresh below would still read the old style.
                SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sharedPref.putString("pref_notifications_style", newValue.toString());
                sharedPref.apply();

                WidgetNotification.refresh(context);

            } else if (preference.getKey().equals("pref_notifications_single_click")) {

                SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // A CheckBoxPreference delivers a Boolean here, so the cast unboxes it directly.
                sharedPref.putBoolean("pref_notifications_single_click", (Boolean)newValue);
                sharedPref.apply();

                WidgetNotification.refresh(context);

            } else if (preference.getKey().equals("pref_notifications_active_only")) {

                SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sharedPref.putBoolean("pref_notifications_active_only", newValue == Boolean.TRUE);
                sharedPref.apply();

                // With the active-only option on, WidgetNotification.removeInactive is called
                // instead of a full refresh; turning it off refreshes.
                if (newValue == Boolean.TRUE) WidgetNotification.removeInactive(context);
                else WidgetNotification.refresh(context);

            } else if (preference.getKey().equals("pref_notifications_ongoing")) {

                SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
                sharedPref.putBoolean("pref_notifications_ongoing", newValue == Boolean.TRUE);
                sharedPref.apply();

                // The new value was written just above, so the refresh picks up the ongoing flag.
                WidgetNotification.refresh(context);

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

        // Must run before any findPreference call, because the keys exist only once the XML has
        // been inflated.
        addPreferencesFromResource(R.xml.preferences_notifications);

        // The application context is kept instead of the activity, for use by the listener.
        context = getActivity().getApplicationContext();

        prefEnabled = (SwitchPreference)getPreferenceManager().findPreference("pref_notifications_enabled");
        prefEnabled.setOnPreferenceChangeListener(preferenceChangeListener);

        // This preference is not kept in a field; it only gets the shared listener.
        getPreferenceManager().findPreference("pref_notifications_active_only").setOnPreferenceChangeListener(preferenceChangeListener);

        boolean isPro = Versions.isPro(getActivity());
        // For non-pro users the switch gets the pro widget layout and texts and is forced
        // unchecked.
        if (!isPro) {
            prefEnabled.setWidgetLayoutResource(R.layout.settings_widget_pro_version);
            prefEnabled.setTitle(R.string.pro_feature);
            prefEnabled.setSummary(R.string.pref_pro_version_feature);
            prefEnabled.setChecked(false);
        }

        // check SDK level, the feature needs API 16 or higher
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // This runs after the pro block, so below API 16 the not-supported layout and texts
            // replace the pro ones even for non-pro users.
            prefEnabled.setWidgetLayoutResource(R.layout.settings_widget_not_supported);
            prefEnabled.setTitle(R.string.not_supported);
            prefEnabled.setSummary(R.string.pref_not_supported_feature);
            prefEnabled.setChecked(false);
        }

        // notification style
        prefStyle = (ListPreference)getPreferenceManager().findPreference("pref_notifications_style");
        prefStyle.setOnPreferenceChangeListener(preferenceChangeListener);

        // single click
        prefSingleClick = (CheckBoxPreference)getPreferenceManager().findPreference("pref_notifications_single_click");
        prefSingleClick.setOnPreferenceChangeListener(preferenceChangeListener);

        // Needs prefStyle and prefSingleClick to be set already; it sets the initial summary from
        // the stored style value.
        updateStyle(prefStyle.getValue());

        getPreferenceManager().findPreference("pref_notifications_ongoing").setOnPreferenceChangeListener(preferenceChangeListener);
    }


    /**
     * Update the style summary, disable single click if list is selected.
     * @param style New style name
     */
    private void updateStyle(String style) {
        // The style is compared against string resources holding the list values. A value matching
        // none of the three leaves the summary and the checkbox as they are. For example, choosing
        // the list style disables single click, while auto and grid enable it.
        if (style.equals(getString(R.string.index_notifications_style_auto))) {
            prefStyle.setSummary(R.string.pref_notifications_style_auto_summary);
            prefSingleClick.setEnabled(true);
        } else if (style.equals(getString(R.string.index_notifications_style_list))) {
            prefStyle.setSummary(R.string.pref_notifications_style_list_summary);
            prefSingleClick.setEnabled(false);
        } else if (style.equals(getString(R.string.index_notifications_style_grid))) {
            prefStyle.setSummary(R.string.pref_notifications_style_grid_summary);
            prefSingleClick.setEnabled(true);
        }
    }

}

// eof
