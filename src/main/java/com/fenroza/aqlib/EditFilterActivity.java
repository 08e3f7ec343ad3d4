/*
 * Hosts a FilterFragment for editing a filter. The activity returns RESULT_OK only when the save
 * item is chosen, after telling the fragment to save; leaving any other way keeps the
 * RESULT_CANCELED set at the start. The fragment's selection flag and selected permissions are
 * stored in the saved state under "selection" and "permissions" and pushed back into the fragment
 * on restore.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fenroza.appquarantine.R;

import java.util.ArrayList;

public class EditFilterActivity extends Activity {
	private FilterFragment mFilterFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_password_card_inner_header);
		setTitle(R.string.change);
		// Set before anything else, so back or up yields a cancel.
		setResult(Activity.RESULT_CANCELED);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Looks for a fragment restored under tag "1" before making a new one.
		mFilterFragment = (FilterFragment)getFragmentManager().findFragmentByTag("1");
		if (mFilterFragment == null) {
			mFilterFragment = new FilterFragment();
		}
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.app_card_inner_title, mFilterFragment, "1");
		transaction.commit();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_card_pro, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			result = true;
			finish();
		} else if (id == R.id.no_root_card_more_inner_button) {
			result = true;
			mFilterFragment.save();
			setResult(Activity.RESULT_OK);
			// The result is set before finish so the caller receives RESULT_OK.
			finish();
		}
		return result || super.onOptionsItemSelected(item);
	}				

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The fragment must still answer getSelection and getSelectedPermissions at the moment the
		// state is saved.
		boolean selection = mFilterFragment.getSelection();
		ArrayList<String> permissions = mFilterFragment.getSelectedPermissions();
		
	    // save into bundle
		outState.putBoolean("selection", selection);
		outState.putStringArrayList("permissions", permissions);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Called after onStart with the bundle that onSaveInstanceState filled; the fragment takes
		// the values through its update methods.
		boolean selection = savedInstanceState.getBoolean("selection");
		ArrayList<String> permissions = savedInstanceState.getStringArrayList("permissions");
		mFilterFragment.updateSelection(selection);
		mFilterFragment.updatePermissions(permissions);
	}	
}
