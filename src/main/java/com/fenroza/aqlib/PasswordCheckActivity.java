/*
 * Password prompt that the service starts. The answer goes back as a broadcast to this package
 * carrying "valid" and the token the service passed in, so the service can ignore stale answers.
 * One answer is sent per instance: a correct entry sends true, and leaving the screen first sends
 * false.
 */
package com.fenroza.aqlib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenroza.appquarantine.R;

public class PasswordCheckActivity extends Activity {

	private EditText mPassword;
	/**
	 * Set once any answer is sent, so onPause, which also runs after the finish in sendResponse,
	 * does not send a second false.
	 */
	private boolean mHasSendResponse = false;
	private String mToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.passwordcheck);

		mToken = getIntent().getStringExtra("token");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkPassword();
			}
		});

		mPassword = (EditText) findViewById(R.id.password);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving by back, home or another app counts as denial, and it also releases the service
		// that is waiting for an answer.
		if (mHasSendResponse == false) {
			sendResponse(false);
		}
	}

	private void checkPassword() {
		// read returns null when a stored password cannot be read; equals on null is false, so
		// every entry is then rejected.
		String storedPassword = PasswordManager.read();
		String userInput = mPassword.getText().toString();

		boolean isValid = userInput.equals(storedPassword);
		if (isValid) {
			sendResponse(true);
		} else {
			Toast.makeText(getApplicationContext(), R.string.wrongPassword,
					Toast.LENGTH_SHORT).show();
			// A wrong entry keeps the screen open and clears the field for another try.
			mPassword.setText("");
		}
	}

	private void sendResponse(boolean isValid) {
		Intent intent = new Intent(PasswordCheckService.PASSWORD_RESPONSE);
		intent.putExtra("valid", isValid);
		intent.putExtra("token", mToken);
		// Restricting the broadcast to this package means only this app's receivers get it.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		mHasSendResponse = true;
		finish();
	}

}
