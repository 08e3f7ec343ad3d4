/*
 * Lists apps that are disabled and not marked hidden in the favorites database, as the first page
 * of QuarantineDrawer. Loading runs through a PackageLoader whose listener reads the hidden set in
 * onStart and then filters each package in onParsePackage. Tapping an entry launches the disabled
 * package through Tools. A long press opens a QuickMenuFragment. The hide menu item opens
 * ManageFavoritesActivity for a result, and the drawer answers that result by calling refresh()
 * here.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class QuarantineFragment extends AppListFragment {

    /**
     * Application context captured in onAttach; it stays null until then, and the loader and
     * onActionClick both use it.
     */
    private Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.quarantine, menu);

        // inform parent
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == R.id.hide) {

            // Started from the activity, not the fragment, so the result goes to
            // QuarantineDrawer.onActivityResult with this menu id in the "id" extra.
            getActivity().startActivityForResult(
                    new Intent(parent, ManageFavoritesActivity.class)
                            .putExtra("id", item.getItemId()),
                            QuarantineDrawer.REQUEST_MANAGE_FAVORITES);
        }

        // handled stays false in this method, so every item, hide included, is also passed to the
        // base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPackageChanged(PackageManager pm, String packageName) {
        List<String> packages = new ArrayList<>();
        packages.add(packageName);

        // check if the package is now disabled
        if (!(Tools.isPackageEnabled(pm, packageName))) {

            // update action bar if exactly one application is listed
            if (adapter.getCount() == 1) {
                // The options menu is rebuilt only at these counts: a package becomes disabled
                // while one entry is listed, or becomes enabled while none are. At any other count
                // only the list is redrawn below.
                parent.invalidateOptionsMenu();
            }

        } else {

            // update action bar if no application is listed
            if (adapter.getCount() == 0) {
                parent.invalidateOptionsMenu();
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLoaderId() {
        // Identifies this page's package loader.
        return 1;
    }

    @Override
    protected Loader<List<AppEntry>> getPackageLoader() {

        // setup package loader for the quarantine fragment
        return new PackageLoader(context, new PackageLoader.Listener() {

            // Filled by onStart and then read by onParsePackage for each package, so onStart must
            // run first or contains() would be called on null.
            private ArrayList<String> hiddenApps;

            @Override
            public void onStart() {

                // load the hidden apps
                FavoritesDatabase db = new FavoritesDatabase(context);
                db.open(false);
                hiddenApps = db.getHidden();
                // The database is closed right after the read, so no handle stays open while
                // packages are parsed.
                db.close();
            }

            @Override
            public void onFinished() { }

            @Override
            public boolean onParsePackage(PackageInfo p) {
                // if no last parent, no need to parse package
                if (parent != null) {

                    // filter application in quarantine list
                    boolean isDisabled = !Tools.isPackageEnabled(context, p.packageName);
                    // Returns true to keep a package. A disabled app that is not hidden is kept, a
                    // disabled app that is in the hidden list is dropped, and an enabled app is
                    // always dropped.
                    return isDisabled && !hiddenApps.contains(p.packageName);
                }
                // With no parent, every package is rejected and the list comes out empty.
                return false;
            }
        });
    }

    @Override
    protected void onActionClick(int position, View view, AppEntry entry) {
        Tools.launchDisabledPackage(context, entry.getPackageName(), true, false);
    }

    @Override
    protected void onActionLongClick(int position, View view, AppEntry entry) {
        // isFavorite is passed as false, so the quick menu opened from this page always offers
        // "add to favorites".
        QuickMenuFragment f = new QuickMenuFragment(entry.toString(),
                entry.getPackageName(), entry.isEnabled(), false);
        f.show(getFragmentManager(), "QuickMenu");
    }

    @Override
    protected boolean getNeedStatus() {
        return false;
    }
}
