/*
 * Builds and holds the app lists: one for available apps, one for quarantined apps and one for a
 * single group's members, with getEntries choosing which list a call works on. reload clears the
 * chosen list and adds group entries when no group filter is set. It then walks every installed
 * package, turns each one that passes the filters into a MyAppListEntry with createEntry, and
 * sorts the list. The lists are public fields, cleared and refilled in place on each reload.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageCache {

    static final String TAG = "PackageCache";
    Context m_Context;

    public PackageCache(Context context) {
        m_Context = context;
    }

    public ArrayList<MyAppListEntry> m_AvailableCache = new ArrayList<MyAppListEntry>();
    public ArrayList<MyAppListEntry> m_QuarantinedCache = new ArrayList<MyAppListEntry>();
    public ArrayList<MyAppListEntry> m_GroupViewCache = new ArrayList<MyAppListEntry>();

    /**
     * Any positive groupFilter selects the group list regardless of type; otherwise type 3 gives
     * the available list, type 4 the quarantined list and any other type null.
     */
    protected ArrayList<MyAppListEntry> getEntries(int type, long groupFilter) {
        if (groupFilter > 0)
            return m_GroupViewCache;
        if (type == 3) {
            return m_AvailableCache;
        } else if (type == 4) {
            return m_QuarantinedCache;
        }
        return null;
    }

    protected void sort(int type, long groupFilter) {
        // Sorts in place by MyAppListEntry.compareTo, so the group entries added by reload are
        // ordered together with the apps.
        Collections.sort(getEntries(type, groupFilter), new Comparator<MyAppListEntry>() {
            @Override
            public int compare(MyAppListEntry obj1, MyAppListEntry obj2) {
                return obj1.compareTo(obj2);
            }
        });
    }

    /**
     * A null list, as when reload runs with a group filter, matches nothing; names are compared
     * exactly.
     */
    private boolean isPackageInList(ArrayList<MyAppListEntry> m, String packageName) {
        if (m != null) {
            for (MyAppListEntry entry : m) {
                if (entry.PackageName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static MyAppListEntry createEntry(PackageManager pm, PackageInfo p) {
        // Locked is true when Tools reports the package as not enabled, while Checked, Type and
        // GroupId start out false or zero.
        MyAppListEntry entry = new MyAppListEntry();
        entry.Name = p.applicationInfo.loadLabel(pm).toString();
        entry.Locked = !Tools.isPackageEnabled(pm, p.packageName);
        entry.Checked = false;
        entry.Type = 0;
        entry.GroupId = 0;
        try {
            entry.Icon = p.applicationInfo.loadIcon(pm);
        } catch (Exception ex) {
            entry.Icon = null;
        }
        entry.SourceDir = p.applicationInfo.sourceDir;
        entry.DataDir = p.applicationInfo.dataDir;
        entry.PackageName = p.packageName;
        entry.Version = p.versionName;
        // Partition follows the first matching sourceDir prefix in the order system, data, asec;
        // for example, a sourceDir under /data/app sets isInstalledApp and Partition data, and a
        // path matching none gives ?.
        entry.isSystemApp = p.applicationInfo.sourceDir.startsWith("/system/");
        entry.isInstalledApp = p.applicationInfo.sourceDir.startsWith("/data/");
        entry.isAppOnSD = p.applicationInfo.sourceDir.startsWith("/mnt/asec/");
        try {
            entry.FirstInstallTime = p.firstInstallTime;
            entry.LastUpdateTime = p.lastUpdateTime;
        } catch (NoSuchFieldError ex) {
            // fields not available on older platforms
            entry.LastUpdateTime = 0;
            entry.FirstInstallTime = 0;
        }
        if (entry.isSystemApp) {
            entry.Partition = "system";
        } else if (entry.isInstalledApp) {
            entry.Partition = "data";
        } else if (entry.isAppOnSD) {
            entry.Partition = "sdcard";
        } else {
            entry.Partition = "?";
        }
        return entry;
    }

    void reload(int type, JobSettings jobSettings, long groupFilter) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_Context);
        // The preference is inverted: unset or false means system services are hidden, so by
        // default, with HideLockedApps on, packages without a launch intent are dropped.
        boolean hideSystemServices = !sharedPrefs.getBoolean("pref_filter_system_services", false);
        getEntries(type, groupFilter).clear();

        // add groups
        ArrayList<MyAppListEntry> groups = null;
        if (groupFilter < 1) {
            // Group entries appear only in unfiltered lists; the mode argument depends on
            // HideLockedApps.
            groups = GroupHelper.populate(m_Context, jobSettings.HideLockedApps ? 1 : 2);
            if (groups != null) {
                getEntries(type, groupFilter).addAll(groups);
            }
        }

        // load apps from group DB if filter is set
        List<String> filterList = null;
        // With a group filter, only packages whose names the group database lists for that group
        // id are kept.
        if (groupFilter > 0) {
            GroupsDatabase dbGroups = new GroupsDatabase(m_Context);
            dbGroups.open(false);
            filterList = dbGroups.getApps(groupFilter);
            dbGroups.close();
        }

        PackageManager pm = m_Context.getPackageManager();
        List<PackageInfo> listPkg = pm.getInstalledPackages(0);
        for (int a = 0; a < listPkg.size(); ++a) {
            PackageInfo p = listPkg.get(a);
            if (Tools.isCriticalPackage(m_Context, p.packageName) == true) {
                Log.d(TAG, "Ignore: " + p.packageName);
            } else {
                // Skips any package whose name equals the PackageName of a group entry already
                // added.
                if (isPackageInList(groups, p.packageName))
                    continue;

                if (filterList != null) {
                    if (!filterList.contains(p.packageName))
                        continue;
                }

                // special case - system services are no apps, filter them if option is not disabled
                if (jobSettings.HideLockedApps && hideSystemServices) {
                    Intent i = pm.getLaunchIntentForPackage(p.packageName);
                    if (i == null) {
                        continue;
                    }
                }

                MyAppListEntry entry = createEntry(pm, p);
                boolean skipItem = false;

                // filter ready or unlocked apps
                if (entry.Locked == true && jobSettings.HideLockedApps == true) {
                    skipItem = true;
                } else if (entry.Locked == false) {
                    if (jobSettings.HideInstalledApps == true) {
                        if (entry.isInstalledApp || entry.isAppOnSD) {
                            skipItem = true;
                        }
                    }
                    if (jobSettings.HideSystemApps == true) {
                        if (entry.isSystemApp) {
                            skipItem = true;
                        }
                    }
                }
                if (skipItem == false) {
                    getEntries(type, groupFilter).add(entry);
                }
            }
        }
        sort(type, groupFilter);
    }
}
