/*
 * One receiver object that registers itself on the application context the first time update()
 * runs and keeps the latest activity as its target. Package names from broadcasts go into an
 * ordered set, and deliver() drains that set to the activity. Both update() and onReceive call
 * deliver(), so queued names reach the next activity that is set.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Watches packages being added, removed, changed or replaced and hands each package name to the
 * activity last given to update(). Changes that come while no live activity listens are kept and
 * handed on at the next update().
 */
public class PackageMonitor extends BroadcastReceiver {

	public interface Listener {
		void onPackageChanged(String packageName);
	}

	private Activity mActivity;
	private boolean mRegistered = false;
	/**
	 * Insertion-ordered without duplicates: a package changed twice before delivery is reported
	 * once, in the order it was first seen.
	 */
	private final Set<String> mPending = new LinkedHashSet<String>();

	/** The activity must implement Listener. */
	public void update(Activity activity) {
		mActivity = activity;
		// Registers once per monitor, and later calls only swap the target activity; registration
		// on the application context is not tied to any one activity.
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addDataScheme("package");
			activity.getApplicationContext().registerReceiver(this, filter);
			mRegistered = true;
		}
		deliver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() != null) {
			// Every action of the filter is handled alike, and only the package name is kept.
			mPending.add(intent.getData().getSchemeSpecificPart());
			deliver();
		}
	}

	private void deliver() {
		// Names stay queued while there is no activity or it is destroyed.
		if (mActivity == null || mActivity.isDestroyed())
			return;
		// Copied and cleared before the callbacks, so a listener that causes more changes adds to
		// a fresh set instead of the one being iterated.
		ArrayList<String> packages = new ArrayList<String>(mPending);
		mPending.clear();
		for (String packageName : packages)
			((Listener) mActivity).onPackageChanged(packageName);
	}
}
