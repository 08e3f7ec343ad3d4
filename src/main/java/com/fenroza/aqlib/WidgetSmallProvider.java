/*
 * App widget provider for the small widget that passes its work to WidgetHelper. Updates redraw
 * each widget, deletions drop the saved entries, and click broadcasts are forwarded before the
 * standard dispatch.
 */
package com.fenroza.aqlib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WidgetSmallProvider extends AppWidgetProvider {

	private static final String TAG = "WidgetSmallProvider";

	public static void updateWidget(AppWidgetManager appWidgetManager,
			int widgetId, Context context) {
		WidgetHelper.updateSmallWidget(appWidgetManager, widgetId, context,
				WidgetSmallProvider.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Delegate this work to the helper class
		WidgetHelper.onReceive(context, WidgetSmallProvider.class, intent);

		// The base class then routes the standard widget broadcasts to onUpdate and onDeleted. The
		// custom click actions are not among them.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		final int N = appWidgetIds.length;

		// Update each of the widgets
		for (int i = 0; i < N; ++i) {
			updateWidget(appWidgetManager, appWidgetIds[i], context);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Delegate this work to the helper class
		WidgetHelper.onDeleted(context, appWidgetIds);
	}
}
