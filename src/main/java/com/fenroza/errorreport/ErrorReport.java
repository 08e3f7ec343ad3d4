/*
 * Collects settings through Builder; send then builds the mail body off the main thread and opens
 * an e-mail chooser. Builder writes straight into one private ErrorReport. In send's AsyncTask,
 * doInBackground appends shell output for the requested sections, and onPostExecute, on the main
 * thread, starts the chooser and tells the listener whether that worked. The listener both runs
 * the shell commands and receives the result code.
 */
package com.fenroza.errorreport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.List;

/**
 * An error report sent by e-mail: the given text, and on request the running processes and the
 * installed packages, gathered through the listener's shell off the main thread.
 */
public class ErrorReport {

	/**
	 * These codes are passed to Listener.onResult. RESULT_OK means the chooser was started, not
	 * that a mail was sent.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_EMAIL_APP = 1;

	public interface Listener {
		void onResult(int errorCode);

		/**
		 * Called on the background thread; returning null leaves that section out of the report.
		 */
		List<String> executeShellCommand(String command, boolean runAsRoot);
	}

	/**
	 * Each setter changes the single report created here, and build hands back that same object,
	 * so setters called after build still change it.
	 */
	public static class Builder {
		private final ErrorReport report;

		public Builder(Context context) {
			report = new ErrorReport(context);
		}

		public Builder setChooserTitle(String title) {
			report.chooserTitle = title;
			return this;
		}

		public Builder setEmailAddress(String address) {
			report.emailAddress = address;
			return this;
		}

		public Builder setEmailSubject(String subject) {
			report.emailSubject = subject;
			return this;
		}

		public Builder setEmailText(String text) {
			report.emailText = text;
			return this;
		}

		public Builder includeRunningProcesses() {
			report.includeRunningProcesses = true;
			return this;
		}

		public Builder includePackages() {
			report.includePackages = true;
			return this;
		}

		public ErrorReport build() {
			return report;
		}
	}

	private final Context context;
	private String chooserTitle;
	private String emailAddress;
	private String emailSubject;
	/**
	 * Starts non-null because send seeds a StringBuilder with it, and that constructor throws on
	 * null.
	 */
	private String emailText = "";
	private boolean includeRunningProcesses;
	private boolean includePackages;

	private ErrorReport(Context context) {
		this.context = context;
	}

	public void send(final Listener listener) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringBuilder text = new StringBuilder(emailText);
				// Sections follow the given text in a fixed order: processes first, then packages.
				if (includeRunningProcesses)
					appendSection(text, "Running processes", listener.executeShellCommand("ps", true));
				if (includePackages)
					appendSection(text, "Packages", listener.executeShellCommand("pm list packages", true));
				return text.toString();
			}

			@Override
			protected void onPostExecute(String text) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("text/plain");
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
				email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
				email.putExtra(Intent.EXTRA_TEXT, text);
				Intent chooser = Intent.createChooser(email, chooserTitle);
				// Needed because context may be a non-Activity context such as the application,
				// and starting an activity from one requires a new task.
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				int result = RESULT_OK;
				try {
					context.startActivity(chooser);
				} catch (ActivityNotFoundException e) {
					result = RESULT_NO_EMAIL_APP;
				}
				// Runs on the main thread exactly once per send, whatever the outcome.
				listener.onResult(result);
			}
		}.execute();
	}

	/** A null answer leaves the section out. */
	private static void appendSection(StringBuilder text, String title, List<String> lines) {
		if (lines == null)
			return;
		// For title Packages and lines a and b, this appends a blank line, the line --- Packages
		// ---, then a and b, each ending in a newline.
		text.append("\n\n--- ").append(title).append(" ---\n");
		for (String line : lines)
			text.append(line).append('\n');
	}
}
