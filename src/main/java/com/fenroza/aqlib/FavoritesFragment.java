/*
 * Lists only the favorite apps, built on AppListFragment. Its loader reads the favorite package
 * names from FavoritesDatabase when loading starts, keeps each installed package whose name is in
 * that list, and drops the list when loading ends. The add and remove menu items open
 * ManageFavoritesActivity for a result, a tap launches the app, and a long press opens a
 * QuickMenuFragment.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends AppListFragment {
	private Context context;
	private ArrayList<String> packages;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context outlives the activity, so it stays usable for loader callbacks
		// across rotation.
		context = parent.getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.favorites, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean started = false;
		if ((item.getItemId() == R.id.add) || (item.getItemId() == R.id.remove)) {
			// The request code marks this result for the activity; the chosen menu item id travels
			// as "id".
			getActivity().startActivityForResult(
					new Intent(parent, ManageFavoritesActivity.class).putExtra("id", item.getItemId()),
					QuarantineDrawer.REQUEST_MANAGE_FAVORITES);
			started = true;
		}
		return started || super.onOptionsItemSelected(item);
	}

	@Override
	protected int getLoaderId() {
		return 2;
	}

	@Override
	protected Loader<List<AppEntry>> getPackageLoader() {
		return new PackageLoader(context, new PackageLoader.Listener() {
			@Override
			public void onStart() {
				// The database is opened, read once and closed here. onParsePackage reads
				// packages, so this must run before any parse call.
				FavoritesDatabase db = new FavoritesDatabase(context);
				db.open(false);
				packages = db.getApps();
				db.close();
			}
			
			@Override
			public void onFinished() {
				// The list is released once loading ends; a parse call after this would hit a null
				// list.
				packages = null;
			}

			@Override
			public boolean onParsePackage(PackageInfo packageInfo) {
				// contains scans the list for each package. For example, 50 favorites and 200
				// installed packages give up to 10,000 string comparisons per load.
				return packages.contains(packageInfo.packageName);
			}
		});
	}
	
	@Override
	protected void onActionClick(int position, View view, AppEntry entry) {
		// Uses the application context, as the loader does, rather than the activity.
		Tools.launchAnyPackage(parent.getApplicationContext(), entry.getPackageName(), true, false);
	}

	@Override
	protected void onActionLongClick(int position, View view, AppEntry entry) {
		QuickMenuFragment f = new QuickMenuFragment(entry.toString(), entry.getPackageName(), entry.isEnabled(), true); 
		f.show(getFragmentManager(), "QuickMenu");
	}

	@Override
	protected boolean getNeedStatus() {
		return true;
	}
}
