/*
 * Treats the app as paid when it runs as the paid package or when a separate unlocker package is
 * installed.
 */
package com.fenroza.aqlib;

import android.content.Context;

public class Versions {

	private enum Product  {
		Free,
		Paid
	}

	public static boolean isPro(Context context) {
		boolean isPro = context.getPackageName().equals("com.fenroza.appquarantinepro");
		if (!isPro) {
			isPro = Tools.isInstalled(context.getApplicationContext(), "com.fenroza.appquarantinepro.unlocker");
		}
		return isPro;
	}
}
