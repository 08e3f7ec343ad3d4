/*
 * Runs shell work off the UI thread and hands an AsyncShellResult to a listener on the UI thread.
 * Each static entry point builds a fresh task, sets one flag with the private chained setters and
 * executes it once. available probes su and reads the stored password only if su works,
 * checkPassword reads the stored password without probing, and send runs a command in su or sh.
 * The flags are tested in that order, so exactly one branch runs per task.
 */
package com.fenroza.aqlib;

import android.os.AsyncTask;

import eu.chainfire.libsuperuser.Shell;

public class AsyncShell extends AsyncTask<String,Void,AsyncShellResult> {
	public interface Listener {
		void onResult(final AsyncShellResult result);
	}

	private Listener listener;
	private boolean useRootShell;
	private boolean checkRootAccess;
	private boolean checkPassword;

	private AsyncShell(Listener listener) {
		this.listener = listener;
		useRootShell = false;
		checkRootAccess = false;
		checkPassword = false;
	}

	private AsyncShell setUseRootShell(boolean value) {
		useRootShell = value;
		return this;
	}

	private AsyncShell setCheckRootAccess(boolean value) {
		checkRootAccess = value;
		return this;
	}

	private AsyncShell setCheckPassword(boolean value) {
		checkPassword = value;
		return this;
	}

	static void available(Listener listener) {
		new AsyncShell(listener).setCheckRootAccess(true).execute();
	}

	static void checkPassword(Listener listener) {
		new AsyncShell(listener).setCheckPassword(true).execute();
	}

	static void send(boolean withRoot, final String cmd, final Listener listener) {
		new AsyncShell(listener).setUseRootShell(withRoot).execute(cmd);
	}

	@Override
	protected AsyncShellResult doInBackground(String... cmd) {
		AsyncShellResult result = new AsyncShellResult();
		if (checkRootAccess) {
			//------------------------------
			// check root access via su
			//------------------------------
			result.hasRootAccess = Shell.SU.available();
			if (result.hasRootAccess) result.password = PasswordManager.read();
		} else if (checkPassword) {
			//------------------------------
			// check root access via password
			//------------------------------
			result.hasRootAccess = true;
			// hasRootAccess is set true here without calling su at all.
			result.password = PasswordManager.read();
		} else {
			//------------------------------
			// send root/non-root command
			//------------------------------
			// run the command in the "su" or "sh" shell
			result.output = Shell.run(useRootShell ? "su" : "sh", cmd, null, true);
			// For commands the flag only means the shell produced output: a null or empty list
			// both give false, even when the command ran in sh.
			result.hasRootAccess = result.output != null && !result.output.isEmpty();
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(AsyncShellResult result) {
		// onPostExecute runs on the UI thread, so the listener may touch views directly.
		listener.onResult(result);
	}
}
