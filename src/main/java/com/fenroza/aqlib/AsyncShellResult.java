/*
 * Carries the outcome of an AsyncShell task: command output lines, a stored password and a root
 * flag, all unset by default. As a Parcelable it writes and reads the fields in one fixed order:
 * output, password, then the flag as an int; both sides must keep that order.
 */
package com.fenroza.aqlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

class AsyncShellResult implements Parcelable {
	List<String> output;
	String password;
	boolean hasRootAccess;
	
	AsyncShellResult() {
		output = null;
		password = null;
		hasRootAccess = false;
	}

	public boolean hasRootAccess() {
		return hasRootAccess;
	}

	/**
	 * An empty string counts as no password; null, a stored one that could not be read, counts
	 * as one.
	 */
	public boolean hasPassword() {
		return !"".equals(password);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(output);
		out.writeString(password);
		// The boolean travels as 1 or 0, and the reading constructor treats only 1 as true.
		out.writeInt((hasRootAccess ? 1 : 0));
	}

	public static final Parcelable.Creator<AsyncShellResult> CREATOR =
			new Parcelable.Creator<AsyncShellResult>() {
				@Override
				public AsyncShellResult createFromParcel(Parcel in) {
					return new AsyncShellResult(in);
				}

				@Override
				public AsyncShellResult[] newArray(int size) {
					return new AsyncShellResult[size];
				}
			};

	private AsyncShellResult(Parcel in) {
		// createStringArrayList gives back null when a null list was written, so output stays null
		// after a round trip.
		output = in.createStringArrayList();
		password = in.readString();
		hasRootAccess = (in.readInt() == 1);
	}
}
