/*
 * Plain mutable holder that orders and shows itself by Name; All() builds the preset entry for the
 * all-groups case.
 */
package com.fenroza.aqlib;

/**
 * A permission group of the older filter screen: its string id, display name and whether it is
 * ticked.
 */
public class PermissionData {
	/** Id stored when every permission group is chosen. */
	public static final int ALL = 6789;

	public int Id;
	public String Name;
	public boolean Checked;

	public static PermissionData All() {
		PermissionData data = new PermissionData();
		data.Id = ALL;
		data.Name = "";
		data.Checked = true;
		return data;
	}

	public int compareTo(PermissionData obj2) {
		// Orders by Name ignoring case; a null Name on either side throws a NullPointerException.
		return Name.compareToIgnoreCase(obj2.Name);
	}

	@Override
	public String toString() {
		return Name;
	}
}
