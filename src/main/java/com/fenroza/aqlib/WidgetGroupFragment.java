/*
 * Lists installed apps in titled sections and lets the user check apps for a group and enable or
 * disable them through Freezer. RefreshListTask reads the group's data from GroupsDatabase, scans
 * installed packages on a background thread, and hands a title-sorted map of sections to
 * updateAdapter, which builds the SeparatedListAdapter rows. Checked and locked state live in two
 * package-keyed maps shared by the task, the row views, the toggle actions and the package-changed
 * receiver. setGroup, setGroupExclusive and setAllowExecute only store values, so they take effect
 * on the next refresh, which onResume starts. The receiver is registered in onStart and
 * unregistered in onStop.
 */
package com.fenroza.aqlib;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenroza.appquarantine.R;
import com.fenroza.separatedlist.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WidgetGroupFragment extends Fragment {
    static final String TAG = "GroupAppsFragment";

    private long mGroupId = 0;
    private boolean mGroupExclusive = false;
    private boolean mAllowExecute = false;
    private boolean mHasLaunched = false;
    /**
     * Set to true just before each Freezer.work call and cleared in OnFinished while the fragment
     * is attached; onResume skips its refresh while it is true.
     */
    private boolean mBusy = false;
    /**
     * Maps a package name to true when the package is disabled; a package that appears in several
     * sections shares one value.
     */
    private HashMap<String, Boolean> mPackageLockedState = new HashMap<String, Boolean>();
    private HashMap<String, Boolean> mPackageCheckedState = new HashMap<String, Boolean>();

    private BroadcastReceiver mPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // Strips the scheme from the intent data, so "package:com.example.app" becomes
            // "com.example.app".
            String packageName = data.toString().replace("package:", "");
            PackageManager packageManager = context.getPackageManager();
            try {
                // A package that no longer exists throws NameNotFoundException, which is ignored
                // so no row changes.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                updatePackageState(packageName, packageInfo.applicationInfo.enabled);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    };

    /**
     * Package names forced to checked as entries are added; updateSelectedItems replaces the list
     * and the new one applies on the next refresh.
     */
    protected ArrayList<String> m_SelectedItems = new ArrayList<>();

    private class RefreshListTask extends AsyncTask<Void, Void, Long> {
        /**
         * A TreeMap so updateAdapter sees sections ordered by title.
         */
        private SortedMap<String, ArrayList<AppEntry>> mApps = new TreeMap<String, ArrayList<AppEntry>>();
        private List<AppEntry> mIcons;
        private List<String> mEnabledPackages = null;
        private List<Integer> mListPermissions = null;

        /**
         * Field initializers run when refresh() constructs the task on the calling thread, so the
         * fragment must be attached then.
         */
        private IconPackManager mIconPackManager = new IconPackManager(getActivity());
        private String mTheme = mIconPackManager.getDefaultTheme();

        public RefreshListTask() {
        }

        /**
         * Reads the permission filter and the group's stored apps on the calling thread before
         * execute(); returns this so the call can be chained.
         */
        public RefreshListTask init(long groupId) {
            GroupsDatabase db = new GroupsDatabase(getActivity());
            db.open(false);
            mListPermissions = db.getPermissions();
            mEnabledPackages = db.getApps(groupId);
            db.close();
            return this;
        }

        /**
         * Creates a section's list on first use, and keeps a package out of a section it is
         * already in, so permissions that map to the same id list the app once.
         */
        private void addEntry(String permission, AppEntry entry) {
            ArrayList<AppEntry> li = mApps.get(permission);
            if (li == null) {
                li = new ArrayList<AppEntry>();
                mApps.put(permission, li);
            }
            boolean existing = false;
            for (AppEntry e : li) {
                if (e.getPackageName().equals(entry.getPackageName())) {
                    existing = true;
                    break;
                }
            }
            if (!existing) {
                // Only a newly added entry is forced checked; an entry already present keeps its
                // state.
                if (m_SelectedItems.contains(entry.getPackageName())) {
                    setChecked(entry, true);
                }
                li.add(entry);
            }
        }

        /**
         * Runs on the background thread. An app is skipped when it is critical, when the group is
         * exclusive and the app is not in it, or when system services are hidden and the app is
         * enabled but has no launch intent.
         */
        private void updatePackages() {
            GroupsDatabase db = new GroupsDatabase(getActivity());
            db.open(false);
            List<String> groupApps = db.getApps(mGroupId);
            String groupName = db.getGroupTitle(mGroupId);
            db.close();

            // With no theme, mIcons stays null and createThemedEntry receives null.
            if (mTheme != null && !mTheme.isEmpty()) {
                mIconPackManager.setFilterPackageNames(groupApps);
                mIcons = mIconPackManager.openIconPack(mTheme);
            }

            // The preference defaults to false, which makes hideSystemServices true, so
            // unlaunchable enabled apps are dropped unless the user turns the preference on.
            boolean hideSystemServices = !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_filter_system_services", false);
            // When the permission list holds PermissionData.ALL, every app goes into one
            // all-permissions section and the per-permission split is skipped.
            boolean allPermissions = mListPermissions.contains(PermissionData.ALL);

            PackageManager pm = getActivity().getPackageManager();
            List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (PackageInfo p : installedPackages) {
                if (!Tools.isCriticalPackage(getActivity().getApplicationContext(), p.packageName)) {
                    if (!mGroupExclusive || groupApps.contains(p.packageName)) {
                        boolean isEnabled = Tools.isPackageEnabled(pm, p.packageName);
                        // Disabled apps are always kept, because a disabled package may report no
                        // launch intent and would otherwise vanish from the list.
                        if (!hideSystemServices || !isEnabled || pm.getLaunchIntentForPackage(p.packageName) != null) {
                            AppEntry entry = AppEntry.createThemedEntry(pm, mIcons, p);
                            // The checked state comes from the apps of the group id given to init,
                            // not from the current selection.
                            setChecked(entry, mEnabledPackages.contains(entry.getPackageName()));
                            setLocked(entry, !isEnabled);
                            // Exactly one placement rule applies: an exclusive group puts every
                            // app under the group title, the ALL permission puts it under one
                            // shared title, otherwise it is added once per matching requested
                            // permission.
                            if (mGroupExclusive) {
                                addEntry(groupName, entry);
                            } else if (allPermissions) {
                                addEntry(getActivity().getString(R.string.allPermissions), entry);
                            } else if (p.requestedPermissions != null) {
                                for (String rawPermission : p.requestedPermissions) {
                                    // An app requesting two listed permissions lands in two
                                    // sections; both rows share the package's checked and locked
                                    // state.
                                    int permissionId = PermissionsHelper.getPermissionId(pm, rawPermission);
                                    if (allPermissions || mListPermissions.contains(permissionId)) {
                                        // The section title is the string resource named by the
                                        // permission id.
                                        String permission = getActivity().getString(permissionId);
                                        addEntry(permission, entry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            // Any exception is logged and swallowed, so onPostExecute still shows whatever
            // sections were filled before it.
            try {
                updatePackages();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread, where the adapter can be built.
            updateAdapter(mApps);
        }
    }

    /**
     * Lock and check state are keyed by package name, not by row. The refresh task writes them
     * on its own thread, so every access is synchronized.
     */
    private synchronized boolean isLocked(AppEntry entry) {
        return mPackageLockedState.get(entry.getPackageName());
    }

    private synchronized boolean isChecked(AppEntry entry) {
        return mPackageCheckedState.get(entry.getPackageName());
    }

    private synchronized void setLocked(AppEntry entry, boolean value) {
        mPackageLockedState.put(entry.getPackageName(), value);
    }

    private synchronized void setChecked(AppEntry entry, boolean value) {
        mPackageCheckedState.put(entry.getPackageName(), value);
    }

    /**
     * Becomes true on any launch attempt, including one that first has to enable a locked app.
     */
    public boolean hasLaunched() {
        return mHasLaunched;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_apps, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Avoids rebuilding the list from package state while a Freezer change is still running.
        if (!mBusy) {
            refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Package-changed broadcasts carry a package: URI, so the filter needs the data scheme to
        // match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        getActivity().registerReceiver(mPackageChangedReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mPackageChangedReceiver);
    }

    /**
     * An empty title selects group id 0 without opening the database.
     */
    public void setGroup(Context context, String title) {
        if (title.length() > 0) {
            GroupsDatabase db = new GroupsDatabase(context);
            db.open(false);
            mGroupId = db.getGroupId(title);
            db.close();
        } else {
            mGroupId = 0;
        }
    }

    public void setGroupExclusive() {
        mGroupExclusive = true;
    }

    public void setAllowExecute() {
        mAllowExecute = true;
    }

    public void refresh() {
        // A new task is built each time because an AsyncTask can be executed only once.
        new RefreshListTask().init(mGroupId).execute();
    }

    private void updateAdapter(SortedMap<String, ArrayList<AppEntry>> apps) {
        // The task can finish after the fragment is detached, in which case nothing is drawn.
        if (getActivity() != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // System apps are shown in red only when the app filter preference equals the "all"
            // value.
            boolean showAllApps = sharedPrefs.getString("pref_filter_apps", getString(R.string.index_filter_apps_default)).equals(getString(R.string.index_filter_apps_all));
            SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity());

            for (Map.Entry<String, ArrayList<AppEntry>> entry : apps.entrySet()) {
                String permission = entry.getKey();
                ArrayList<AppEntry> entries = entry.getValue();

                // Sort by name
                Collections.sort(entries, new Comparator<AppEntry>() {
                    @Override
                    public int compare(AppEntry obj1, AppEntry obj2) {
                        return obj1.toString().compareTo(obj2.toString());
                    }
                });

                // An exclusive group uses the toggle layout; each view below is null-checked
                // because a layout may lack it.
                int layout = mGroupExclusive ? R.layout.toggle_list_entry : R.layout.app_list_entry;
                adapter.addSection(permission, new ArrayAdapter<AppEntry>(getActivity(), layout, entries) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row;

                        // Recycled rows are reused, so every view's tag and listener is reset for
                        // the current entry.
                        if (null == convertView) {
                            LayoutInflater li = LayoutInflater.from(getActivity());
                            row = li.inflate(layout, null);
                        } else {
                            row = convertView;
                        }

                        AppEntry entry = getItem(position);

                        // Checkbox
                        CheckBox cb = (CheckBox) row.findViewById(R.id.checkEnabled);
                        if (cb != null) {
                            // The tag is set before setChecked so that a listener left from a
                            // recycled row, if fired, writes to the new entry the value it already
                            // has.
                            cb.setTag(entry);
                            cb.setChecked(isChecked(entry));
                            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    AppEntry e = (AppEntry) buttonView.getTag();
                                    setChecked(e, isChecked);
                                }
                            });
                        }

                        // Details
                        TextView tvDetails = (TextView) row.findViewById(R.id.textDetails);
                        if (tvDetails != null) {
                            tvDetails.setText(entry.getPackageName() != null ? entry.getPackageName() : "");
                            tvDetails.setVisibility(View.GONE);

                            // Launch clicks are wired only when setAllowExecute was called.
                            if (mAllowExecute) {
                                tvDetails.setTag(entry);
                                final View view = row;
                                tvDetails.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppEntry entry = (AppEntry) v.getTag();
                                        launch(view, entry);
                                    }
                                });
                            }
                        }

                        // Text
                        TextView textName = (TextView) row.findViewById(R.id.textName);
                        if (textName != null) {
                            textName.setText(entry.toString());

                            // Color is set in both branches so a recycled row does not keep red
                            // from a previous app.
                            if (showAllApps && entry.isSystemApp())
                                textName.setTextColor(Color.RED);
                            else
                                textName.setTextColor(Color.WHITE);

                            if (mAllowExecute) {
                                textName.setTag(entry);
                                final View view = row;
                                textName.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppEntry entry = (AppEntry) v.getTag();
                                        launch(view, entry);
                                    }
                                });
                            }
                        }

                        // Icon
                        ImageView icon = (ImageView) row.findViewById(R.id.imgIcon);
                        if (icon != null) {
                            icon.setImageDrawable(entry.getIconAsDrawable(getContext()));

                            if (mAllowExecute) {
                                icon.setTag(entry);
                                final View view = row;
                                icon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppEntry entry = (AppEntry) v.getTag();
                                        launch(view, entry);
                                    }
                                });
                            }
                        }

                        // Toggle icon
                        ImageView iconToggle = (ImageView) row.findViewById(R.id.imgToggle);
                        if (iconToggle != null) {
                            // A locked package shows widget_off, an enabled one widget_on.
                            iconToggle.setImageDrawable(getResources().getDrawable(isLocked(entry) ? R.drawable.widget_off : R.drawable.widget_on));
                            iconToggle.setTag(entry);
                            iconToggle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppEntry entry = (AppEntry) v.getTag();
                                    toggle((ImageView) v, entry, false);
                                }
                            });
                        }

                        return row;
                    }
                });
            }

            // The host activity's layout must contain listView, which every adapter lookup in this
            // class relies on.
            ListView list = (ListView) getActivity().findViewById(R.id.listView);
            list.setAdapter(adapter);
        }
    }

    /**
     * An enabled app is launched directly and the activity finishes on success; a locked app is
     * toggled with FLAG_LAUNCH so Freezer enables it first.
     */
    private void launch(View row, AppEntry entry) {
        mHasLaunched = true;
        if (!isLocked(entry)) {
            if (Tools.launchPackage(getActivity(), entry.getPackageName())) {
                getActivity().finish();
            }
        } else {
            toggle(row, entry, true);
        }
    }

    /**
     * Applies to the checked apps across all sections, and marks every listed row with the target
     * state before Freezer reports a result.
     */
    public void toggleAll(boolean enable) {
        // A package listed in several sections is added once per section, so the list can hold
        // duplicates.
        ArrayList<String> packages = getSelectedItemsAndForceState(enable);
        int action = enable ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE;
        int flags = Freezer.FLAG_WIDGET;

        mBusy = true;
        Freezer.work(getActivity(), packages, action, flags, new Freezer.Listener() {
            @Override
            public void OnFinished(boolean successful) {
                if (getActivity() != null) {
                    if (!successful) {
                        Freezer.handleErrorMessage(getActivity(), true);
                    }
                    mBusy = false;
                }
            }

            @Override
            public void OnWrongPassword() {
                // A wrong password reloads the list so rows reflect the real package states again.
                refresh();
            }
        });
    }

    /**
     * The action is taken from the current locked state before it is flipped below; reversing that
     * order would send the opposite action.
     */
    private void toggle(View row, AppEntry entry, boolean launch) {
        ArrayList<String> packages = new ArrayList<>();
        packages.add(entry.getPackageName());

        int action = isLocked(entry) ? Freezer.ACTION_ENABLE : Freezer.ACTION_DISABLE;
        int flags = Freezer.FLAG_WIDGET;
        if (launch) {
            flags |= Freezer.FLAG_LAUNCH;
        }

        mBusy = true;
        Freezer.work(getActivity(), packages, action, flags, new Freezer.Listener() {
            @Override
            public void OnFinished(boolean successful) {
                // Skips reporting if the fragment was detached while Freezer ran.
                if (getActivity() != null) {
                    if (!successful) {
                        Freezer.handleErrorMessage(getActivity(), true);
                    }
                    mBusy = false;
                    // the host closes once a launch has finished
                    if (getActivity() instanceof ToggleFragment.OnToggleListener)
                        ((ToggleFragment.OnToggleListener) getActivity()).onFinished(successful);
                }
            }

            @Override
            public void OnWrongPassword() {
                refresh();
            }
        });

        // Update icons
        setLocked(entry, !isLocked(entry));
        ImageView iconToggle = (ImageView) row.findViewById(R.id.imgToggle);
        iconToggle.setImageDrawable(getResources().getDrawable(isLocked(entry) ? R.drawable.widget_off : R.drawable.widget_on));
    }

    public void updateSelectedItems(ArrayList<String> selectedItems) {
        m_SelectedItems = selectedItems;
    }

    /**
     * Enabling clears locked on every row, disabling sets it, then only checked packages are
     * returned for Freezer.
     */
    private ArrayList<String> getSelectedItemsAndForceState(boolean enable) {
        ArrayList<String> packages = new ArrayList<>();
        if (getActivity() != null) {
            ListView list = (ListView) getActivity().findViewById(R.id.listView);
            SeparatedListAdapter adapter = (SeparatedListAdapter) list.getAdapter();
            if (adapter != null) {
                Collection<Adapter> adapters = adapter.sections.values();
                for (Adapter a : adapters) {
                    for (int i = 0; i < a.getCount(); i++) {
                        AppEntry entry = (AppEntry) a.getItem(i);
                        setLocked(entry, !enable); // force state
                        if (isChecked(entry)) {
                            packages.add(entry.getPackageName());
                        }
                    }
                }
                // Redraws the visible rows so toggle icons show the forced state.
                adapter.notifyDataSetChanged();
            }
        }
        return packages;
    }

    /**
     * Reads from the adapter, so it returns an empty list until the first refresh has drawn the
     * list.
     */
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> packages = new ArrayList<>();
        if (getActivity() != null) {
            ListView list = (ListView) getActivity().findViewById(R.id.listView);
            SeparatedListAdapter adapter = (SeparatedListAdapter) list.getAdapter();
            if (adapter != null) {
                Collection<Adapter> adapters = adapter.sections.values();
                for (Adapter a : adapters) {
                    for (int i = 0; i < a.getCount(); i++) {
                        AppEntry entry = (AppEntry) a.getItem(i);
                        if (isChecked(entry)) {
                            packages.add(entry.getPackageName());
                        }
                    }
                }
            }
        }
        return packages;
    }

    /**
     * True when the checked apps differ from the ones stored for the group.
     */
    public boolean hasChangedSelection() {
        GroupsDatabase db = new GroupsDatabase(getActivity());
        db.open(false);
        ArrayList<String> stored = db.getApps(mGroupId);
        db.close();
        // Compared as sets, so order and duplicates from multiple sections do not count: checked
        // {a, b, b} equals stored {b, a}.
        return !new HashSet<>(getSelectedItems()).equals(new HashSet<>(stored));
    }

    /**
     * An empty selection writes nothing, leaving the group's previous apps in place.
     */
    public void save(long groupId) {
        List<String> packages = getSelectedItems();
        if (packages.size() > 0) {
            GroupsDatabase db = new GroupsDatabase(getActivity());
            db.open(true);

            // Remove existing
            db.removeApps(groupId);

            // Add all apps
            for (String packageName : packages) {
                db.addApp(groupId, packageName);
            }

            db.close();
        }
    }

    /**
     * Change the locked state of an app entry in our ui list
     *
     * @param packageName package to update
     * @param enable      whether the package is enabled
     * @return an empty list
     */
    ArrayList<String> updatePackageState(String packageName, boolean enable) {
        ArrayList<String> packages = new ArrayList<>();
        if (getActivity() != null) {
            ListView list = (ListView) getActivity().findViewById(R.id.listView);
            SeparatedListAdapter adapter = (SeparatedListAdapter) list.getAdapter();
            if (adapter != null) {
                Collection<Adapter> adapters = adapter.sections.values();
                for (Adapter a : adapters) {
                    for (int i = 0; i < a.getCount(); i++) {
                        AppEntry entry = (AppEntry) a.getItem(i);
                        // Every row of the package is updated, one per section it appears in.
                        if (entry.getPackageName().equals(packageName)) {
                            setLocked(entry, !enable);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        return packages;
    }
}
