/*
 * Mutable pair filled once by the constructor; both fields are public and are read or changed
 * directly, with no check on null.
 */
package com.fenroza.aqlib;

/**
 * One line of the quarantine list: the app's label and its package name.
 */
public class QuarantineEntry {
	public String Name;
	public String PackageName;

	public QuarantineEntry(String name, String packageName) {
		Name = name;
		PackageName = packageName;
	}
}
