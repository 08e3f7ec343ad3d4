/*
 * An activity whose only job is a dialog: OK hands the application context to
 * Tools.sendErrorReport, and both buttons finish the activity.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenroza.appquarantine.R;

/**
 * Asks whether to send an error report; OK sends it.
 */
public class ErrorReportActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.senderrorreport)
				.setMessage(R.string.error_report_instructions)
				.setIcon(android.R.drawable.ic_dialog_email)
				.setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The application context outlives this activity, which finishes right
						// after the call.
						Tools.sendErrorReport(getApplicationContext());
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
					}
				})
				.create()
				.show();
	}
}
