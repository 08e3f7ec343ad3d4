/*
 * Shows an error dialog whose message resource id arrives in the "errorStringId" extra, and
 * finishes the activity when the dialog's button is pressed. A missing extra gives 0, which is
 * passed on unchanged.
 */
package com.fenroza.aqlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorBoxActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int errorStringId = getIntent().getIntExtra("errorStringId", 0);

        Tools.showError(this, errorStringId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
    }
}
