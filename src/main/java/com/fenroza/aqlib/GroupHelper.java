/*
 * Opens GroupsDatabase, turns each stored group into a Type 1 MyAppListEntry with its apps, lock
 * state and icon, and closes the database before returning.
 */
package com.fenroza.aqlib;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds the group rows of the older screens' lists.
 */
public class GroupHelper {

	/**
	 * One entry a group, its PackageName holding the group's apps separated by ';'. Mode 1 leaves
	 * out groups whose apps are all locked.
	 */
	public static ArrayList<MyAppListEntry> populate(Context context, int mode) {
		ArrayList<MyAppListEntry> entries = new ArrayList<MyAppListEntry>();
		GroupsDatabase db = new GroupsDatabase(context);
		db.open(false);
		for (GroupData group : db.getGroups()) {
			ArrayList<String> apps = db.getApps(group.Id);
			// A group with no apps starts unlocked and so is never left out; otherwise it stays
			// locked only if every app is not enabled, so apps a (disabled) and b (enabled) give
			// false.
			boolean locked = !apps.isEmpty();
			StringBuilder packages = new StringBuilder();
			for (String app : apps) {
				locked &= !Tools.isPackageEnabled(context, app);
				// Each name is followed by ';', so apps a and b give "a;b;" with a trailing
				// separator.
				packages.append(app).append(';');
			}
			if (mode == 1 && locked)
				continue;
			MyAppListEntry entry = new MyAppListEntry();
			entry.Name = group.Name;
			entry.PackageName = packages.toString();
			entry.Type = 1;
			entry.GroupId = group.Id;
			entry.Locked = locked;
			entry.Icon = group.getIcon(context);
			entry.Partition = "?";
			entry.Version = "";
			entries.add(entry);
		}
		db.close();
		return entries;
	}
}
