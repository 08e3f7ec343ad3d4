/*
 * Robolectric tests of the small home-screen widget: placing one through WidgetConfigure, what it
 * stores and draws, how taps freeze it, launch it or open a dialog, and how deleting clears its
 * entry. setUp installs a mail app and a camera app and puts both in a group named Work. Helpers
 * read the stored choice from the widget preferences, and the caption and status icon from the
 * views the shadow AppWidgetManager renders. contrast and luminance compute a WCAG contrast ratio
 * for the group dialog's text.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Id that Host.addGroup returned for Work; it appears inside the stored value of a group
     * widget.
     */
    long work;

    @Before
    public void setUp() {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.camera", "Camera", true, true);
        work = Host.addGroup("Work", "com.example.mail", "com.example.camera");
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(Host.app()));
    }

    static SharedPreferences widgetPrefs() {
        return Host.app().getSharedPreferences("com.fenroza.appquarantine.widgets", 0);
    }

    /** Places a widget and runs its configuration, which picks an app or a group. */
    static int placeWidget(boolean group, int position) {
        // The shadow creates the widget id, and the configure activity receives it through
        // EXTRA_APPWIDGET_ID, as a launcher would send it.
        int id = widgets().createWidget(WidgetSmallProvider.class, R.layout.widget_small);
        WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        // Lets queued work finish so the lists have rows before one is clicked; getChildAt returns
        // null for a row that is not laid out yet.
        Host.idle();
        if (group) {
            configure.getActionBar().setSelectedNavigationItem(1);
            Host.idle();
            ListView list = (ListView) configure.findViewById(R.id.listGroups);
            list.performItemClick(list.getChildAt(position), position, position);
        } else {
            // Page 0 holds the app grid. In these tests, grid position 1 is Mail and group-list
            // position 0 is Work.
            AppListFragment apps = DrawerTest.page(configure, 0);
            DrawerTest.grid(apps).performItemClick(DrawerTest.grid(apps).getChildAt(position), position, position);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        return id;
    }

    static String caption(int id) {
        return ((TextView) widgets().getViewFor(id).findViewById(R.id.caption)).getText().toString();
    }

    static int status(int id) {
        ImageView status = (ImageView) widgets().getViewFor(id).findViewById(R.id.status);
        // The shadow remembers the resource the drawable came from, so status is compared with
        // R.drawable ids, not pixels.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** The contrast ratio of two colours, as WCAG reckons it. */
    static double contrast(int first, int second) {
        // Each luminance gets 0.05 added, then the larger is divided by the smaller, so the ratio
        // runs from 1 for equal colours to 21 for white on black: (1 + 0.05) / (0 + 0.05).
        double a = luminance(first) + 0.05, b = luminance(second) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    private static double luminance(int color) {
        double[] weights = { 0.2126, 0.7152, 0.0722 };
        int[] channels = { Color.red(color), Color.green(color), Color.blue(color) };
        double luminance = 0;
        for (int i = 0; i < 3; i++) {
            double c = channels[i] / 255.0;
            // Linearises the sRGB channel: at or below 0.03928 it is divided by 12.92, above that
            // it goes through the 2.4 power curve. A channel of 255 gives 1, so white sums the
            // weights to 1.
            luminance += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return luminance;
    }

    static void tap(int id) {
        widgets().getViewFor(id).findViewById(R.id.appicon).performClick();
        // Idle after the click, so queued work runs before the test reads app state or widget
        // views.
        Host.idle();
    }

    @Test
    public void configuringAWidgetStoresTheAppOrGroupAndDrawsIt() {
        int app = placeWidget(false, 1);
        // An app widget stores the package name followed by @0; a group widget stores its id in
        // angle brackets, then its name and @0.
        assertEquals("com.example.mail@0", widgetPrefs().getString("" + app, null));
        assertEquals("Mail", caption(app));
        int group = placeWidget(true, 0);
        assertEquals("<" + work + ">Work@0", widgetPrefs().getString("" + group, null));
        assertEquals("Work", caption(group));
    }

    @Test
    public void widgetsShowTheStateAndFollowChanges() {
        int app = placeWidget(false, 1);
        int group = placeWidget(true, 0);
        assertEquals(R.drawable.widget_on, status(app));
        assertEquals(R.drawable.widget_on, status(group));

        // One tap freezes Mail: it becomes DISABLED_USER, its own widget turns off, and the group
        // widget shows partially because Camera is still on.
        tap(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        assertEquals(R.drawable.widget_off, status(app));
        assertEquals(R.drawable.widget_partially, status(group));

        // The delete broadcast goes straight to a new provider instance, which must drop the
        // widget's stored entry.
        new WidgetSmallProvider().onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, app));
        assertFalse(widgetPrefs().contains("" + app));
    }

    @Test
    public void directLaunchEnablesAndLaunchesAFrozenApp() {
        int app = placeWidget(false, 1);
        // The first tap freezes Mail. The second, on a frozen app, enables and launches it; that
        // is what happens when pref_widget_direct_launch is left unset.
        tap(app);
        tap(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.mail"));
        Intent launched = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.example.mail", launched.getComponent().getPackageName());
    }

    @Test
    public void withoutDirectLaunchTheToggleDialogOpens() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("pref_widget_direct_launch", false).commit();
        int app = placeWidget(false, 1);
        tap(app);
        Intent dialog = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(WidgetSmallActivity.class.getName(), dialog.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is used to build the
        // dialog by hand.
        WidgetSmallActivity toggle = Robolectric.buildActivity(WidgetSmallActivity.class, dialog).setup().get();
        Host.idle();
        assertEquals("Mail", ((TextView) toggle.findViewById(R.id.textName)).getText().toString());
        toggle.findViewById(R.id.imgToggle).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        assertTrue(toggle.isFinishing());
    }

    @Test
    public void groupWidgetOpensItsAppsToToggleLaunchOrSwitchAll() {
        int group = placeWidget(true, 0);
        tap(group);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(WidgetGroupActivity.class.getName(), intent.getComponent().getClassName());
        WidgetGroupActivity activity = Robolectric.buildActivity(WidgetGroupActivity.class, intent).setup().get();
        Host.idle();

        // the section title and every name, white or red, read on the dialog's background
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A section header row is a bare TextView; an app row keeps its name in textName.
            TextView text = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.textName));
            // 4.5 to 1 is the WCAG AA minimum for normal text.
            assertTrue(text.getText() + " unreadable", contrast(text.getCurrentTextColor(), background.data) >= 4.5);
        }

        activity.findViewById(R.id.buttonDisableAll).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.camera"));
        assertEquals(R.drawable.widget_off, status(group));

        activity.findViewById(R.id.buttonEnableAll).performClick();
        Host.idle();
        // Mail is not asserted here, but the toggle below expects it enabled and freezes it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.camera"));

        View mailRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textName);
            // Rows without a textName view give null and are skipped; if no row reads Mail,
            // mailRow stays null and the click below throws.
            if (name != null && name.getText().toString().equals("Mail"))
                mailRow = list.getChildAt(i);
        }
        mailRow.findViewById(R.id.imgToggle).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));

        // launching a frozen app enables it, launches it and closes the list
        mailRow.findViewById(R.id.textName).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.mail"));
        assertEquals("com.example.mail", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }
}
