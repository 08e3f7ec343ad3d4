/*
 * Robolectric tests of the groups feature: the group cards on Main's third page, the group wizard
 * with its theme and icon dialogs, the app picker, adding an app from the group list, and group
 * shortcuts. Every test starts from setUp, which clears the host, installs the unlocker, installs
 * Mail and a frozen system app Camera, and stores a group "Work" holding both. The static helpers
 * read a group's packages straight from GroupsDatabase, open the groups page, and read the status
 * icon in a card. Host.idle follows each user action so that background work and started services
 * have finished before anything is asserted.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.fenroza.appquarantine.R;

import it.gmariotti.cardslib.library.view.CardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * The id that Host.addGroup returned in setUp; tests compare intent extras and database reads
     * against it.
     */
    long work;

    @Before
    public void setUp() {
        // Must come first, so the installs and the stored group land in a cleared state with fresh
        // singletons.
        Host.reset();
        Host.installPro();
        Host.install("com.example.mail", "Mail", false, true);
        // Camera is installed as a system app and then frozen, so the Work card starts with one
        // frozen member and one active member.
        Host.install("com.example.camera", "Camera", true, true);
        Host.freeze("com.example.camera");
        // Members are added Mail first and then Camera, and the undo test expects getApps to
        // return that same order.
        work = Host.addGroup("Work", "com.example.mail", "com.example.camera");
    }

    /**
     * Opens and closes its own connection, so it can be called between UI steps without holding
     * the database open; the list keeps the order the database returns.
     */
    static List<String> apps(long groupId) {
        GroupsDatabase db = new GroupsDatabase(Host.app());
        db.open(false);
        List<String> apps = db.getApps(groupId);
        db.close();
        return apps;
    }

    /**
     * Position 2 in the drawer list is the page whose title the first test checks as "Groups".
     */
    static Main groupsPage() {
        Main main = MainTest.start();
        MainTest.selectPage(main, 2);
        return main;
    }

    /**
     * Only the first TableRow of the card's sub list is read, so index picks a member cell in that
     * row; the value returned is the resource id the status drawable was made from, which is
     * compared with widget_on or widget_off.
     */
    static int statusOf(CardView card, int index) {
        TableRow row = (TableRow) ((TableLayout) card.findViewById(R.id.group_sub_card_list)).getChildAt(0);
        ImageView status = (ImageView) row.getChildAt(index).findViewById(R.id.status);
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void groupCardShowsMembersAndEnablesOrDisablesThemAll() {
        Main main = groupsPage();
        assertEquals("Groups", main.getActionBar().getTitle());
        CardView card = MainTest.card(main, "Work");
        // sorted by label: Camera (frozen), Mail (active)
        assertEquals(R.drawable.widget_off, statusOf(card, 0));
        assertEquals(R.drawable.widget_on, statusOf(card, 1));

        // Enable all turns the frozen Camera back on and redraws its cell, which is first in label
        // order, with widget_on.
        MainTest.popup(card, R.id.enableAll);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.camera"));
        assertEquals(R.drawable.widget_on, statusOf(card, 0));

        // Disable all freezes every member, including Mail, which was never frozen before.
        MainTest.popup(card, R.id.disableAll);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.camera"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, MainTest.state("com.example.mail"));
    }

    @Test
    public void groupCardPopupOpensTheEditors() {
        Main main = groupsPage();
        MainTest.popup(MainTest.card(main, "Work"), R.id.editGroup);
        // getNextStartedActivity takes the intent off the queue, so the second popup's intent is
        // the next one read.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupWizardActivity.class.getName(), edit.getComponent().getClassName());
        // The default of 0 makes this pass only when the intent really carries the group's id.
        assertEquals(work, edit.getLongExtra("id", 0));
        MainTest.popup(MainTest.card(main, "Work"), R.id.editGroupApps);
        Intent apps = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageGroupAppsActivity.class.getName(), apps.getComponent().getClassName());
        assertEquals(work, apps.getLongExtra("id", 0));
    }

    @Test
    public void swipeDeletesAGroupAndUndoRestoresIt() {
        Main main = groupsPage();
        // The swipe removes the group from the database at once, before the undo bar is used.
        MainTest.swipe(MainTest.card(main, "Work"));
        GroupsDatabase db = new GroupsDatabase(Host.app());
        db.open(false);
        assertTrue(db.getGroups().isEmpty());
        db.close();

        // Undo stores the group again, possibly under a new id, so it is looked up by its name; it
        // must come back with no theme, as in setUp, and with its members in their first order.
        main.findViewById(R.id.list_card_undobar_button).performClick();
        Host.idle();
        db.open(false);
        long restored = db.getGroupId("Work");
        assertNull(db.getTheme(restored));
        db.close();
        assertEquals(List.of("com.example.mail", "com.example.camera"), apps(restored));
    }

    @Test
    public void addGroupRunsTheWizardThenTheAppsAndCancellingRemovesIt() {
        // Main is built by hand here because the wizard and the picker are started for a result,
        // which is read with getNextStartedActivityForResult and handed back with receiveResult.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Host.idle();
        Main main = controller.get();
        MainTest.selectPage(main, 2);
        shadowOf(main).clickMenuItem(R.id.addGroup);
        Intent wizardIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GroupWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());

        // The wizard is started with the exact intent Main used, so it runs in the same mode Main
        // asked for.
        GroupWizardActivity wizard = Robolectric.buildActivity(GroupWizardActivity.class, wizardIntent).setup().get();
        Host.idle();
        ((EditText) wizard.findViewById(R.id.groupName)).setText("Games");
        // Apply finishes the wizard, and its result intent passed back to Main makes Main start
        // the app picker for the new group.
        shadowOf(wizard).clickMenuItem(R.id.apply);
        assertTrue(wizard.isFinishing());
        shadowOf(main).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());

        Intent appsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ManageGroupAppsActivity.class.getName(), appsIntent.getComponent().getClassName());
        ManageGroupAppsActivity manage = Robolectric.buildActivity(ManageGroupAppsActivity.class, appsIntent).setup().get();
        Host.idle();
        // Back without a selection gives RESULT_CANCELED, and once Main receives it, Main removes
        // the group it created.
        manage.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manage).getResultCode());
        shadowOf(main).receiveResult(appsIntent, Activity.RESULT_CANCELED, shadowOf(manage).getResultIntent());

        GroupsDatabase db = new GroupsDatabase(Host.app());
        db.open(true);
        // getGroupId gives -1 for a name that is not stored.
        assertEquals(-1, db.getGroupId("Games"));
        // the cancelled group's id is not handed out again
        long next = db.addGroup("Tools");
        db.close();
        // The picker intent's "id" extra is the cancelled group's id, and the next id handed out
        // must be larger than it.
        assertTrue(next > appsIntent.getLongExtra("id", 0));
    }

    /**
     * The "id" extra makes the wizard load an existing group; idle lets that loading finish before
     * the fields are read.
     */
    static GroupWizardActivity editWork(long id) {
        GroupWizardActivity wizard = Robolectric.buildActivity(GroupWizardActivity.class,
                new Intent(Host.app(), GroupWizardActivity.class).putExtra("id", id)).setup().get();
        Host.idle();
        return wizard;
    }

    @Test
    public void editingAGroupSavesItsNameThemeAndIcon() throws Exception {
        // The icon pack adds a second theme, "Test Icons", after Default in the theme dialog.
        Host.installIconPack();
        GroupWizardActivity wizard = editWork(work);
        EditText name = (EditText) wizard.findViewById(R.id.groupName);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");

        wizard.findViewById(R.id.imageSelectThemeButton).performClick();
        Host.idle();
        ThemeDialogFragment themes = (ThemeDialogFragment) wizard.getFragmentManager().findFragmentByTag("dialogSelectTheme");
        ListView themeList = (ListView) themes.getDialog().findViewById(R.id.listThemes);
        // Two entries: Default at position 0 and the installed pack at position 1.
        assertEquals(2, themeList.getAdapter().getCount());
        assertEquals("Test Icons", themeList.getAdapter().getItem(1).toString());
        themeList.performItemClick(themeList.getChildAt(1), 1, 1);
        Host.idle();
        assertEquals("Test Icons", ((android.widget.TextView) wizard.findViewById(R.id.textSelectTheme)).getText().toString());

        wizard.findViewById(R.id.imageSelectIconButton).performClick();
        Host.idle();
        IconDialogFragment icons = (IconDialogFragment) wizard.getFragmentManager().findFragmentByTag("dialogSelectIcon");
        android.widget.GridView grid = (android.widget.GridView) icons.getDialog().findViewById(R.id.gridview);
        // The icon grid of the chosen pack has two items, and "Mail" is at position 1.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Mail", grid.getAdapter().getItem(1).toString());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Host.idle();
        assertEquals("Mail", ((android.widget.TextView) wizard.findViewById(R.id.textSelectIcon)).getText().toString());

        shadowOf(wizard).clickMenuItem(R.id.apply);
        GroupsDatabase db = new GroupsDatabase(Host.app());
        db.open(false);
        assertEquals("Office", db.getGroupTitle(work));
        GroupTheme theme = db.getTheme(work);
        db.close();
        assertEquals("package://" + Host.ICON_PACK, theme.URI);
        assertEquals("Test Icons", theme.ThemeName);
        assertEquals("Mail", theme.IconName);
        java.io.File icon = new java.io.File(GroupData.getFilename(Host.app(), work));
        // The file size is kept so the next save, with only a new name, can be checked to leave
        // the icon as it is.
        long size = icon.length();
        assertTrue(size > 0);

        // saved again with only a new name, the group keeps its icon and its editor opens
        wizard = editWork(work);
        ((EditText) wizard.findViewById(R.id.groupName)).setText("Desk");
        shadowOf(wizard).clickMenuItem(R.id.apply);
        assertEquals(size, icon.length());

        // the Default theme stores the folder that the icon card shows
        wizard = editWork(work);
        wizard.findViewById(R.id.imageSelectThemeButton).performClick();
        Host.idle();
        themes = (ThemeDialogFragment) wizard.getFragmentManager().findFragmentByTag("dialogSelectTheme");
        themeList = (ListView) themes.getDialog().findViewById(R.id.listThemes);
        // Position 0 picks the Default theme.
        themeList.performItemClick(themeList.getChildAt(0), 0, 0);
        Host.idle();
        shadowOf(wizard).clickMenuItem(R.id.apply);
        db.open(false);
        // With Default chosen, the stored icon name is the theme_default string.
        assertEquals(Host.app().getString(R.string.theme_default), db.getTheme(work).IconName);
        db.close();
        java.io.File folder = java.io.File.createTempFile("folder", ".png");
        // Renders R.drawable.folder through AppEntry.saveIcon into a temporary file, so the group
        // icon must match it byte for byte.
        new AppEntry(Host.app().getPackageManager(), Host.app().getPackageName(), "", null, R.drawable.folder).saveIcon(Host.app(), folder.getPath());
        assertArrayEquals(java.nio.file.Files.readAllBytes(folder.toPath()), java.nio.file.Files.readAllBytes(icon.toPath()));
    }

    @Test
    public void aRecreatedWizardKeepsTheChosenThemeAndFinishesOnDone() throws Exception {
        Host.installIconPack();
        // With this preference set, a new wizard (no "id" extra) starts with the pack's theme
        // chosen, as the next assertion shows.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("pref_appearance_theme", Host.ICON_PACK).commit();
        ActivityController<GroupWizardActivity> controller = Robolectric.buildActivity(GroupWizardActivity.class).setup();
        Host.idle();
        android.widget.TextView theme = (android.widget.TextView) controller.get().findViewById(R.id.textSelectTheme);
        assertEquals("Test Icons", theme.getText().toString());
        controller.get().findViewById(R.id.imageSelectThemeButton).performClick();
        Host.idle();
        ThemeDialogFragment themes = (ThemeDialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialogSelectTheme");
        ListView themeList = (ListView) themes.getDialog().findViewById(R.id.listThemes);
        // Picks Default, so after recreate the wizard must show Default and not fall back to the
        // preference's "Test Icons".
        themeList.performItemClick(themeList.getChildAt(0), 0, 0);
        Host.idle();

        controller.recreate();
        Host.idle();
        GroupWizardActivity wizard = controller.get();
        theme = (android.widget.TextView) wizard.findViewById(R.id.textSelectTheme);
        assertEquals(Host.app().getString(R.string.theme_default), theme.getText().toString());
        EditText name = (EditText) wizard.findViewById(R.id.groupName);
        name.setText("Games");
        // Done on the keyboard acts like Apply: the wizard finishes with RESULT_OK.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }

    @Test
    public void editingTheAppsOfAGroupStoresTheSelection() {
        // The picker is opened for Work, so its two members start ticked.
        ManageGroupAppsActivity manage = Robolectric.buildActivity(ManageGroupAppsActivity.class,
                new Intent(Host.app(), ManageGroupAppsActivity.class).putExtra("id", work)).setup().get();
        Host.idle();
        android.widget.GridView grid = (android.widget.GridView) manage.findViewById(R.id.gridview);
        // Camera, Mail: both members are ticked; tapping Camera leaves only Mail
        assertTrue(grid.getChildAt(0).isActivated());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Apply in the fragment's action mode writes the selection; Mail is the only member left.
        applyActionMode(manage.getFragmentManager().findFragmentByTag("manageGroupAppsFragment"));
        assertEquals(List.of("com.example.mail"), apps(work));
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
    }

    /**
     * getCurrent returns the drawable for the view's present state (ticked, pressed or plain), and
     * the cast expects a GradientDrawable, failing with ClassCastException otherwise.
     */
    static int background(View row) {
        return ((android.graphics.drawable.GradientDrawable) row.getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void tickedAppsStandOutAndStayTickedThroughAPackageChange() {
        // Game is not in Work, and in label order it falls between Camera and Mail, at position 1.
        Host.install("com.example.game", "Game", false, true);
        ManageGroupAppsActivity manage = Robolectric.buildActivity(ManageGroupAppsActivity.class,
                new Intent(Host.app(), ManageGroupAppsActivity.class).putExtra("id", work)).setup().get();
        Host.idle();
        android.widget.GridView grid = (android.widget.GridView) manage.findViewById(R.id.gridview);
        // Camera, Game, Mail: Game is not ticked and looks apart from the ticked ones, whose names read
        View camera = grid.getChildAt(0), game = grid.getChildAt(1);
        int ticked = background(camera);
        assertNotEquals(background(game), ticked);
        // A pressed Game must still look unlike a ticked app.
        game.setPressed(true);
        assertNotEquals(background(game), ticked);
        game.setPressed(false);
        android.widget.TextView caption = (android.widget.TextView) camera.findViewById(R.id.caption);
        // WidgetsTest.contrast of the caption colour against the ticked background must be at
        // least 4.5.
        assertTrue(WidgetsTest.contrast(caption.getCurrentTextColor(), ticked) >= 4.5);

        // Ticks Game, so the selection is now Camera, Game and Mail.
        grid.performItemClick(game, 1, 1);
        // Freezes Mail through the root shell while the picker is open; idle lets the picker's
        // package monitor reload the list.
        eu.chainfire.libsuperuser.Shell.run("su", new String[] { "pm disable-user com.example.mail" }, null, false);
        Host.idle();
        // The reload keeps the tick on Game, which has not been applied yet.
        assertTrue(grid.getChildAt(1).isActivated());
        // Mail, at position 2, is now drawn with the frozen icon.
        assertEquals(R.drawable.widget_off, shadowOf(((ImageView) grid.getChildAt(2).findViewById(R.id.backgroundImage)).getDrawable()).getCreatedFromResId());
        applyActionMode(manage.getFragmentManager().findFragmentByTag("manageGroupAppsFragment"));
        // The stored order keeps the first members first and adds Game at the end.
        assertEquals(List.of("com.example.mail", "com.example.camera", "com.example.game"), apps(work));
    }

    @Test
    public void addToGroupFromAnAppCardAddsTheAppOnce() {
        // An empty group "Games" sorts before "Work", so it is first in the list.
        long games = Host.addGroup("Games");
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class,
                new Intent(Host.app(), GroupListActivity.class).putExtra("packageName", "com.example.mail")).setup().get();
        Host.idle();
        ListView groups = (ListView) list.findViewById(R.id.listGroups);
        assertEquals("Games", ((GroupData) groups.getAdapter().getItem(0)).Name);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // Choosing a group adds the package from the "packageName" extra and finishes the list.
        assertTrue(list.isFinishing());
        assertEquals(List.of("com.example.mail"), apps(games));
    }

    @Test
    public void groupShortcutOpensTheGroupsApps() {
        // ACTION_CREATE_SHORTCUT makes the group list return a shortcut for the chosen group
        // instead of adding an app.
        GroupCreateShortcut shortcut = Robolectric.buildActivity(GroupCreateShortcut.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        Host.idle();
        ListView groups = (ListView) shortcut.findViewById(R.id.listGroups);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals("Work", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut's launch intent is started as it is, and it must open WidgetGroupActivity
        // listing both members with the enable-all button shown.
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        WidgetGroupActivity group = Robolectric.buildActivity(WidgetGroupActivity.class, launch).setup().get();
        Host.idle();
        ListView apps = (ListView) group.findViewById(R.id.listView);
        List<String> shown = Host.texts(apps);
        assertTrue(shown.contains("Mail"));
        assertTrue(shown.contains("Camera"));
        assertEquals(View.VISIBLE, group.findViewById(R.id.buttonEnableAll).getVisibility());
    }

    /** Taps Apply in the action mode the fragment opened. */
    static void applyActionMode(android.app.Fragment fragment) {
        // Reads the fragment's private fields "actionModeCallback" and "actionMode" by their exact
        // names; if those names change, this helper breaks.
        android.view.ActionMode.Callback callback = org.robolectric.util.ReflectionHelpers.getField(fragment, "actionModeCallback");
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(fragment, "actionMode");
        // A RoboMenuItem with R.id.apply stands for the tapped menu item.
        callback.onActionItemClicked(mode, new org.robolectric.fakes.RoboMenuItem(R.id.apply));
        // Lets the save finish before the caller reads the database.
        Host.idle();
    }
}
