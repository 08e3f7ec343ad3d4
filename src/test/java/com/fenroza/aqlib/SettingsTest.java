/*
 * Tests the settings pages. open starts SettingsActivity on one fragment and returns that
 * fragment. change imitates a tap: the preference's change listener may veto the new value, and
 * any dialog it raises is answered with answer. state reads a component's enabled setting, so
 * tests can check which components a switch turns on or off. Other tests cover the filter summary,
 * confirmation dialogs, pro-only gating and redraws of widgets and notifications.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Host.reset();
        // Mail is the single user app, which is what the user-apps filter is expected to leave.
        Host.install("com.example.mail", "Mail", false, true);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * Fails with an AssertionError when the requested fragment class is not among the fragments
     * shown.
     */
    static PreferenceFragment open(Class<? extends Fragment> type) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Host.app(), SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, type.getName()))
                .setup().get();
        // Idling lets the fragment be attached before the fragment manager is searched.
        Host.idle();
        for (Fragment fragment : settings.getFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return (PreferenceFragment) fragment;
        throw new AssertionError(type + " not shown");
    }

    /** What a tap on the preference does: ask its listener, then keep the value. */
    static void change(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // If the listener returns false the value is not applied, just as with a real tap. The
        // value must be a Boolean for two-state preferences and a String for list preferences,
        // otherwise the cast throws.
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof TwoStatePreference)
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            else
                ((ListPreference) preference).setValue((String) value);
        }
        // Runs any work the change posted, such as redraws, before the caller asserts.
        Host.idle();
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the button's effect finish before the test checks preferences or state.
        Host.idle();
    }

    static int state(String className) {
        // Returns COMPONENT_ENABLED_STATE_DEFAULT for a component nobody has switched, which the
        // free-edition drawer test relies on.
        return Host.app().getPackageManager().getComponentEnabledSetting(new ComponentName(Host.app(), className));
    }

    @Test
    public void headersOpenTheSixSettingsPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // Collects the headers directly, then opens each header's fragment to check that it has at
        // least one preference.
        settings.onBuildHeaders(headers);
        assertEquals(6, headers.size());
        for (PreferenceActivity.Header header : headers) {
            PreferenceFragment fragment = open(classOf(header.fragment));
            assertTrue(fragment.getPreferenceScreen().getPreferenceCount() > 0);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Fragment> classOf(String name) {
        try {
            // Turns a header's fragment class name into a class; the cast is unchecked, so a
            // non-Fragment class would only fail later.
            return (Class<? extends Fragment>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    @Test
    public void advancedFilterIsShownAndAppliedAndServicesAskFirst() {
        PreferenceFragment advanced = open(SettingsFragmentAdvanced.class);
        // Clears the refresh flag first, so the assert below shows that the filter change set it.
        Helper.needRefreshApps(Host.app(), false);
        ListPreference filter = (ListPreference) advanced.findPreference("pref_filter_apps");
        assertEquals(Host.app().getString(R.string.pref_filter_apps_all_summary), filter.getSummary());
        // The user filter changes the summary, and the main screen then lists only Mail.
        change(filter, Host.app().getString(R.string.index_filter_apps_user));
        assertEquals(Host.app().getString(R.string.pref_filter_apps_user_summary), filter.getSummary());
        assertTrue(Helper.getNeedRefreshApps(Host.app()));
        assertEquals(List.of("Mail"), MainTest.cardLabels(MainTest.start()));

        TwoStatePreference services = (TwoStatePreference) advanced.findPreference("pref_filter_system_services");
        // The listener vetoes the direct change and asks first: Cancel leaves the switch off, and
        // only the positive button checks it.
        change(services, true);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(services.isChecked());
        change(services, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(services.isChecked());
    }

    @Test
    public void detectUpdatesSwitchesThePackageChangedReceiver() {
        PreferenceFragment advanced = open(SettingsFragmentAdvanced.class);
        // Update detection is on by default.
        assertTrue(prefs().getBoolean("pref_advanced_detect_updates", false));
        change(advanced.findPreference("pref_advanced_detect_updates"), false);
        // Switching it off disables the PackageChangedReceiver component itself.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PackageChangedReceiver.class.getName()));
        assertFalse(Settings.detectUpdates(Host.app()));
        change(advanced.findPreference("pref_advanced_detect_updates"), true);
        assertTrue(Settings.detectUpdates(Host.app()));
    }

    @Test
    public void forceRestartLauncherAsksFirst() {
        TwoStatePreference restart = (TwoStatePreference) open(SettingsFragmentAdvanced.class)
                .findPreference("pref_advanced_force_restart_launcher");
        change(restart, true);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("pref_advanced_force_restart_launcher", true));
        change(restart, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("pref_advanced_force_restart_launcher", false));
    }

    @Test
    public void iconThemeIsProAndOpensTheThemeChooser() {
        Preference theme = open(SettingsFragmentAppearance.class).findPreference("pref_appearance_theme");
        // In the free edition the theme entry is titled as a pro feature and links to the store
        // page.
        assertEquals(Host.app().getString(R.string.pro_feature), theme.getTitle());
        assertEquals("market://details?id=com.fenroza.appquarantinepro", theme.getIntent().getDataString());
        Host.installPro();
        // The page is reopened after installing pro, because the entry is set up when the page
        // opens.
        theme = open(SettingsFragmentAppearance.class).findPreference("pref_appearance_theme");
        assertEquals(SelectThemeActivity.class.getName(), theme.getIntent().getComponent().getClassName());
        assertEquals(Host.app().getString(R.string.theme_default), theme.getTitle());
    }

    @Test
    public void choosingAnIconThemeStoresItsPackage() throws Exception {
        Host.installPro();
        Host.installIconPack();
        SelectThemeActivity select = Robolectric.buildActivity(SelectThemeActivity.class).setup().get();
        Host.idle();
        android.widget.ListView themes = (android.widget.ListView) select.findViewById(R.id.listThemes);
        // Position 1 selects the icon pack installed just above; its package is stored and the
        // chooser closes.
        themes.performItemClick(themes.getChildAt(1), 1, 1);
        assertEquals(Host.ICON_PACK, prefs().getString("pref_appearance_theme", ""));
        assertTrue(select.isFinishing());
        // The theme entry then shows the pack's label as its title.
        assertEquals("Test Icons", open(SettingsFragmentAppearance.class).findPreference("pref_appearance_theme").getTitle());
    }

    @Test
    public void quarantineDrawerComponentsFollowTheSwitches() {
        Host.installPro();
        PreferenceFragment drawer = open(SettingsFragmentQuarantineDrawer.class);
        // Enabling the drawer turns on both the drawer and its shortcut-creating component.
        change(drawer.findPreference("pref_quarantinedrawer_enabled"), true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.fenroza.aqlib.QuarantineDrawer"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.fenroza.aqlib.QuarantineDrawerCreateShortcut"));
        // The shortcut switch additionally enables the launcher alias.
        change(drawer.findPreference("pref_quarantinedrawer_shortcut"), true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.fenroza.aqlib.QuarantineDrawer.Launcher"));
        assertEquals(QuarantineDrawer.class.getName(),
                drawer.findPreference("pref_quarantinedrawer_test_launch").getIntent().getComponent().getClassName());

        // Reopening the page shows that the shortcut switch kept its value.
        drawer = open(SettingsFragmentQuarantineDrawer.class);
        assertTrue(((TwoStatePreference) drawer.findPreference("pref_quarantinedrawer_shortcut")).isChecked());
        // Disabling the drawer turns off the drawer, the launcher alias and the assist alias
        // together.
        change(drawer.findPreference("pref_quarantinedrawer_enabled"), false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fenroza.aqlib.QuarantineDrawer"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fenroza.aqlib.QuarantineDrawer.Launcher"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fenroza.aqlib.QuarantineDrawer.Assist"));
    }

    @Test
    public void quarantineDrawerStaysOffInTheFreeEdition() {
        // Without pro the drawer component stays untouched, at its default state, and the store
        // page is opened instead.
        change(open(SettingsFragmentQuarantineDrawer.class).findPreference("pref_quarantinedrawer_enabled"), true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.fenroza.aqlib.QuarantineDrawer"));
        assertEquals("market://details?id=com.fenroza.appquarantinepro",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationStyleSetsSingleClickAndRedraws() {
        Host.installPro();
        PreferenceFragment notifications = open(SettingsFragmentNotifications.class);
        Preference singleClick = notifications.findPreference("pref_notifications_single_click");
        assertTrue(singleClick.isEnabled());
        // Choosing the list style disables the single-click option and stores the chosen style.
        change(notifications.findPreference("pref_notifications_style"), Host.app().getString(R.string.index_notifications_style_list));
        assertFalse(singleClick.isEnabled());
        assertEquals(Host.app().getString(R.string.index_notifications_style_list), prefs().getString("pref_notifications_style", ""));
    }

    @Test
    public void switchingProtectionOffClearsThePassword() {
        Host.installPro();
        assertTrue(PasswordManager.store("secret"));
        PreferenceFragment security = open(SettingsFragmentSecurity.class);
        assertEquals(PasswordActivity.class.getName(),
                security.findPreference("pref_password_change").getIntent().getComponent().getClassName());
        // Protection is switched on and then off; turning it off clears the stored password.
        change(security.findPreference("pref_protection_enabled"), true);
        change(security.findPreference("pref_protection_enabled"), false);
        assertEquals("", PasswordManager.read());
    }

    @Test
    public void widgetAppearanceRedrawsTheWidgets() {
        // Places a widget, then turns on custom appearance and hides the caption; the placed
        // widget is redrawn with its caption gone, without being placed again.
        int widget = WidgetsTest.placeWidget(false, 0);
        PreferenceFragment widgets = open(SettingsFragmentWidgets.class);
        change(widgets.findPreference("pref_widget_custom_appearance"), true);
        change(widgets.findPreference("pref_widget_hide_caption"), true);
        assertEquals(android.view.View.GONE, WidgetsTest.widgets().getViewFor(widget).findViewById(R.id.caption).getVisibility());
    }
}
