/*
 * Hosts the password editor screen and keeps a single PasswordFragment. After recreation the
 * fragment is found again by its "password" tag, so a rotation does not add a second one. The
 * action bar's save item calls the fragment's save, and the activity closes only once the fragment
 * reports that the password was changed.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.fenroza.appquarantine.R;

public class PasswordActivity extends Activity {

	private PasswordFragment mPasswordFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView; the
		// fragment turns this progress indicator on and off while its loader runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password);
		setTitle(R.string.password);
		// The result is OK whether or not the user saves.
		setResult(Activity.RESULT_OK);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mPasswordFragment = (PasswordFragment) getFragmentManager()
				.findFragmentByTag("password");
		if (mPasswordFragment == null) {
			mPasswordFragment = new PasswordFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.mainFragment, mPasswordFragment, "password")
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.save) {
			// When the check or the store fails, the fragment shows an error and the activity
			// stays open.
			mPasswordFragment.save(new PasswordFragment.Listener() {
				@Override
				public void onPasswordChanged() {
					finish();
				}
			});
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

}
