/*
 * Maps an app permission to a localized name of its permission group. getPermissionId looks up the
 * permission's group through the PackageManager and returns this app's string id for that group,
 * and translate turns a group name into display text. Only the groups listed in getStringId are
 * known; any other name yields 0.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.fenroza.appquarantine.R;

class PermissionsHelper {

	/**
	 * Returns 0 for unknown permissions, for permissions without a group, and for groups not
	 * listed in getStringId.
	 */
	public static int getPermissionId(PackageManager pm, String permission) {
		int permissionId = 0;
		try {
			PermissionInfo pi = pm.getPermissionInfo(permission, 0);
			if (pi != null && pi.group != null)
				permissionId = getStringId(pi.group);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return permissionId;
	}

	public static String translate(Context context, String permission) {
		int stringId = getStringId(permission);
		// a group not in the list keeps its own name
		return stringId == 0 ? permission : context.getResources().getString(stringId);
	}

	/**
	 * Compares the whole group name exactly, and a null argument throws because equals is called
	 * on it. For example, "android.permission-group.NETWORK" gives R.string.NETWORK, while any
	 * other prefix or spelling gives 0.
	 */
	public static int getStringId(String permission) {

		int stringId = 0;

		if (permission.equals("android.permission-group.PERSONAL_INFO"))
			stringId = R.string.PERSONAL_INFO;
		else if (permission.equals("android.permission-group.COST_MONEY"))
			stringId = R.string.COST_MONEY;
		else if (permission.equals("android.permission-group.LOCATION"))
			stringId = R.string.LOCATION;
		else if (permission.equals("android.permission-group.MESSAGES"))
			stringId = R.string.MESSAGES;
		else if (permission.equals("android.permission-group.NETWORK"))
			stringId = R.string.NETWORK;
		else if (permission.equals("android.permission-group.ACCOUNTS"))
			stringId = R.string.ACCOUNTS;
		else if (permission.equals("android.permission-group.STORAGE"))
			stringId = R.string.STORAGE;
		else if (permission.equals("android.permission-group.PHONE_CALLS"))
			stringId = R.string.PHONE_CALLS;
		else if (permission.equals("android.permission-group.HARDWARE_CONTROLS"))
			stringId = R.string.HARDWARE_CONTROLS;
		else if (permission.equals("android.permission-group.SYSTEM_TOOLS"))
			stringId = R.string.SYSTEM_TOOLS;
		else if (permission.equals("android.permission-group.DEVELOPMENT_TOOLS"))
			stringId = R.string.DEVELOPMENT_TOOLS;

		return stringId;
	}
}
