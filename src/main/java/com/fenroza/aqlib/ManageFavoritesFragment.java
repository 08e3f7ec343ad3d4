/*
 * Lets the user tick apps and apply the ticks to the favorites or hidden-apps store, in one of
 * three modes picked by id: add favorites, remove favorites, or hide. The package loader's
 * listener decides which installed packages appear in each mode, and in hide mode it preloads the
 * stored hidden list as the starting ticks. Ticking a row opens a contextual action mode whose
 * apply item runs SaveChangesTask in the background. When the task ends it shows a toast, sets the
 * host activity's result with the id and the ticked packages, and finishes the activity. The
 * ticks, the id and whether the action mode is open are kept across recreation through the saved
 * instance state.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class ManageFavoritesFragment extends AppListFragment {
    /**
     * Package names currently ticked. This list drives row highlighting in onUpdateView, the
     * action mode title and what SaveChangesTask writes. getSelectedPackages returns this live
     * list, and hide mode's loader may replace it with a new list object.
     */
    private ArrayList<String> selectedPackages = new ArrayList<>();
    private Context context;
    /**
     * Non-null only while the contextual action mode is open. onDestroyActionMode clears it, and
     * the other methods check it to decide whether to start a new mode.
     */
    private ActionMode actionMode;
    /**
     * Mode selector, compared with R.id.add, R.id.remove and R.id.hide. Any other value lists no
     * packages, and SaveChangesTask then reports failure.
     */
    private int id;

    /**
     * Used when the framework recreates the fragment; id then stays 0 until onActivityCreated
     * restores it from the saved state.
     */
    @SuppressWarnings("unused")
    public ManageFavoritesFragment() {
    }

    public ManageFavoritesFragment(int id) {
        this.id = id;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Application context used by the package loader, its listener and the database reads in
        // onStart.
        context = activity.getApplicationContext();
    }

    public ArrayList<String> getSelectedPackages() {
        return selectedPackages;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the saved mode and ticks replace the constructor values, and the
        // adapter is refreshed so rows redraw with the restored ticks.
        if (savedInstanceState != null) {
            id = savedInstanceState.getInt("id");
            selectedPackages = savedInstanceState.getStringArrayList("selectedPackages");
            adapter.notifyDataSetChanged();

            // Reopens the action mode if it was open when state was saved, and sets its title to
            // the restored count.
            if (savedInstanceState.getBoolean("isActionMode")) {
                actionMode = parent.startActionMode(actionModeCallback);
                updateActionMode();
            }
        }

        // initial result is "cancelled" until changes are applied
        getActivity().setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putStringArrayList("selectedPackages", selectedPackages);
        outState.putInt("id", id);
        outState.putBoolean("isActionMode", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLoaderId() {
        return 3;
    }

    @Override
    protected void updateNavigationMode() {
    }

    /**
     * Sets the action mode title to the plural form of the tick count; for example, three ticked
     * packages give the 'apps' plural for 3. actionMode must be non-null when this is called.
     */
    void updateActionMode() {
        int selected = selectedPackages.size();
        String title = getResources().getQuantityString(R.plurals.apps, selected, selected);
        actionMode.setTitle(title);
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        super.onLoadFinished(loader, data);

        // when managing hidden apps the action mode is shown right away, unless it is open
        // already: a second one would end the first, which drops the ticks and the screen
        if (id == R.id.hide && actionMode == null) {
            actionMode = parent.startActionMode(actionModeCallback);
            updateActionMode();
        }
    }

    /**
     * Every startActionMode call in this fragment uses this one callback. Ending the mode discards
     * the ticks and, in hide mode, closes the activity.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.favorites_action, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.apply) {
                new SaveChangesTask().execute();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cancelling the mode drops the selection, and the adapter refresh unticks the rows.
            // Setting actionMode to null lets the next tick start a fresh mode.
            selectedPackages.clear();
            adapter.notifyDataSetChanged();
            actionMode = null;

            // In hide mode, leaving the action mode also closes the activity.
            if (id == R.id.hide) {
                getActivity().finish();
            }
        }
    };

    @Override
    protected Loader<List<AppEntry>> getPackageLoader() {
        // onStart prepares the PackageManager and the per-mode data, and onParsePackage then
        // returns true for each package that should be listed.
        return new PackageLoader(context, new PackageLoader.Listener() {
            // Current favorites; read only in remove mode and set back to null in onFinished.
            private ArrayList<String> packages;
            private PackageManager pm;

            @Override
            public void onStart() {
                pm = context.getPackageManager();

                // Remove mode reads the current favorites for onParsePackage to filter against.
                // Hide mode instead replaces selectedPackages with the stored hidden list, so
                // those rows start ticked, unless the user is ticking (action mode).
                if (id == R.id.remove) {
                    FavoritesDatabase db = new FavoritesDatabase(context);
                    db.open(false);
                    packages = db.getApps();
                    db.close();
                } else if (id == R.id.hide && actionMode == null) {
                    FavoritesDatabase db = new FavoritesDatabase(context);
                    db.open(false);
                    selectedPackages = db.getHidden();
                    db.close();
                }
            }

            @Override
            public void onFinished() {
                if (packages != null) {
                    packages = null;
                }
            }

            @Override
            public boolean onParsePackage(PackageInfo pi) {
                boolean include = false;

                // Add mode example: a disabled package is listed even with no launch intent, while
                // an enabled package with no launch intent is left out.
                if (id == R.id.add) {
                    // disabled apps are always listed
                    boolean enabled = Tools.isPackageEnabled(pm, pi.packageName);
                    // enabled apps are only listed if they have a launch intent
                    include = !enabled || Tools.getLaunchIntent(context, pi.packageName) != null;
                } else if (id == R.id.remove) {
                    // Lists only packages that are already favorites. It relies on onStart having
                    // filled packages in remove mode.
                    include = packages.contains(pi.packageName);
                } else if (id == R.id.hide) {
                    // Hide mode lists only disabled packages.
                    include = !Tools.isPackageEnabled(pm, pi.packageName);
                }
                return include;
            }
        });
    }

    @Override
    protected void onUpdateView(View view, AppEntry entry) {
        // Each time a row is bound, its highlight is set from selectedPackages, so ticks survive
        // scrolling and reloads.
        boolean checked = selectedPackages.contains(entry.getPackageName());
        view.setActivated(checked);
    }

    @Override
    protected boolean getNeedStatus() {
        return true;
    }

    @Override
    protected void onActionClick(int position, View view, AppEntry entry) {
        // Flips the row and keeps selectedPackages in step with it; remove drops one matching
        // entry.
        boolean checked = !view.isActivated();
        view.setActivated(checked);

        if (checked) {
            selectedPackages.add(entry.getPackageName());
        } else {
            selectedPackages.remove(entry.getPackageName());
        }

        // The first tick opens the action mode.
        if (actionMode == null) {
            actionMode = parent.startActionMode(actionModeCallback);
        }
        int selected = selectedPackages.size();
        // With nothing ticked the mode is finished, which clears the state. Hide mode is the
        // exception, because zero ticks is a valid choice there: unticking the last of two hidden
        // apps leaves the title at 0, and applying then clears the hidden list.
        if (selected > 0 || id == R.id.hide) {
            String title = getResources().getQuantityString(R.plurals.apps, selected, selected);
            actionMode.setTitle(title);
        } else {
            actionMode.finish();
        }
    }

    @Override
    protected void onActionLongClick(int position, View view, AppEntry entry) {
    }

    /**
     * Writes the ticks off the main thread, then reports on the main thread and closes the
     * activity whether or not the save worked.
     */
    class SaveChangesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            if (id == R.id.add || id == R.id.remove) {
                success = saveFavorites();
            } else if (id == R.id.hide) {
                success = saveHiddenApps();
            }
            return success;
        }

        /**
         * Replaces the stored hidden list as a whole: removeHidden runs first, then one addHidden
         * call per tick, so an empty selection clears the list. This method always returns true.
         */
        private boolean saveHiddenApps() {
            FavoritesDatabase db = new FavoritesDatabase(parent.getApplicationContext());
            db.open(true);

            db.removeHidden();
            for (String packageName : selectedPackages) {
                db.addHidden(packageName);
            }

            db.close();
            return true;
        }

        private boolean saveFavorites() {
            // Add and remove modes fail on an empty selection. A failure skips the toast and the
            // OK result, but the activity still finishes.
            boolean success = !selectedPackages.isEmpty();

            if (success) {
                FavoritesDatabase db = new FavoritesDatabase(parent.getApplicationContext());
                db.open(true);

                for (String packageName : selectedPackages) {
                    if (id == R.id.add) {
                        // Packages that queryApp reports as present are not added again.
                        boolean exists = db.queryApp(packageName);
                        if (!exists) {
                            db.addApp(packageName);
                        }
                    } else if (id == R.id.remove) {
                        db.removeApp(packageName);
                    }
                }

                db.close();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                String title = "";

                // The toast text depends on the mode, and the count is the number of ticked
                // packages; for example, 2 in add mode gives the favorites_added form for 2.
                int selected = selectedPackages.size();
                if (id == R.id.add) {
                    title = parent.getResources().getQuantityString(R.plurals.favorites_added,
                            selected, selected);
                } else if (id == R.id.remove) {
                    title = parent.getResources().getQuantityString(R.plurals.favorites_removed,
                            selected, selected);
                } else if (id == R.id.hide) {
                    title = parent.getResources().getQuantityString(R.plurals.hidden_apps_updated,
                            selected, selected);
                }

                if (!title.isEmpty()) {
                    Toast.makeText(parent.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
                }

                if (parent != null) {
                    // The caller receives RESULT_OK with the mode id and the ticked package names
                    // under "packages".
                    parent.setResult(Activity.RESULT_OK,
                            new Intent()
                                    .putExtra("id", id)
                                    .putStringArrayListExtra("packages", selectedPackages));
                }
            }

            // finish activity
            if (parent != null) {
                parent.finish();
            }
        }
    }
}
