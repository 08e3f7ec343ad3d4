/*
 * Describes a table through chained addField and addForeignKey calls and turns it into a CREATE
 * TABLE IF NOT EXISTS statement. For example, new SimpleDatabaseTable("Apps").addField("Package",
 * FieldType.String) gives CREATE TABLE IF NOT EXISTS Apps (Id INTEGER PRIMARY KEY AUTOINCREMENT,
 * Package TEXT).
 */
package com.fenroza.simplestorage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one table of a SimpleDatabase: its name, its fields and foreign keys. Every table
 * also gets an "Id INTEGER PRIMARY KEY AUTOINCREMENT" column, which is not added as a field: the
 * id of a removed row is never handed out again.
 */
public class SimpleDatabaseTable {

	public enum FieldType {
		String,
		Integer
	}

	private final String mName;
	private final Map<String, FieldType> mFields = new LinkedHashMap<String, FieldType>();
	private final List<String> mForeignKeys = new ArrayList<String>();

	public SimpleDatabaseTable(String name) {
		mName = name;
	}

	public SimpleDatabaseTable addField(String name, FieldType type) {
		// Adding a name twice replaces its type but keeps its first position.
		mFields.put(name, type);
		return this;
	}

	public SimpleDatabaseTable addForeignKey(String field, String table, String refField) {
		// This is constraint text only and appears only in createSql, so a table that already
		// exists never gains it.
		mForeignKeys.add("FOREIGN KEY(" + field + ") REFERENCES " + table + "(" + refField + ")");
		return this;
	}

	public String getName() {
		return mName;
	}

	Map<String, FieldType> getFields() {
		return mFields;
	}

	static String sqlType(FieldType type) {
		// Any type other than Integer maps to TEXT.
		return type == FieldType.Integer ? "INTEGER" : "TEXT";
	}

	String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mName + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<String, FieldType> field : mFields.entrySet())
			sql.append(", ").append(field.getKey()).append(' ').append(sqlType(field.getValue()));
		for (String foreignKey : mForeignKeys)
			sql.append(", ").append(foreignKey);
		return sql.append(')').toString();
	}
}
