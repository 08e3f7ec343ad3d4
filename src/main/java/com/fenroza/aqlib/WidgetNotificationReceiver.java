/*
 * Redirects every received broadcast to WidgetNotificationService by setting the intent's
 * component and starting the service with that same intent, so its action and extras arrive
 * unchanged.
 */
package com.fenroza.aqlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the notification's actions on to WidgetNotificationService.
 */
public class WidgetNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClass(context, WidgetNotificationService.class);
		context.startService(intent);
	}
}
