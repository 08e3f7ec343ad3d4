/*
 * Answers a launcher's request to create a shortcut. onCreate wraps an intent that opens
 * QuarantineDrawer into a RESULT_OK result, together with the drawer's label and the quarantine
 * icon, and finishes at once, so no screen is ever shown.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenroza.appquarantine.R;

/**
 * Hands the launcher a shortcut to the quarantine drawer (ACTION_CREATE_SHORTCUT).
 */
public class QuarantineDrawerCreateShortcut extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent shortcutIntent = new Intent(getApplicationContext(), QuarantineDrawer.class);

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.quarantine_drawer));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.quarantine));
		resultIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
