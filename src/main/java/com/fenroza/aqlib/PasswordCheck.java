/*
 * Decides whether the user may proceed. Without the pro feature it grants at once; otherwise it
 * starts PasswordCheckService and hands it a ResultReceiver, whose reply comes back as a "granted"
 * boolean.
 */
package com.fenroza.aqlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class PasswordCheck {

	public static final int RESULT_ID = 1777;
	public static final String REQUEST_RECEIVER = "PasswordCheckRequestReceiver";

	public interface PasswordCheckListener {
		public void onFinished(boolean granted);
	}

	public static void grant(final Context context,
			final PasswordCheckListener listener) {
		boolean featureAvailable = Versions.isPro(context);

		if (featureAvailable == false) {
			if (listener != null)
				listener.onFinished(true);
		} else {
			Intent i = new Intent(context, PasswordCheckService.class);

			// The Handler is bound to the calling thread's looper, so grant must be called from a
			// thread with a looper, and the listener runs on that thread.
			i.putExtra(REQUEST_RECEIVER, new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Replies with any other code are ignored and the listener is not called.
					if (resultCode == RESULT_ID) {
						boolean granted = resultData.getBoolean("granted");
						if (listener != null)
							listener.onFinished(granted);
					}
				}
			});

			context.startService(i);
		}
	}

}
