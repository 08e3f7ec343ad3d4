/*
 * Hosts ManageGroupAppsFragment for a group id and a deleteOnCancel flag, taken from the launching
 * intent or, after recreation, from the saved state. The fragment is added once under a tag and
 * found again by that tag on recreation, so no second copy is created. While resumed, the activity
 * hands itself to a shared static PackageMonitor and passes each package change on to the
 * fragment.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fenroza.appquarantine.R;

public class ManageGroupAppsActivity extends Activity implements PackageMonitor.Listener {
    private ManageGroupAppsFragment manageGroupAppsFragment;
    private long id;
    private boolean deleteOnCancel;
    /**
     * Static, so all instances of this activity share one monitor; onResume passes it the current
     * instance.
     */
    private static PackageMonitor packageMonitor = new PackageMonitor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // progress indication in title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_groupapps);

        if (savedInstanceState == null) {
            // init
            id = getIntent().getLongExtra("id", 0);
            deleteOnCancel = getIntent().getBooleanExtra("deleteOnCancel", false);
        } else {
            // restore state
            id = savedInstanceState.getLong("id");
            deleteOnCancel = savedInstanceState.getBoolean("deleteOnCancel", false);
        }

        // add fragment if not already done
        manageGroupAppsFragment = (ManageGroupAppsFragment) getFragmentManager().
                findFragmentByTag("manageGroupAppsFragment");
        // The fragment is added only when the tag lookup finds none, so a recreated activity
        // reuses the restored fragment.
        if (manageGroupAppsFragment == null) {
            manageGroupAppsFragment = new ManageGroupAppsFragment(id, deleteOnCancel);
            getFragmentManager().beginTransaction().
                    add(R.id.mainFragment, manageGroupAppsFragment, "manageGroupAppsFragment").
                    commit();
        }

        // configure action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(R.string.add_to_favorites_summary);
    }

    @Override
    public void onResume() {
        super.onResume();

        // to be notified when packages change
        packageMonitor.update(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("id", id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPackageChanged(String packageName) {
        // Package changes can arrive before the fragment field is set, so the call is guarded.
        if (manageGroupAppsFragment != null) {
            manageGroupAppsFragment.onPackageChanged(packageName);
        }
    }
}
