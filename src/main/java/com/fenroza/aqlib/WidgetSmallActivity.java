/*
 * Feedback screen for a single-package small widget. It hosts one ToggleFragment under a fixed
 * tag, passes it the packageName extra, and closes when a toggle finishes and the fragment asks
 * for that.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.fenroza.appquarantine.R;

public class WidgetSmallActivity extends Activity implements
		ToggleFragment.OnToggleListener {

	private ToggleFragment mToggleFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toggle);

		// Create the desired fragment in code
		mToggleFragment = (ToggleFragment) getFragmentManager()
				.findFragmentByTag("ToggleFragment");

		// After recreation the tagged fragment is restored, so a new one is added only the first
		// time. setData still runs on every create.
		if (mToggleFragment == null) {

			mToggleFragment = new ToggleFragment();

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.mainFragment, mToggleFragment, "ToggleFragment");
			ft.commit();
		}

		// Process input data
		String packageName = getIntent().getStringExtra("packageName");
		mToggleFragment.setData(packageName, true);
	}

	@Override
	public void onFinished(boolean successful) {
		if (mToggleFragment.getFinishAfterToggle()) {
			finish();
		}
	}
}
