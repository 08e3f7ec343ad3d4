/*
 * Acts only on package-replaced broadcasts that carry a data URI, starting PackageChangedService
 * with the package name under the extra "packageName".
 */
package com.fenroza.aqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each replaced package to PackageChangedService. Settings.setDetectUpdates switches it.
 */
public class PackageChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) && intent.getData() != null) {
			Intent service = new Intent(context, PackageChangedService.class);
			// For the URI package:com.example.app this gives com.example.app.
			service.putExtra("packageName", intent.getData().getSchemeSpecificPart());
			context.startService(service);
		}
	}
}
