/*
 * Holds the widget appearance settings. A single listener, shared by four preferences, stores the
 * new boolean under the preference's own key and then redraws every placed small widget so the
 * change shows at once. onCreate inflates the XML, keeps the application context the listener
 * needs, and attaches the listener.
 */
package com.fenroza.aqlib;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenroza.appquarantine.R;

/**
 * Settings Fragment, widget settings
 */
public class SettingsFragmentWidgets extends PreferenceFragment {

    // the context
    private Context context;

    // preferences
    private CheckBoxPreference prefBlackBackground;
    /**
     * These fields are used only to attach the listener in onCreate.
     */
    private CheckBoxPreference prefHideCaption;
    private CheckBoxPreference prefHideStatusIcon;

    // listener for preference change callbacks
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // keep the checked state
            SharedPreferences.Editor sharedPref = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Written before the widgets are redrawn below, since the Preference saves its own
            // value only after the listener returns. Any newValue other than Boolean.TRUE is
            // stored as false.
            sharedPref.putBoolean(preference.getKey(), newValue == Boolean.TRUE);
            sharedPref.apply();

            // update all widgets
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, WidgetSmallProvider.class);
            // IDs of every placed WidgetSmallProvider instance; with no widgets placed the array
            // is empty and the loop does nothing.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            for (int appWidgetId: appWidgetIds) {
                // Each widget is redrawn with the value stored above.
                WidgetSmallProvider.updateWidget(appWidgetManager, appWidgetId, context);
            }

            // The change is always accepted, so the Preference also saves the value.
            return true;
        }
    };


    /**
     * Called when the fragment is created
     * @param savedInstanceState The fragments instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_widgets);

        context = getActivity().getApplicationContext();

        prefBlackBackground = (CheckBoxPreference)getPreferenceManager().findPreference("pref_widget_black_background");
        prefHideCaption = (CheckBoxPreference)getPreferenceManager().findPreference("pref_widget_hide_caption");
        prefHideStatusIcon = (CheckBoxPreference)getPreferenceManager().findPreference("pref_widget_hide_status_icon");

        // custom appearance setting
        getPreferenceManager().findPreference("pref_widget_custom_appearance").setOnPreferenceChangeListener(preferenceChangeListener);

        // listener of the other widget settings
        prefBlackBackground.setOnPreferenceChangeListener(preferenceChangeListener);
        prefHideCaption.setOnPreferenceChangeListener(preferenceChangeListener);
        prefHideStatusIcon.setOnPreferenceChangeListener(preferenceChangeListener);
    }

}

// eof
