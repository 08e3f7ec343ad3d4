/*
 * Lets the user tick which installed apps belong to one group, named by a numeric id, and saves
 * the ticks to the groups store. The loader's listener preloads the group's current members as
 * ticks, unless the action mode is open. It lists disabled apps and enabled apps that have a
 * launch intent. Ticking opens a contextual action mode whose apply item runs SaveChangesTask,
 * which rewrites the group's members in the background, sets an OK result with the id and
 * packages, and finishes. Until then the host activity's result is RESULT_CANCELED, carrying the
 * id and the deleteOnCancel flag.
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

public class ManageGroupAppsFragment extends AppListFragment {
    /**
     * Package names currently ticked. The loader's onStart may replace the list object, and
     * getSelectedPackages returns the live list.
     */
    private ArrayList<String> selectedPackages = new ArrayList<>();
    private Context context;
    private ActionMode actionMode;
    /**
     * Group id; only values above 0 make onAttach set the cancelled result.
     */
    private long id;
    /**
     * This class only stores this flag and sends it back in the cancelled result.
     */
    private boolean deleteOnCancel;

    @SuppressWarnings("unused")
    public ManageGroupAppsFragment() {
    }

    public ManageGroupAppsFragment(long id, boolean deleteOnCancel) {
        this.id = id;
        this.deleteOnCancel = deleteOnCancel;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();

        // initial result is "cancelled" until changes are applied
        if (id > 0) {
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent().
                    putExtra("id", id).putExtra("deleteOnCancel", deleteOnCancel));
        }
    }

    public ArrayList<String> getSelectedPackages() {
        return selectedPackages;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved values replace the constructor ones, which are lost when the framework
        // recreates the fragment through the no-argument constructor. The adapter refresh redraws
        // the restored ticks.
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong("id");
            deleteOnCancel = savedInstanceState.getBoolean("deleteOnCancel", false);
            selectedPackages = savedInstanceState.getStringArrayList("selectedPackages");
            adapter.notifyDataSetChanged();

            // Reopens the action mode if it was open when state was saved, and retitles it with
            // the restored count.
            if (savedInstanceState.getBoolean("isActionMode")) {
                actionMode = parent.startActionMode(actionModeCallback);
                updateActionMode();
            }

            // result is "cancelled" until changes are applied
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent().
                    putExtra("id", id).putExtra("deleteOnCancel", deleteOnCancel));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onActivityCreated.
        outState.putStringArrayList("selectedPackages", selectedPackages);
        outState.putLong("id", id);
        outState.putBoolean("deleteOnCancel", deleteOnCancel);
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
     * Sets the action mode title to the plural form of the tick count; actionMode must be
     * non-null.
     */
    void updateActionMode() {
        int selected = selectedPackages.size();
        String title = getResources().getQuantityString(R.plurals.apps, selected, selected);
        actionMode.setTitle(title);
    }

    @Override
    public void onLoadFinished(Loader<List<AppEntry>> loader, List<AppEntry> data) {
        super.onLoadFinished(loader, data);

        // in hide mode the action mode is shown right away
        if (id == R.id.hide) {
            actionMode = parent.startActionMode(actionModeCallback);
            updateActionMode();
        }
    }

    /**
     * Every startActionMode call here uses this one callback. Ending the mode clears the ticks and
     * sets actionMode back to null.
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
            selectedPackages.clear();
            adapter.notifyDataSetChanged();
            actionMode = null;

            // When id equals R.id.hide, leaving the mode reports RESULT_OK with only the id and
            // closes the activity.
            if (id == R.id.hide) {
                getActivity().setResult(Activity.RESULT_OK,
                        new Intent().putExtra("id", id));
                getActivity().finish();
            }
        }
    };

    @Override
    protected Loader<List<AppEntry>> getPackageLoader() {
        // onStart gets the PackageManager and the group's members, and onParsePackage then filters
        // packages with the same rule as the add-favorites mode.
        return new PackageLoader(context, new PackageLoader.Listener() {
            private PackageManager pm;

            @Override
            public void onStart() {
                pm = context.getPackageManager();

                // Loads the group's current members into selectedPackages so those rows start
                // ticked, unless the user is ticking (action mode). This replaces the list object.
                if (actionMode != null)
                    return;
                GroupsDatabase db = new GroupsDatabase(context);
                db.open(false);
                selectedPackages = db.getApps(id);
                db.close();
            }

            @Override
            public void onFinished() {
            }

            @Override
            public boolean onParsePackage(PackageInfo pi) {
                // disabled apps are always listed
                boolean enabled = Tools.isPackageEnabled(pm, pi.packageName);
                // enabled apps are only listed if they have a launch intent
                return !enabled || Tools.getLaunchIntent(context, pi.packageName) != null;
            }
        });
    }

    @Override
    protected void onUpdateView(View view, AppEntry entry) {
        // Each time a row is bound, its highlight is set from selectedPackages, so preloaded
        // members show as ticked.
        boolean checked = selectedPackages.contains(entry.getPackageName());
        view.setActivated(checked);
    }

    @Override
    protected boolean getNeedStatus() {
        return true;
    }

    @Override
    protected void onActionClick(int position, View view, AppEntry entry) {
        // Flips the row and keeps selectedPackages in step with it.
        boolean checked = !view.isActivated();
        view.setActivated(checked);

        if (checked) {
            selectedPackages.add(entry.getPackageName());
        } else {
            selectedPackages.remove(entry.getPackageName());
        }

        if (actionMode == null) {
            actionMode = parent.startActionMode(actionModeCallback);
        }
        int selected = selectedPackages.size();
        // Unticking the last app finishes the action mode, and onDestroyActionMode then clears the
        // selection.
        if (selected > 0) {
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
     * Saves off the main thread, then reports on the main thread and always finishes the activity.
     */
    class SaveChangesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return saveGroups();
        }

        private boolean saveGroups() {
            // An empty selection counts as failure: nothing is written, no toast or OK result is
            // produced, and the result set earlier stays in place.
            boolean success = !selectedPackages.isEmpty();

            if (success) {
                GroupsDatabase db = new GroupsDatabase(parent.getApplicationContext());
                db.open(true);

                // delete old apps first
                db.removeApps(id);

                for (String packageName : selectedPackages) {
                    // Packages that isAppInGroup reports as members are not added again.
                    boolean exists = db.isAppInGroup(packageName, id);
                    if (!exists) {
                        db.addApp(id, packageName);
                    }
                }

                db.close();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean acceptChanges) {

            if (acceptChanges) {
                // The toast uses the favorites_added plural for the tick count; for example, 4
                // ticked apps give its form for 4.
                int selected = selectedPackages.size();
                String title = parent.getResources().getQuantityString(R.plurals.favorites_added,
                            selected, selected);
                Toast.makeText(parent.getApplicationContext(), title, Toast.LENGTH_SHORT).show();

                if (parent != null) {
                    // The caller receives RESULT_OK with the group id and the ticked package names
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
