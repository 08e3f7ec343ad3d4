/*
 * Hosts a favorites fragment whose mode comes from an "id" extra, kept in the saved state across
 * recreation. The id also selects the add or remove action-bar title. A static PackageMonitor is
 * updated on each resume, and package-change callbacks are passed on to the fragment.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.fenroza.appquarantine.R;

public class ManageFavoritesActivity extends Activity implements PackageMonitor.Listener {

	/**
	 * Static, so every instance of this activity shares one monitor.
	 */
	private static PackageMonitor packageMonitor = new PackageMonitor();

	private ManageFavoritesFragment manageFavoritesFragment;
	private int id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_favorites);

		// get action identifier
		if (savedInstanceState == null)
			id = getIntent().getIntExtra("id", 0);
		else
			id = savedInstanceState.getInt("id");

		// load fragment
		manageFavoritesFragment = (ManageFavoritesFragment) getFragmentManager().findFragmentByTag(
				"manageFavoritesFragment");
		// Reused by tag after recreation, so the id passed to the constructor is used only when
		// the fragment is first created.
		if (manageFavoritesFragment == null) {
			manageFavoritesFragment = new ManageFavoritesFragment(id);
			getFragmentManager().beginTransaction()
					.add(R.id.mainFragment, manageFavoritesFragment, "manageFavoritesFragment").commit();
		}

		// set up action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(false);
		// Any id other than add or remove keeps the default title.
		if (id == R.id.add)
			actionBar.setTitle(R.string.add_to_favorites_summary);
		else if (id == R.id.remove)
			actionBar.setTitle(R.string.remove_from_favorites_summary);
	}

	@Override
	public void onResume() {
		super.onResume();
		packageMonitor.update(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("id", id);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPackageChanged(String packageName) {
		if (manageFavoritesFragment != null)
			manageFavoritesFragment.onPackageChanged(packageName);
	}
}
