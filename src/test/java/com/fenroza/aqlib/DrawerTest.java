/*
 * Robolectric tests of QuarantineDrawer and the screens it opens. setUp installs the pro package
 * and three apps, then freezes camera and game. The helpers open the favourites database, start
 * the drawer, find a pager page by its fragment tag and read a page's labels. Tests cover
 * launching from the quarantine and favourites tabs, search, the quick menu, choosing favourites
 * and hidden apps in ManageFavoritesActivity, and the shortcut and alias components.
 */
package com.fenroza.aqlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import com.fenroza.appquarantine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void setUp() {
        // With mail enabled and camera and game frozen, the quarantine tab starts as Camera and
        // Game.
        Host.reset();
        Host.installPro();
        Host.install("com.example.mail", "Mail", false, true);
        Host.install("com.example.camera", "Camera", true, true);
        Host.install("com.example.game", "Game", false, true);
        Host.freeze("com.example.camera");
        Host.freeze("com.example.game");
    }

    /**
     * Opened writable; each caller closes it before the drawer reads the same database.
     */
    static FavoritesDatabase favorites() {
        FavoritesDatabase db = new FavoritesDatabase(Host.app());
        db.open(true);
        return db;
    }

    static QuarantineDrawer open() {
        QuarantineDrawer drawer = Robolectric.buildActivity(QuarantineDrawer.class).setup().get();
        Host.idle();
        return drawer;
    }

    /** The labels in the page's grid. */
    static List<String> labels(AppListFragment page) {
        // Reads the adapter rather than the grid's views, so the result is the list the page
        // currently holds, including rows not yet drawn.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < page.adapter.getCount(); i++)
            labels.add(page.adapter.getItem(i).toString());
        return labels;
    }

    static AppListFragment page(Activity drawer, int position) {
        // Must match the tag the pager adapter gives its fragments. For example, page 0 of the
        // drawer is
        // com.fenroza.aqlib.QuarantineDrawer:com.fenroza.aqlib.SimpleFragmentPagerAdapter:0.
        return (AppListFragment) drawer.getFragmentManager().findFragmentByTag(
                drawer.getClass().getName() + ":" + SimpleFragmentPagerAdapter.class.getName() + ":" + position);
    }

    static GridView grid(AppListFragment page) {
        return (GridView) page.getView().findViewById(R.id.gridview);
    }

    @Test
    public void quarantineTabListsFrozenAppsAndATapEnablesAndLaunches() {
        FavoritesDatabase db = favorites();
        // Game is hidden, so only Camera is left on the quarantine tab.
        db.addHidden("com.example.game");
        db.close();
        QuarantineDrawer drawer = open();
        AppListFragment quarantine = page(drawer, 0);
        assertEquals(List.of("Camera"), labels(quarantine));

        // Tapping the only cell must enable Camera and launch it. Once enabled, Camera is no
        // longer frozen, so the list empties.
        grid(quarantine).performItemClick(grid(quarantine).getChildAt(0), 0, 0);
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.camera"));
        assertEquals("com.example.camera", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
        // the package monitor hands the change to the list
        assertEquals(List.of(), labels(quarantine));
    }

    @Test
    public void favoritesTabLaunchesEnablingFirst() {
        FavoritesDatabase db = favorites();
        // Favourites show in the order they were added.
        db.addApp("com.example.game");
        db.addApp("com.example.mail");
        db.close();
        QuarantineDrawer drawer = open();
        // Switches the action bar navigation to the favourites tab; idling lets the page load.
        drawer.getActionBar().setSelectedNavigationItem(1);
        Host.idle();
        AppListFragment favorites = page(drawer, 1);
        assertEquals(List.of("Game", "Mail"), labels(favorites));
        grid(favorites).performItemClick(grid(favorites).getChildAt(0), 0, 0);
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.game"));
        assertEquals("com.example.game", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void pagesShowTheirCurrentListAfterASearchOrLeavingThem() {
        FavoritesDatabase db = favorites();
        db.addApp("com.example.game");
        db.close();
        QuarantineDrawer drawer = open();
        AppListFragment quarantine = page(drawer, 0);
        // searchItem is private, so reflection reaches it. The query ca matches only Camera.
        android.view.MenuItem search = org.robolectric.util.ReflectionHelpers.getField(quarantine, "searchItem");
        ((android.widget.SearchView) search.getActionView()).setQuery("ca", false);
        assertEquals(List.of("Camera"), labels(quarantine));
        grid(quarantine).performItemClick(grid(quarantine).getChildAt(0), 0, 0);
        Host.idle();
        // Camera was enabled by the tap, so the filtered list is empty.
        assertEquals(List.of(), labels(quarantine));

        // leaving the page closes its search
        drawer.getActionBar().setSelectedNavigationItem(1);
        Host.idle();
        assertEquals(List.of("Game"), labels(quarantine));
        AppListFragment favorites = page(drawer, 1);
        // Enabling Game from the favourites tab empties the quarantine tab, which is checked after
        // switching back.
        grid(favorites).performItemClick(grid(favorites).getChildAt(0), 0, 0);
        Host.idle();
        drawer.getActionBar().setSelectedNavigationItem(0);
        Host.idle();
        assertEquals(List.of(), labels(quarantine));
    }

    @Test
    public void quickMenuAddsAFavoriteAndLocksFromTheList() {
        QuarantineDrawer drawer = open();
        AppListFragment quarantine = page(drawer, 0);
        assertEquals(List.of("Camera", "Game"), labels(quarantine));

        // Calls the long-click listener directly; the quick menu then shows as a dialog fragment
        // tagged QuickMenu.
        grid(quarantine).getOnItemLongClickListener().onItemLongClick(grid(quarantine), grid(quarantine).getChildAt(0), 0, 0);
        Host.idle();
        QuickMenuFragment menu = (QuickMenuFragment) drawer.getFragmentManager().findFragmentByTag("QuickMenu");
        GridView items = (GridView) menu.getDialog().findViewById(R.id.gridview);
        // The first menu item adds Camera to the favourites, which both the database and page 1
        // then show.
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.idle();
        FavoritesDatabase db = favorites();
        assertTrue(db.queryApp("com.example.camera"));
        db.close();
        assertEquals(List.of("Camera"), labels(page(drawer, 1)));

        grid(quarantine).getOnItemLongClickListener().onItemLongClick(grid(quarantine), grid(quarantine).getChildAt(1), 1, 1);
        Host.idle();
        menu = (QuickMenuFragment) drawer.getFragmentManager().findFragmentByTag("QuickMenu");
        items = (GridView) menu.getDialog().findViewById(R.id.gridview);
        // For Game, the second item enables the app, leaving Camera alone on the quarantine tab.
        items.performItemClick(items.getChildAt(1), 1, 1);
        Host.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, MainTest.state("com.example.game"));
        assertEquals(List.of("Camera"), labels(quarantine));
    }

    @Test
    public void manageFavoritesAddsAndTheDrawerShowsThem() {
        ActivityController<QuarantineDrawer> controller = Robolectric.buildActivity(QuarantineDrawer.class).setup();
        Host.idle();
        QuarantineDrawer drawer = controller.get();
        // The add option starts ManageFavoritesActivity for a result, with the option's id as the
        // id extra.
        page(drawer, 1).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.add));
        Intent intent = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals(R.id.add, intent.getIntExtra("id", 0));

        ManageFavoritesActivity manage = Robolectric.buildActivity(ManageFavoritesActivity.class, intent).setup().get();
        Host.idle();
        AppListFragment list = (AppListFragment) manage.getFragmentManager().findFragmentByTag("manageFavoritesFragment");
        assertEquals(List.of("Camera", "Game", "Mail"), labels(list));
        // Position 2 is Mail in the list of Camera, Game and Mail. After applyActionMode the
        // result must be RESULT_OK, with Mail as the only stored favourite.
        grid(list).performItemClick(grid(list).getChildAt(2), 2, 2);
        GroupsTest.applyActionMode(list);
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        FavoritesDatabase db = favorites();
        assertEquals(List.of("com.example.mail"), db.getApps());
        db.close();

        // Delivering the result back makes the favourites page reload.
        shadowOf(drawer).receiveResult(intent, Activity.RESULT_OK, shadowOf(manage).getResultIntent());
        assertEquals(List.of("Mail"), labels(page(drawer, 1)));
    }

    @Test
    public void hiddenAppsLeaveTheQuarantineTabAndTicksSurviveAPackageChange() {
        // Maps is installed, frozen and stored as hidden, so it starts ticked in the hide list.
        Host.install("com.example.maps", "Maps", false, true);
        Host.freeze("com.example.maps");
        FavoritesDatabase stored = favorites();
        stored.addHidden("com.example.maps");
        stored.close();
        // Enables the Launcher alias so the drawer can be started through it.
        SettingsFragmentQuarantineDrawer.setActivated(Host.app(), "com.fenroza.aqlib.QuarantineDrawer", true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new android.content.ComponentName(
                Host.app(), "com.fenroza.aqlib.QuarantineDrawer.Launcher"));
        QuarantineDrawer drawer = Robolectric.buildActivity(QuarantineDrawer.class, launcher).setup().get();
        Host.idle();
        shadowOf(drawer).clickMenuItem(R.id.hide);
        Intent intent = shadowOf(drawer).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<ManageFavoritesActivity> controller =
                Robolectric.buildActivity(ManageFavoritesActivity.class, intent).setup();
        ManageFavoritesActivity manage = controller.get();
        Host.idle();
        AppListFragment list = (AppListFragment) manage.getFragmentManager().findFragmentByTag("manageFavoritesFragment");
        // The hide list shows frozen apps only. Maps, at index 2, is ticked because it is stored
        // as hidden.
        assertEquals(List.of("Camera", "Game", "Maps"), labels(list));
        assertTrue(grid(list).getChildAt(2).isActivated());
        // Ticks Game and unticks Maps.
        grid(list).performItemClick(grid(list).getChildAt(1), 1, 1);
        grid(list).performItemClick(grid(list).getChildAt(2), 2, 2);
        // Mail changes while the screen is open: its row comes, the ticks stay
        eu.chainfire.libsuperuser.Shell.run("su", new String[] { "pm disable-user com.example.mail" }, null, false);
        Host.idle();
        assertEquals(List.of("Camera", "Game", "Mail", "Maps"), labels(list));
        // Game stays at index 1 after Mail's row is inserted, and it keeps its tick.
        assertTrue(grid(list).getChildAt(1).isActivated());
        // rebuilt, as after a rotation, the screen stays open with its ticks
        controller.recreate();
        Host.idle();
        manage = controller.get();
        assertFalse(manage.isFinishing());
        list = (AppListFragment) manage.getFragmentManager().findFragmentByTag("manageFavoritesFragment");
        GroupsTest.applyActionMode(list);
        FavoritesDatabase db = favorites();
        // Only Game is stored as hidden, because Maps was unticked.
        assertEquals(List.of("com.example.game"), db.getHidden());
        db.close();

        shadowOf(drawer).receiveResult(intent, Activity.RESULT_OK, shadowOf(manage).getResultIntent());
        Host.idle();
        // Game is now hidden, while Camera, Mail and Maps are frozen and not hidden, so they show.
        assertEquals(List.of("Camera", "Mail", "Maps"), labels(page(drawer, 0)));
    }

    @Test
    public void shortcutAndAliasesOpenTheDrawer() {
        // The shortcut activity finishes at once, and its result must carry an intent for
        // QuarantineDrawer.
        QuarantineDrawerCreateShortcut shortcut = Robolectric.buildActivity(QuarantineDrawerCreateShortcut.class).setup().get();
        Intent launch = shadowOf(shortcut).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(QuarantineDrawer.class.getName(), launch.getComponent().getClassName());

        SettingsFragmentQuarantineDrawer.setActivated(Host.app(), "com.fenroza.aqlib.QuarantineDrawer", true);
        SettingsFragmentQuarantineDrawer.setActivated(Host.app(), "com.fenroza.aqlib.QuarantineDrawer.Assist", true);
        // With the Assist alias enabled, an ACTION_ASSIST query limited to this package resolves
        // to it.
        android.content.pm.ResolveInfo assist = Host.app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_ASSIST).setPackage(Host.app().getPackageName()), 0);
        assertEquals("com.fenroza.aqlib.QuarantineDrawer.Assist", assist.activityInfo.name);
    }
}
