/*
 * Plain mutable holder that its builders, such as GroupHelper, fill field by field; it orders
 * itself and shows Name as its text.
 */
package com.fenroza.aqlib;

import android.graphics.drawable.Drawable;

/**
 * One row of the older screens' lists: an app (Type 0) or a group (Type 1, with its GroupId).
 */
public class MyAppListEntry {
	public String Name;
	public String PackageName;
	public String Version;
	public String SourceDir;
	public String DataDir;
	public String Partition;
	public Drawable Icon;
	public boolean Locked;
	public boolean Checked;
	public boolean isSystemApp;
	public boolean isInstalledApp;
	public boolean isAppOnSD;
	public long FirstInstallTime;
	public long LastUpdateTime;
	public int Type;
	public long GroupId;

	/** Groups first, then by name, ignoring case. */
	public int compareTo(MyAppListEntry obj2) {
		// obj2.Type - Type puts the higher Type first: a group (1) against an app (0) gives -1, so
		// groups come before apps.
		if (Type != obj2.Type)
			return obj2.Type - Type;
		return Name.compareToIgnoreCase(obj2.Name);
	}

	@Override
	public String toString() {
		return Name;
	}
}
