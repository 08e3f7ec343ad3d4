/*
 * Runs a single password read or store, chosen by the "cmd" entry of its bundle, on a background
 * thread. It keeps the command and the password so the caller can read them in onLoadFinished.
 */
package com.fenroza.aqlib;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;

public class PasswordLoader extends AsyncTaskLoader<Boolean> {

	public static final String CMD_READ = "read";
	public static final String CMD_STORE = "store";
	private String cmd;
	private String password;

	public PasswordLoader(Context context, Bundle data) {
		super(context);
		cmd = data.getString("cmd");
		// "pw" is only set for CMD_STORE; for CMD_READ it stays null until the read replaces it.
		password = data.getString("pw");
	}

	public String getCmd() {
		return cmd;
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Boolean loadInBackground() {
		Boolean b = false;
		if (cmd.equals(CMD_READ)) {
			password = PasswordManager.read();
			// For a read, true means a password is set or one is stored but unreadable (null); the
			// result is false only for "".
			b = password == null || password.length() > 0;
		} else if (cmd.equals(CMD_STORE)) {
			b = PasswordManager.store(password);
		}
		return b;
	}
}
