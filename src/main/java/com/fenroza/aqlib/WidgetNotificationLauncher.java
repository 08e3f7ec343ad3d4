/*
 * An invisible activity that runs a freezer action from the notification. It splits the
 * packageName extra on ';', skipping empty pieces, and passes the action and extra flags to
 * Freezer with FLAG_NOTIFICATION added. It then clears the overlay selection and finishes.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

public class WidgetNotificationLauncher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Early onCreate() to avoid flickering...
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Hide window immediately
		setVisible(false);

		// Extract package name(s)
		String packageName = getIntent().getStringExtra("packageName");
		ArrayList<String> packages = new ArrayList<String>();
		// Example: "a;;b" gives a and b. A value without ';' is used whole.
		if (!packageName.contains(";")) {
			packages.add(packageName);
		} else {
			String[] tokens = packageName.split(";");
			for (String s : tokens) {
				if (!s.isEmpty())
					packages.add(s);
			}
		}

		// Extract parameters
		int action = getIntent().getIntExtra("action", 0);
		int flags = getIntent().getIntExtra("flags", 0);

		// Perform work
		Freezer.work(getApplicationContext(), packages, action,
				Freezer.FLAG_NOTIFICATION + flags, null);
		WidgetNotification.updateOverlaySelection(this, "");

		finish();
	}
}
