/*
 * Hosts two swipeable pages, the disabled-apps list and the favorites list, and keeps the action
 * bar tabs and the ViewPager in step. Selecting a tab moves the pager. A page change selects the
 * matching tab, swaps the bar icon, refreshes the new page if it was flagged, and closes the other
 * page's search view. Package changes arrive through PackageMonitor.Listener: only the visible
 * page is updated at once, and the other is flagged for refresh. Results from
 * ManageFavoritesActivity and favorite toggles from the quick menu are sent to the right fragment,
 * which is looked up by its class.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class QuarantineDrawer extends Activity
        implements QuickMenuFragment.Listener, PackageMonitor.Listener {

    /**
     * Request code the fragments pass to startActivityForResult; onActivityResult ignores any
     * result that carries a different code.
     */
    public static final int REQUEST_MANAGE_FAVORITES = 42;
    /**
     * Static, so one monitor outlives any single instance of this activity; it is asked to update
     * on every resume.
     */
    private static PackageMonitor packageMonitor = new PackageMonitor();
    private SimpleFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Read from the launching intent's "showFavorites" extra and cleared by the first
     * showFavorites() call, so the favorites page is forced at most once per launch.
     */
    private boolean showFavorites;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // request new features before calling super
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // set the layout
        setContentView(R.layout.quarantine_drawer);

        // setup pager adapter and view pager
        pagerAdapter = new SimpleFragmentPagerAdapter(this,
                new Class[]{QuarantineFragment.class, FavoritesFragment.class});
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The bound also protects the 1-position lookup below, which assumes exactly two
                // pages: position 0 gives other page 1, and position 1 gives other page 0.
                if (position < getActionBar().getNavigationItemCount()) {

                    // refresh current page if needed
                    AppListFragment curr =
                            (AppListFragment)pagerAdapter.getItem(position);
                    curr.refreshIfNeeded();

                    // close search view (if not closed already)
                    AppListFragment other =
                            (AppListFragment)pagerAdapter.getItem(1-position);
                    other.closeSearchView();

                    // inform action bar about new tab
                    getActionBar().setSelectedNavigationItem(position);
                    // Page 0 shows the quarantine icon and page 1 the star, matching the icons
                    // given to the tabs below.
                    getActionBar().setIcon(position == 0
                            ? R.drawable.quarantine
                            : R.drawable.ic_action_star_10);
                }
            }
        });

        // create a tab listener that is called when the user changes tabs.
        final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab,
                                      FragmentTransaction fragmentTransaction) {
                // handle tab selection
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab,
                                        FragmentTransaction fragmentTransaction) { }

            @Override
            public void onTabReselected(ActionBar.Tab tab,
                                        FragmentTransaction fragmentTransaction) { }
        };

        // check if we have a caller request
        showFavorites = getIntent().getBooleanExtra("showFavorites", false);

        // setup actionbar
        ActionBar actionBar = getActionBar();
        // Starts with the page 0 icon, the same one onPageSelected sets for position 0.
        actionBar.setIcon(R.drawable.quarantine);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);

        // add new tabs
        actionBar.addTab(actionBar.newTab()
                .setIcon(R.drawable.ic_action_quarantine)
                .setTabListener(tabListener));
        // Tab positions are used directly as pager positions, so the tab order must match the
        // class order passed to the pager adapter: quarantine first, then favorites.
        actionBar.addTab(actionBar.newTab()
                .setIcon(R.drawable.ic_action_star_10)
                .setTabListener(tabListener));

        // disable the application icon action
        View homeIcon = findViewById(android.R.id.home);
        ((View) homeIcon.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // make sure all package changes are logged by our internal package monitor
        packageMonitor.update(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handle calls from "ManageFavoritesActivity"
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_MANAGE_FAVORITES) {
            // "id" names the menu action that ManageFavoritesActivity was opened for. A missing
            // extra yields 0, which is not a valid resource id, so none of the branches run.
            int id = data.getIntExtra("id", 0);
            ArrayList<String> packages = data.getStringArrayListExtra("packages");
            if (id == R.id.add) {
                // Fragments are fetched by class, not by position, so this works whichever page is
                // showing.
                FavoritesFragment fragment = (FavoritesFragment)pagerAdapter.getItem(FavoritesFragment.class);
                fragment.onPackagesAdded(packages);
            } else if (id == R.id.remove) {
                FavoritesFragment fragment = (FavoritesFragment)pagerAdapter.getItem(FavoritesFragment.class);
                fragment.onPackagesRemoved(packages);
            } else if (id == R.id.hide) {
                QuarantineFragment fragment = (QuarantineFragment)pagerAdapter.getItem(QuarantineFragment.class);
                fragment.refresh();
            }
        }
    }

    /**
     * Switches to the favorites page only while the flag is set, then clears it, so any later call
     * does nothing.
     */
    public void showFavorites() {
        if (showFavorites) {
            viewPager.setCurrentItem(1);
            showFavorites = false;
        }
    }

    @Override
    public void onPackageChanged(String packageName) {

        // determine which fragment is in front
        int current = viewPager.getCurrentItem();

        // notify fragments, set a refresh note to all others
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Every page is visited: the one in front handles the change now, and each other page
            // only records that it needs a refresh.
            AppListFragment appListFragment = (AppListFragment)pagerAdapter.getItem(i);
            if (i == current) {
                appListFragment.onPackageChanged(packageName);
            } else {
                appListFragment.setNeedRefresh();
            }
        }
    }

    @Override
    public void onFavoritesChanged(boolean isFavorite, String packageName) {

        // A one-element list lets the batch add and remove methods serve a single package.
        List<String> packages = new ArrayList<>();
        packages.add(packageName);

        AppListFragment appListFragment =
                (AppListFragment)pagerAdapter.getItem(FavoritesFragment.class);
        // isFavorite is the state before the tap. True means the quick menu has just removed the
        // app from the database, so the favorites list drops it; false means it was added.
        if (isFavorite) {
            appListFragment.onPackagesRemoved(packages);
        } else {
            appListFragment.onPackagesAdded(packages);
        }

        // notify the action bar to update the "Favorites" entry
        pagerAdapter.notifyDataSetChanged();
    }
}
