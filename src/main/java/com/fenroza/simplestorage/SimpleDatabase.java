/*
 * Keeps a SQLite database whose schema a subclass describes as SimpleDatabaseTable objects. open
 * asks onCreateTables for the descriptions and builds a SQLiteOpenHelper whose create, upgrade and
 * downgrade callbacks all run createMissing. It then keeps the opened database for the protected
 * row helpers. Those helpers use mDatabase, so they need open to have run and fail after close.
 * Rows go in and come out as ContentValues.
 */
package com.fenroza.simplestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SQLite database whose tables are described by the subclass in onCreateTables. Tables and
 * columns that are missing are created on open, also after a version change, so stored rows stay.
 */
public abstract class SimpleDatabase {

	private final Context mContext;
	private final String mName;
	private final int mVersion;
	/**
	 * Replaced on each open before the helper can call createMissing, which reads it.
	 */
	private ArrayList<SimpleDatabaseTable> mTables;
	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;

	/** True while the database is open. */
	protected boolean mInitialized = false;

	public SimpleDatabase(Context context, String name, int version) {
		mContext = context;
		mName = name;
		mVersion = version;
	}

	/** Describes the tables; runs on every open. */
	public abstract ArrayList<SimpleDatabaseTable> onCreateTables();

	public void open(boolean writable) {
		mTables = onCreateTables();
		// SQLiteOpenHelper runs these only when the file is new or its stored version differs from
		// mVersion. A changed description therefore reaches an existing file only together with a
		// version change.
		mHelper = new SQLiteOpenHelper(mContext, mName, null, mVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createMissing(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				createMissing(db);
			}

			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				createMissing(db);
			}
		};
		mDatabase = writable ? mHelper.getWritableDatabase() : mHelper.getReadableDatabase();
		mInitialized = true;
	}

	public void close() {
		// Calling close before open only resets the fields.
		if (mHelper != null)
			mHelper.close();
		mHelper = null;
		mDatabase = null;
		mInitialized = false;
	}

	private void createMissing(SQLiteDatabase db) {
		for (SimpleDatabaseTable table : mTables) {
			db.execSQL(table.createSql());
			Set<String> columns = new HashSet<String>();
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + table.getName() + ")", null);
			while (cursor.moveToNext())
				columns.add(cursor.getString(cursor.getColumnIndex("name")));
			cursor.close();
			for (Map.Entry<String, SimpleDatabaseTable.FieldType> field : table.getFields().entrySet()) {
				if (!columns.contains(field.getKey()))
					db.execSQL("ALTER TABLE " + table.getName() + " ADD COLUMN " + field.getKey() + " "
							+ SimpleDatabaseTable.sqlType(field.getValue()));
			}
		}
	}

	private static String where(String where) {
		// Null and empty both become null, which SQLite treats as no WHERE clause, so the call
		// touches every row.
		return where == null || where.isEmpty() ? null : where;
	}

	/** Returns the new row's Id. */
	protected long addValues(SimpleDatabaseTable table, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row could not be added.
		return mDatabase.insert(table.getName(), null, values);
	}

	/** An empty where clause removes every row. */
	protected int removeValues(SimpleDatabaseTable table, String where, String[] args) {
		return mDatabase.delete(table.getName(), where(where), args);
	}

	protected int updateValues(SimpleDatabaseTable table, ContentValues values, String where, String[] args) {
		// Returns the number of rows changed.
		return mDatabase.update(table.getName(), values, where(where), args);
	}

	/** One ContentValues a row; NULL columns are left out. */
	protected List<ContentValues> queryValues(SimpleDatabaseTable table, String where, String[] args, String orderBy) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// All columns, Id included, are read. The args fill the where clause's ? placeholders in
		// order.
		Cursor cursor = mDatabase.query(table.getName(), null, where(where), args, null, null, orderBy);
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				String column = cursor.getColumnName(i);
				switch (cursor.getType(i)) {
				// Integers come back as Long and floats as Double, whatever the declared field
				// type.
				case Cursor.FIELD_TYPE_INTEGER:
					row.put(column, cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.put(column, cursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
					row.put(column, cursor.getString(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					row.put(column, cursor.getBlob(i));
					break;
				// NULL values land here, so their key is absent from the row rather than present
				// with null.
				default:
					break;
				}
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}
}
