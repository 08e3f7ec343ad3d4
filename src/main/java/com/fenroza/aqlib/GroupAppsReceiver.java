/*
 * Reacts to package broadcasts by taking the package name from the intent data ("package:"
 * removed), reading its enabled state, and passing it to the owning WidgetGroupFragment. Packages
 * the manager can't find are ignored.
 */
package com.fenroza.aqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

class GroupAppsReceiver extends BroadcastReceiver {
	final WidgetGroupFragment fragment;
	
	GroupAppsReceiver(WidgetGroupFragment f) {
		fragment = f;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String packageName = data.toString().replace("package:", "");
		
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			fragment.updatePackageState(packageName, pi.applicationInfo.enabled);
		} catch (PackageManager.NameNotFoundException ignore) {
		}
	}
}
