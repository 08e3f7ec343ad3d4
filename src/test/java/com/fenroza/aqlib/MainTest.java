/*
 * Robolectric tests of Main and the screens around it: drawer locking and pages, app lists and
 * filters, swiping an app into quarantine and undoing it, card popups, auto-quarantine from an
 * external list, the password card, the packages-changed broadcast, the restore dialog, the card
 * that removes the free edition, importing legacy settings, and the root error box. setUp clears
 * the host and installs two launchable apps, the user app Mail and the system app Camera. The
 * static helpers (start, selectPage, card, swipe, popup, state, cardLabels) are used by GroupsTest
 * too, and each one that sets off work ends with Host.idle so assertions see the finished state.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The app's own quarantine list; tests find lines of the form "Label;package" in it.
     */
    static final String QUARANTINE_FILE = "/data/data/com.fenroza.appquarantine/files/quarantine";

    @Before
    public void setUp() {
        Host.reset();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.camera", "Camera", true, true);
    }

    static Main start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.idle();
        return main;
    }

    /**
     * Only texts under the main fragment are collected, so drawer entries never match.
     */
    static List<String> screen(Main main) {
        return Host.texts(main.findViewById(R.id.mainFragment));
    }

    /**
     * Positions, as the asserted titles show: 0 is Apps, 1 is Quarantine, 2 is Groups.
     */
    static void selectPage(Main main, int position) {
        ListView items = (ListView) main.findViewById(R.id.list_items);
        items.performItemClick(items.getChildAt(position), position, position);
        Host.idle();
    }

    /**
     * Gives the enabled setting the package manager stores, such as ENABLED, DISABLED_USER or
     * DEFAULT.
     */
    static int state(String packageName) {
        return Host.app().getPackageManager().getApplicationEnabledSetting(packageName);
    }

    /** The card of the app shown on the current page. */
    static CardView card(Main main, String label) {
        // The app card list is tried first, then the group card list, so the same helper serves
        // both pages.
        ListView list = (ListView) main.findViewById(R.id.mainFragment).findViewById(R.id.app_card_list);
        if (list == null)
            list = (ListView) main.findViewById(R.id.mainFragment).findViewById(R.id.group_card_list);
        // Only children that are laid out are searched, and a card is matched by its toString.
        for (int i = 0; i < list.getChildCount(); i++) {
            CardView view = (CardView) list.getChildAt(i);
            if (view.getCard().toString().equals(label))
                return view;
        }
        throw new AssertionError(label + " not shown");
    }

    /** A finger moving across the card from left to right. */
    static void swipe(View view) {
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state: down at
        // x 5, move to half the width, up 5 pixels from the right edge.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, 12, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, view.getWidth() - 5, 12, 0));
        Host.idle();
    }

    /** Opens the card's overflow menu and picks an item. */
    static void popup(CardView card, int itemId) {
        // The popup is opened through its overflow view, and its listener is called with the item
        // directly; findItem returns null for an id the menu does not hold.
        clickOverflow(card);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        Host.idle();
    }

    static void clickOverflow(View view) {
        // Every view described as "overflow" in the tree is clicked, not only the first one found.
        if ("overflow".equals(view.getContentDescription())) {
            view.performClick();
            return;
        }
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                clickOverflow(((android.view.ViewGroup) view).getChildAt(i));
    }

    @Test
    public void withRootTheDrawerUnlocksOnTheAppsPage() {
        Main main = start();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // After Host.reset root is available, so the drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals("Apps", main.getActionBar().getTitle());
        // The fragment's tag is the system_apps resource id written as a decimal string.
        assertNotNull(main.getFragmentManager().findFragmentByTag("" + R.string.system_apps));
        assertTrue(screen(main).contains("Mail"));
    }

    @Test
    public void withoutRootTheNoRootCardsShow() {
        // Set before start, so the root check at launch finds no root.
        System.setProperty(eu.chainfire.libsuperuser.Shell.NO_ROOT_PROPERTY, "true");
        Main main = start();
        List<String> texts = screen(main);
        assertTrue(texts.contains(main.getString(R.string.no_root_access)));
        assertTrue(texts.contains(main.getString(R.string.visit)));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void enabledAppsOnPageZeroAndQuarantinedOnPageOne() {
        // A frozen app appears only on page 1.
        Host.install("com.example.old", "Old", false, true);
        Host.freeze("com.example.old");
        Main main = start();
        assertEquals(List.of("Camera", "Mail"), cardLabels(main));
        selectPage(main, 1);
        assertEquals("Quarantine", main.getActionBar().getTitle());
        assertEquals(List.of("Old"), cardLabels(main));
    }

    /**
     * Reads the adapter, so every item counts, including those not laid out, unlike card.
     */
    static List<String> cardLabels(Main main) {
        List<String> labels = new ArrayList<>();
        ListView list = (ListView) main.findViewById(R.id.mainFragment).findViewById(R.id.app_card_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(list.getAdapter().getItem(i).toString());
        return labels;
    }

    @Test
    public void filtersLeaveOutAppsByTypeServicesAndCriticalPackages() {
        // Sync has no launcher activity; SuperSU is launchable but shows under no filter tried
        // here.
        Host.install("com.example.sync", "Sync", false, false);
        Host.install("eu.chainfire.supersu", "SuperSU", false, true);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("pref_filter_apps", Host.app().getString(R.string.index_filter_apps_user)).commit();
        // The user filter leaves out the system app Camera, the non-launchable Sync and SuperSU.
        assertEquals(List.of("Mail"), cardLabels(start()));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("pref_filter_apps", Host.app().getString(R.string.index_filter_apps_system)).commit();
        assertEquals(List.of("Camera"), cardLabels(start()));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("pref_filter_apps", Host.app().getString(R.string.index_filter_apps_all))
                .putBoolean("pref_filter_system_services", true).commit();
        // Sync appears only with the all-apps filter and system services on; SuperSU is still left
        // out.
        assertEquals(List.of("Camera", "Mail", "Sync"), cardLabels(start()));
    }

    @Test
    public void swipeQuarantinesAnAppAndUndoReleasesIt() throws Exception {
        Main main = start();
        swipe(card(main, "Mail"));
        // The swipe freezes Mail, records "Mail;com.example.mail" in the quarantine file and moves
        // the card to page 1.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, state("com.example.mail"));
        assertTrue(new String(Files.readAllBytes(new File(QUARANTINE_FILE).toPath())).contains("Mail;com.example.mail"));
        assertEquals(List.of("Camera"), cardLabels(main));
        selectPage(main, 1);
        assertEquals(List.of("Mail"), cardLabels(main));
        selectPage(main, 0);

        // The undo bar is still shown after switching to page 1 and back.
        View undoBar = main.findViewById(R.id.list_card_undobar);
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        main.findViewById(R.id.list_card_undobar_button).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.mail"));
        assertFalse(new String(Files.readAllBytes(new File(QUARANTINE_FILE).toPath())).contains("com.example.mail"));
    }

    @Test
    public void launchFromThePopupEnablesAFrozenAppFirst() {
        Host.freeze("com.example.mail");
        Main main = start();
        selectPage(main, 1);
        // Launch first enables the frozen app, then starts an activity of that package.
        popup(card(main, "Mail"), R.id.launch);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.example.mail"));
        Intent launched = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.example.mail", launched.getComponent().getPackageName());
    }

    @Test
    public void popupOpensAppInfoAndStore() {
        Main main = start();
        // App info opens the settings details screen with a "package:" URI.
        popup(card(main, "Mail"), R.id.appinfo);
        Intent info = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.mail", info.getDataString());
        popup(card(main, "Mail"), R.id.playstore);
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.mail", store.getDataString());
    }

    @Test
    public void addToGroupIsOfferedInProOnly() {
        Host.installPro();
        Main main = start();
        popup(card(main, "Mail"), R.id.add_to_group);
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(GroupListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.mail", intent.getStringExtra("packageName"));
    }

    @Test
    public void autoQuarantineCardFreezesTheExternalListsApps() throws Exception {
        // One line in the external list is enough for the auto-quarantine card to appear at start.
        File external = new File(Host.app().getExternalFilesDir(null), "quarantine");
        try (FileWriter out = new FileWriter(external)) {
            out.write("Mail;com.example.mail\n");
        }
        Main main = start();
        CardView card = (CardView) main.findViewById(R.id.auto_quarantine_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The button freezes the listed apps, hides the card and creates the internal quarantine
        // file.
        card.findViewById(R.id.auto_quarantine_card_inner_button).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, state("com.example.mail"));
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(new File(QUARANTINE_FILE).isFile());
    }

    @Test
    public void autoQuarantineFinishingAfterARotationReachesTheNewScreen() throws Exception {
        File external = new File(Host.app().getExternalFilesDir(null), "quarantine");
        try (FileWriter out = new FileWriter(external)) {
            out.write("Mail;com.example.mail\n");
        }
        org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Host.idle();
        // The click is followed by recreate before any idle, so the freezing ends after the
        // rotation and has to reach the new activity.
        controller.get().findViewById(R.id.auto_quarantine_card_inner_button).performClick();
        controller.recreate();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, state("com.example.mail"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.auto_quarantine_card).getVisibility());
        assertTrue(screen(controller.get()).contains("Camera"));
    }

    @Test
    public void swipingTheAutoQuarantineCardStartsAFreshList() throws Exception {
        File external = new File(Host.app().getExternalFilesDir(null), "quarantine");
        try (FileWriter out = new FileWriter(external)) {
            out.write("Mail;com.example.mail\n");
        }
        Main main = start();
        CardView card = (CardView) main.findViewById(R.id.auto_quarantine_card);
        // Swiping the card dismisses it and creates an empty internal list without freezing
        // anything: Mail keeps the DEFAULT state, and Quarantine.check returns false.
        swipe(card);
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(new File(QUARANTINE_FILE).isFile());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("com.example.mail"));
        assertFalse(new Quarantine().check(Host.app()));
    }

    @Test
    public void storedPasswordIsAskedAtStart() {
        // store returns true once the password is saved, and Main then asks for it.
        assertTrue(PasswordManager.store("secret"));
        Main main = start();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        EditText password = (EditText) main.findViewById(R.id.password_card_inner_title);
        password.setText("wrong");
        main.findViewById(R.id.password_card_inner_button).performClick();
        Host.idle();
        // A wrong password keeps the drawer locked and clears the field.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals("", password.getText().toString());

        password.setText("secret");
        main.findViewById(R.id.password_card_inner_button).performClick();
        Host.idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        assertTrue(screen(main).contains("Mail"));
    }

    @Test
    public void drawerMoreListOpensSettingsAndAbout() {
        Main main = start();
        ListView more = (ListView) main.findViewById(R.id.list_more);
        // Entry 0 of the "more" list opens settings and entry 1 opens about.
        more.performItemClick(more.getChildAt(0), 0, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        more.performItemClick(more.getChildAt(1), 1, 1);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsFollowThePackagesChangedBroadcast() {
        Main main = start();
        // The app is frozen first and the broadcast only tells Main which packages changed and
        // how; Main then moves Mail to the quarantine page.
        Host.freeze("com.example.mail");
        ArrayList<String> packages = new ArrayList<>(List.of("com.example.mail"));
        android.support.v4.content.LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent(Main.ACTION_PACKAGES_CHANGED).putStringArrayListExtra("packages", packages)
                        .putExtra("action", Freezer.ACTION_DISABLE));
        Host.idle();
        assertEquals(List.of("Camera"), cardLabels(main));
        selectPage(main, 1);
        assertEquals(List.of("Mail"), cardLabels(main));
    }

    @Test
    public void quarantineRestoreDialogFreezesTheListOrStartsOver() throws Exception {
        File external = new File(Host.app().getExternalFilesDir(null), "quarantine");
        try (FileWriter out = new FileWriter(external)) {
            out.write("Mail;com.example.mail\n");
        }
        QuarantineRestore restore = Robolectric.buildActivity(QuarantineRestore.class).setup().get();
        // Yes freezes the listed apps, starts Main and finishes.
        restore.findViewById(R.id.buttonYes).performClick();
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, state("com.example.mail"));
        assertEquals(Main.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restore.isFinishing());

        restore = Robolectric.buildActivity(QuarantineRestore.class).setup().get();
        // No relaunches Main with "NoAutoQuarantine" set to true and creates the internal
        // quarantine file.
        restore.findViewById(R.id.buttonNo).performClick();
        Intent relaunch = shadowOf(restore).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("NoAutoQuarantine", false));
        assertTrue(new File(QUARANTINE_FILE).isFile());
    }

    @Test
    public void uninstallFreeCardRemovesTheFreeEditionInPro() {
        Host.installPro();
        // The pro package and the unlocker are both installed, which brings up the card that
        // removes the free edition.
        Host.install("com.fenroza.appquarantinepro", "App Quarantine Pro", false, true);
        Main main = start();
        CardView card = (CardView) main.findViewById(R.id.uninstall_free_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.uninstall_free_card_inner_button).performClick();
        Host.idle();
        assertEquals(View.GONE, card.getVisibility());
        // the host finishes the root shell's deletion, which a root shell may do
        Host.pm().getInternalMutablePackageInfo("com.fenroza.appquarantine").requestedPermissions =
                new String[] { android.Manifest.permission.DELETE_PACKAGES };
        // Completes the uninstall that the card's button queued.
        Host.pm().doPendingUninstallCallbacks();
        assertTrue(Host.pm().getDeletedPackages().contains("com.fenroza.appquarantine"));
        // Once the free edition is gone, askRemovalAfterPurchase returns false.
        assertFalse(Helper.askRemovalAfterPurchase(Host.app()));
    }

    @Test
    public void legacySettingsAreImportedOnceAtStart() throws Exception {
        LegacySettings legacy = new LegacySettings();
        // Restore loads the stored legacy values, three of them are changed, and Save writes them
        // back.
        legacy.Restore(Host.app());
        legacy.value_AppFilter = 1;
        legacy.value_HideSystemServices = 0;
        legacy.value_WidgetLabelVisibility = 0;
        assertTrue(legacy.Save(Host.app()));
        Main main = start();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // An AppFilter of 1 becomes the system filter, and HideSystemServices and
        // WidgetLabelVisibility of 0 become true for both booleans.
        assertEquals(main.getString(R.string.index_filter_apps_system), prefs.getString("pref_filter_apps", ""));
        assertTrue(prefs.getBoolean("pref_filter_system_services", false));
        assertTrue(prefs.getBoolean("pref_widget_hide_caption", false));
        // After the import the legacy settings no longer count as in use, so the import happens
        // only once.
        assertFalse(LegacySettings.usingLegacySettings(main));
        // the imported "system" filter is applied
        assertEquals(List.of("Camera"), cardLabels(main));
    }

    @Test
    public void aFailedRootCommandShowsTheErrorBox() {
        Host.freeze("com.example.mail");
        Main main = start();
        selectPage(main, 1);
        // Root is taken away after start, so the launch's enable command fails.
        System.setProperty(eu.chainfire.libsuperuser.Shell.NO_ROOT_PROPERTY, "true");
        popup(card(main, "Mail"), R.id.launch);
        Intent error = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ErrorBoxActivity.class.getName(), error.getComponent().getClassName());
        // Building the ErrorBoxActivity shows its dialog, and the message must be errorRootFailed.
        Robolectric.buildActivity(ErrorBoxActivity.class, error).setup();
        android.app.AlertDialog box = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.errorRootFailed),
                ((android.widget.TextView) box.findViewById(android.R.id.message)).getText().toString());
    }
}
