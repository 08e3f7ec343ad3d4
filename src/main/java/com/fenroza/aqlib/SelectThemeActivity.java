/*
 * Shows ThemeDialogFragment as the whole content. When a theme entry is picked, it stores that
 * entry's package name as the "pref_appearance_theme" preference and marks app lists for refresh.
 * It then empties the card library's memory cache, redraws each saved widget, refreshes the
 * notification, and closes.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import it.gmariotti.cardslib.library.utils.CacheUtil;

import java.util.Map;

public class SelectThemeActivity extends Activity implements ThemeDialogFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // request new features before calling onCreate()
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // setup activity
        ThemeDialogFragment themeDialogFragment = new ThemeDialogFragment();
        themeDialogFragment.setListener(this);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, themeDialogFragment)
                .commit();
    }

    @Override
    public void onThemeSelected(AppEntry entry) {

        // change preference immediately
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_appearance_theme", entry.getPackageName());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the steps below already read the new theme.
        editor.apply();

        // make sure no stale apps are displayed
        Helper.needRefreshApps(getApplicationContext(), true);

        // Empties the card library's shared in-memory cache.
        CacheUtil.getMemoryCache().evictAll();

        // update existing widgets
        updateWidgets();

        // refresh notification
        WidgetNotification.refresh(this);

        finish();
    }

    void updateWidgets() {

        // has the user setup any widgets at all?
        SharedPreferences prefs = getSharedPreferences("com.fenroza.appquarantine.widgets",
                Context.MODE_PRIVATE);
        // Each key in the widgets preferences file is used as a widget id, and the values are not
        // read. A key that is not a number makes Integer.valueOf throw.
        Map<String, String> widgets = (Map<String, String>)prefs.getAll();
        if ((widgets != null) && (widgets.size() > 0)) {
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(getApplicationContext());
            for (String key : widgets.keySet()) {
                int widgetId = Integer.valueOf(key);
                WidgetSmallProvider.updateWidget(appWidgetManager, widgetId, getApplicationContext());
            }
        }
    }
}
