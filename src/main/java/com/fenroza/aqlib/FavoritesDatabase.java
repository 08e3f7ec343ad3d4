/*
 * Keeps two lists of package names, favorite apps and hidden apps, in a SimpleDatabase named
 * "favorites". Each list has its own table with a single PackageName string column. tableApps and
 * tableHidden are null until onCreateTables has run, so every add, remove and query method depends
 * on it having run first. addApp and addHidden do no look-up of their own before inserting.
 */
package com.fenroza.aqlib;

import android.content.ContentValues;
import android.content.Context;

import com.fenroza.simplestorage.SimpleDatabase;
import com.fenroza.simplestorage.SimpleDatabaseTable;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDatabase extends SimpleDatabase {
	private SimpleDatabaseTable tableApps, tableHidden;
	
	private static final int DATABASE_VERSION = 3;	
	
	public FavoritesDatabase(Context context) {
		super(context, "favorites", DATABASE_VERSION);
	}
	
	/**
	 * Reports the superclass's mInitialized flag.
	 */
	public boolean isOpened() {
		return mInitialized;
	}
	
	@Override
	public ArrayList<SimpleDatabaseTable> onCreateTables() {
		ArrayList<SimpleDatabaseTable> tables = new ArrayList<SimpleDatabaseTable>();
		tableApps = new SimpleDatabaseTable("Apps")
			.addField("PackageName", SimpleDatabaseTable.FieldType.String);
		tableHidden = new SimpleDatabaseTable("Hidden")
			.addField("PackageName", SimpleDatabaseTable.FieldType.String);
		tables.add(tableApps);
		tables.add(tableHidden);
		return tables;
	}

	public long addApp(String packageName) {
		ContentValues values = new ContentValues();
		values.put("PackageName", packageName);
		return addValues(tableApps, values);
	}
	
	public void removeApp(String packageName) {
		// The name is bound as a parameter rather than joined into the clause, and every row that
		// matches is removed.
		removeValues(tableApps, "PackageName=?", new String[] { packageName });
	}
	
	public ArrayList<String> getApps() {
		ArrayList<String> apps = new ArrayList<String>();
		List<ContentValues> values = queryValues(tableApps, null, null, null);
		for (ContentValues v : values) {
			// Rows without the key are skipped, not added as null.
			if (v.containsKey("PackageName")) {
				apps.add((String)v.get("PackageName"));
			}
		}
		return apps;
	}
	
	public boolean queryApp(String packageName) {
		List<ContentValues> values = queryValues(tableApps, "PackageName=?", new String[] { packageName }, null);
		// True for one or more matching rows.
		return values.size() > 0;
	}
	
	public long addHidden(String packageName) {
		ContentValues values = new ContentValues();
		values.put("PackageName", packageName);
		return addValues(tableHidden, values);
	}
	
	public void removeHidden() {
		// Takes no package name; it passes an empty selection and no arguments to removeValues
		// instead of matching one row.
		removeValues(tableHidden, "", null);
	}

	public ArrayList<String> getHidden() {
		ArrayList<String> apps = new ArrayList<String>();
		List<ContentValues> values = queryValues(tableHidden, null, null, null);
		for (ContentValues v : values) {
			// Same read as getApps, but on the Hidden table.
			if (v.containsKey("PackageName")) {
				apps.add((String)v.get("PackageName"));
			}
		}
		return apps;
	}
	
	public boolean queryHidden(String packageName) {
		List<ContentValues> values = queryValues(tableHidden, "PackageName=?", new String[] { packageName }, null);
		return values.size() > 0;
	}	
}
