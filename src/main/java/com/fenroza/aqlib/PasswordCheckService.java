/*
 * Runs one password check per request on the IntentService worker thread. If a password is stored,
 * it launches PasswordCheckActivity with a fresh random token, registers a receiver for the
 * answer, and blocks, polling every 10 ms, until a broadcast with the matching token arrives. The
 * outcome goes back through the request's ResultReceiver under PasswordCheck.RESULT_ID. The
 * receiver runs on the main thread and sets flags that the worker reads, so the response flag is
 * volatile.
 */
package com.fenroza.aqlib;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.UUID;

public class PasswordCheckService extends IntentService {

	public static String PASSWORD_RESPONSE = "com.fenroza.appquarantine.PASSWORD_RESPONSE";

	private ResultReceiver mResultReceiver;

	private static final String TAG = "PasswordCheckService";

	private volatile boolean mHasReceivedResponse = false;
	private boolean mGrantedAccess = false;
	private String mToken;

	private BroadcastReceiver mPasswordReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String token = intent.getStringExtra("token");
			// Answers for an earlier request, or answers without a token, are dropped so they
			// cannot end the current wait.
			if (mToken == null || !mToken.equals(token)) {
				return;
			}
			boolean isValid = intent.getBooleanExtra("valid", false);
			// mGrantedAccess is written before the volatile flag, so the worker that sees the flag
			// also sees the result.
			mGrantedAccess = isValid;
			mHasReceivedResponse = true;
		}
	};

	public PasswordCheckService() {
		super("PasswordCheckService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mResultReceiver = intent
				.getParcelableExtra(PasswordCheck.REQUEST_RECEIVER);
		mHasReceivedResponse = false;
		// When no password is set, access is granted at once. A null from read (an unreadable
		// password) is not "", so the user is asked.
		mGrantedAccess = "".equals(PasswordManager.read());

		if (mGrantedAccess == false) {
			// A new token per request pairs the activity's answer with this request.
			mToken = UUID.randomUUID().toString();
			Intent i = new Intent(this, PasswordCheckActivity.class);
			i.putExtra("token", mToken);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(i);

			IntentFilter filter = new IntentFilter();
			filter.addAction(PASSWORD_RESPONSE);
			registerReceiver(mPasswordReceiver, filter);

			try {
				while (mHasReceivedResponse == false) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				// If the thread is interrupted, the wait ends and the result is whatever
				// mGrantedAccess holds, which is false unless an answer arrived.
				e.printStackTrace();
			}
			unregisterReceiver(mPasswordReceiver);
		}

		if (mResultReceiver != null) {
			Bundle resultData = new Bundle();
			resultData.putBoolean("granted", mGrantedAccess);
			mResultReceiver.send(PasswordCheck.RESULT_ID, resultData);
		}

		stopSelf();
	}
}
