/*
 * Builds, on a background thread, the list of installed apps to show, each entry themed with icons
 * from the default icon pack when one is set. Loading starts as soon as the loader starts.
 * loadInBackground asks the Listener to accept each package and brackets the scan with onStart and
 * onFinished, which run on the loader's worker thread.
 */
package com.fenroza.aqlib;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageLoader extends AsyncTaskLoader<List<AppEntry>> {

	private Context mContext;
	private Listener mListener;

	private PackageManager mPm;

	/**
	 * Icons opened from the icon pack. This stays null when no theme is set, and that null is
	 * passed to AppEntry.createThemedEntry.
	 */
	private List<AppEntry> mIcons;
	private IconPackManager mIconPackManager;
	private String mTheme;

	public interface Listener {
		public void onStart();

		public void onFinished();
		
		/*
		 * Return true when app shall appear in list.
		 */
		boolean onParsePackage(PackageInfo p);
	}

	public PackageLoader(Context context, Listener listener) {
		super(context);

		mContext = context;
		mListener = listener;

		mPm = context.getPackageManager();
		mIconPackManager = new IconPackManager(mContext);
		mTheme = mIconPackManager.getDefaultTheme();
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public List<AppEntry> loadInBackground() {
		List<AppEntry> entries = new ArrayList<AppEntry>();
		// Without a listener no package is scanned and an empty list is returned.
		if (mListener != null) {
			mListener.onStart();
			List<PackageInfo> all_packages = mPm.getInstalledPackages(0);
			if (mTheme != null && !mTheme.isEmpty()) {
				// The filter is set before the pack is opened, so the pack sees the full installed
				// list.
				mIconPackManager.setFilter(all_packages);
				mIcons = mIconPackManager.openIconPack(mTheme);
			}
			for (PackageInfo p : all_packages) {
				// Critical packages are skipped before the listener is asked, so onParsePackage
				// never sees them.
				if (Tools.isCriticalPackage(mContext, p.packageName) == false
						&& mListener.onParsePackage(p) == true) {
					entries.add(AppEntry.createThemedEntry(mPm, mIcons, p));
				}
			}
			mListener.onFinished();
		}
		return entries;
	}
}
