/*
 * Robolectric tests for the active-apps notification, which is posted with id 42 and driven
 * through a group widget's Enable all button. Before each test, the four apps are installed and
 * frozen in the pro edition. enableFromWidget builds a group, opens WidgetGroupActivity and clicks
 * Enable all. The tests then read the notification's summary text, or inflate its expanded view
 * and inspect rows, toggles and action buttons. Any notification preference must be written before
 * enableFromWidget, because the notification is drawn when the apps are enabled.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Each label maps to a package as "com.example." plus the lower-cased label, so "Mail" becomes
     * com.example.mail; the helpers and asserts repeat the same derivation.
     */
    static final String[] APPS = { "Camera", "Game", "Mail", "Maps" };

    @Before
    public void setUp() {
        // Runs before every install so each test starts from the same host state.
        Host.reset();
        Host.installPro();
        for (String app : APPS) {
            String packageName = "com.example." + app.toLowerCase();
            Host.install(packageName, app, false, true);
            // Every app starts frozen, so an ENABLED state in a test can only come from the widget
            // or notification under test.
            Host.freeze(packageName);
        }
    }

    /**
     * Returns null when nothing has been posted under id 42, so callers that dereference it fail
     * if the enable step posted nothing.
     */
    static Notification posted() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(42);
    }

    static View expanded() {
        // bigContentView is a RemoteViews; apply inflates it into a real view tree with no parent,
        // so tests can find child views and click them as a user would.
        return posted().bigContentView.apply(Host.app(), null);
    }

    /** Enables apps the way a group widget's Enable all does. */
    static void enableFromWidget(String... labels) {
        // Builds the same package names as setUp, one per label, in the order given.
        String[] packages = new String[labels.length];
        for (int i = 0; i < labels.length; i++)
            packages[i] = "com.example." + labels[i].toLowerCase();
        // The group is named after its labels, for example "Game Mail", and its id is passed to
        // the activity below.
        long group = Host.addGroup(String.join(" ", labels), packages);
        // showButtons must be true, otherwise buttonEnableAll would not be there to click.
        WidgetGroupActivity activity = Robolectric.buildActivity(WidgetGroupActivity.class,
                new Intent(Host.app(), WidgetGroupActivity.class).putExtra("groupId", group).putExtra("showButtons", true))
                .setup().get();
        // The first idle lets the activity finish loading before the click; the second lets the
        // enabling and the notification redraw complete before any assert.
        Host.idle();
        activity.findViewById(R.id.buttonEnableAll).performClick();
        Host.idle();
    }

    /**
     * Only three name slots exist, and hidden ones are skipped, so the result is the list rows
     * actually shown, never more than three.
     */
    static List<String> listNames(View view) {
        List<String> names = new ArrayList<>();
        for (int id : new int[] { R.id.textName1, R.id.textName2, R.id.textName3 }) {
            TextView name = (TextView) view.findViewById(id);
            if (name.getVisibility() == View.VISIBLE)
                names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void enablingFromAWidgetPostsTheActiveAppsAndAToggleFreezesOne() {
        // Forces the list layout; it is written before enabling because the notification is built
        // at that moment.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_notifications_style",
                Host.app().getString(R.string.index_notifications_style_list)).commit();
        enableFromWidget("Game", "Mail");
        for (String app : new String[] { "game", "mail" })
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example." + app));
        Notification notification = posted();
        // Two apps were enabled, so the summary counts 2.
        assertEquals("2 active apps", notification.extras.getString(Notification.EXTRA_TEXT));
        View view = expanded();
        assertEquals(View.VISIBLE, view.findViewById(R.id.listview).getVisibility());
        assertEquals(List.of("Game", "Mail"), listNames(view));

        // The second toggle belongs to the second listed app, Mail; clicking it on the inflated
        // view fires its action, and idle lets the freeze complete.
        view.findViewById(R.id.imgToggle2).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
        // active apps only: the frozen one leaves the notification
        assertEquals(List.of("Game"), listNames(expanded()));
    }

    @Test
    public void activeOnlySwitchRedrawsWithTheNewValue() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_notifications_style",
                Host.app().getString(R.string.index_notifications_style_list)).commit();
        enableFromWidget("Game", "Mail");
        String enableAll = Host.app().getString(R.string.enableAll);
        // With active-only on, the expanded view has no Enable all entry.
        assertFalse(Host.texts(expanded()).contains(enableAll));
        Preference activeOnly = SettingsTest.open(SettingsFragmentNotifications.class).findPreference("pref_notifications_active_only");
        // Turning active-only off through the settings page redraws the existing notification,
        // which now offers Enable all; turning it back on removes the entry again.
        SettingsTest.change(activeOnly, false);
        assertTrue(Host.texts(expanded()).contains(enableAll));
        SettingsTest.change(activeOnly, true);
        assertFalse(Host.texts(expanded()).contains(enableAll));
    }

    @Test
    public void autoStyleShowsAGridForMoreThanThreeApps() {
        // No style preference is set here, so the automatic style applies: three apps still use
        // the list.
        enableFromWidget("Camera", "Game", "Mail");
        assertEquals(View.VISIBLE, expanded().findViewById(R.id.listview).getVisibility());
        // A second group enables only Maps, bringing the active count to four, which switches the
        // layout from list to grid and shows the fourth grid icon.
        enableFromWidget("Maps");
        View view = expanded();
        assertEquals(View.GONE, view.findViewById(R.id.listview).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.gridview).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.gridIcon4).getVisibility());
    }

    @Test
    public void enableAllAndDisableAllCarryTheirOwnActionWithAPassword() {
        // A stored password makes enabling and both notification actions go through a password
        // check.
        assertTrue(PasswordManager.store("secret"));
        // With active-only off, the notification offers both Enable all and Disable all, hence two
        // action children.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("pref_notifications_active_only", false).commit();
        enableFromWidget("Game", "Mail");
        // Answers the password check raised by the enable in enableFromWidget.
        Host.enterPassword("secret");
        android.view.ViewGroup actions = (android.view.ViewGroup) expanded().findViewById(R.id.actions);
        assertEquals(2, actions.getChildCount());

        // Child 1 is Disable all and child 0 is Enable all. Each click starts
        // WidgetNotificationLauncher with an "action" extra; getNextStartedActivity consumes
        // started intents in order, and the default 0 fails the compare if the extra is missing.
        actions.getChildAt(1).performClick();
        Intent disable = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(WidgetNotificationLauncher.class.getName(), disable.getComponent().getClassName());
        assertEquals(Freezer.ACTION_DISABLE, disable.getIntExtra("action", 0));
        actions.getChildAt(0).performClick();
        Intent enable = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Freezer.ACTION_ENABLE, enable.getIntExtra("action", 0));

        // Running the captured disable intent asks for the password again; only after it is
        // entered are both apps disabled.
        Robolectric.buildActivity(WidgetNotificationLauncher.class, disable).setup();
        Host.idle();
        Host.enterPassword("secret");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.game"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
    }

    @Test
    public void enableAllEnablesEveryAppWhenTheListHoldsFewer() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("pref_notifications_style",
                Host.app().getString(R.string.index_notifications_style_list)).commit();
        // All four apps are enabled, but the list layout shows only three of them.
        enableFromWidget(APPS);
        for (String app : APPS)
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example." + app.toLowerCase()));
        assertEquals(3, listNames(expanded()).size());
    }

    @Test
    public void swipingTheNotificationAwayClearsItsList() throws Exception {
        enableFromWidget("Game");
        // deleteIntent is what the system fires when the notification is swiped away; sending it
        // directly and idling must leave the stored active-package list empty.
        posted().deleteIntent.send();
        Host.idle();
        assertTrue(WidgetNotification.getActivePackages(Host.app(), false).isEmpty());
    }
}
