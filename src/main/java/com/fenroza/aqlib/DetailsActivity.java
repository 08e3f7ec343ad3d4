/*
 * Shows details for one package named by the "packageName" intent extra. onCreate sets the action
 * bar icon and label through the PackageManager, and adds a DetailsFragment under the tag
 * "Details" only when none is found, so a recreated activity reuses the restored fragment.
 * onResume asks the fragment to fill its views, so the details are refreshed each time the
 * activity comes back to the foreground. The menu items close the activity, open the app's system
 * info page, or open its store page.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenroza.appquarantine.R;

public class DetailsActivity extends Activity {
	protected String mPackageName;
	protected DetailsFragment mDetailsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_password_card);

		// get package name
		Intent intent = getIntent();
		mPackageName = intent.getStringExtra("packageName");
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);	
		PackageManager pm = getPackageManager();
		PackageInfo p = null;
		// An unknown package leaves p null: the bar keeps its default icon and title and no error
		// is shown.
		try {
			p = pm.getPackageInfo(mPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (p != null) {
			actionBar.setIcon(p.applicationInfo.loadIcon(pm));
			actionBar.setTitle(p.applicationInfo.loadLabel(pm).toString());
		}

		mDetailsFragment = (DetailsFragment)getFragmentManager().findFragmentByTag("Details");
		if (mDetailsFragment == null) {
			mDetailsFragment = new DetailsFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.app_card_inner_title, mDetailsFragment, "Details");
			transaction.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called on every resume, not just the first, so the shown data catches up with updates
		// made while the activity was in the background.
		mDetailsFragment.showDetails(mPackageName);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_card, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			result = true;
			finish();
		} else if (id == R.id.no_root_card_more) {
			result = true;
			Tools.showApplicationInfo(this, mPackageName);
		} else if (id == R.id.action0) {
			result = true;
			Tools.showGooglePlayPage(this, mPackageName);
		}
		// Items not handled above fall through to the framework's default handling.
		return result || super.onOptionsItemSelected(item);
	}	
}
