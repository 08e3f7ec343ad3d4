/*
 * Shows a fixed block of attribution and license notices, rendered from HTML into a TextView with
 * links that can be tapped.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.fenroza.appquarantine.R;

/**
 * activity to show license information
 */

public class LicenseActivity extends Activity {

	/**
	 * Rendered through Html.fromHtml, so only the headings, paragraphs, line breaks, links and
	 * character entities it handles affect the output.
	 */
	private static final String licenseInfo = 
			"<h3>Logo</h3>" +
			"App Quarantine logo by Alex Sample<br>" +
			"Example Design Studio<br>" +
			"<a href=\"http://www.design-studio.example\" TARGET=\"_blank\">www.design-studio.example</a><br>" +
			"<p>" +
			"<br>" +
			"<h3>libSuperuser</h3><br>" +
			"<a href=\"https://code.example/libsuperuser\">https://code.example/libsuperuser</a><br>" +
			"<br>" +
			"Copyright &#169; Sam Example<br>" +
			"<br>" +
			"Licensed under the terms of the Apache License Version 2.0<br>" +
			"<a href=\"http://www.apache.org/licenses/LICENSE-2.0\">http://www.apache.org/licenses/LICENSE-2.0</a><br>" +
			"<p>" +
			"<br>" +
			"<h3>cardslib</h3><br>" +
			"<a href=\"https://code.example/cardslib\">https://code.example/cardslib</a><br>" +
			"<br>" +
			"Copyright &#169; Chris Example<br>" +
			"<br>" +
			"Licensed under the terms of the Apache License Version 2.0<br>" +
			"<a href=\"http://www.apache.org/licenses/LICENSE-2.0\">http://www.apache.org/licenses/LICENSE-2.0</a>"; 
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		
		TextView tv = (TextView) findViewById(R.id.license_info);
		// Without LinkMovementMethod the links would be drawn but taps on them would do nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(Html.fromHtml(licenseInfo));
	}
}
