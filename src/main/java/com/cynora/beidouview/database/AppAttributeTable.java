/*
 * Keeps app-wide settings as key/value rows in the SQLite table appAttribute, where key is the
 * primary key. The put* methods write through a database the caller has already opened, and they
 * use replace, so writing an existing key overwrites its row. The save*, get*, remove and login
 * helpers each open their own DatabaseHelper connection and close it before returning. saveLogin
 * and clearLogin also set the static Settings fields, so the in-memory login state matches what is
 * stored.
 */
package com.cynora.beidouview.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.util.ParseUtils;

public class AppAttributeTable extends BaseTable{
	@Override
	protected String getTableName()
	{
		return "appAttribute";
	}
	protected static final String[] columnNames = {"key", "value"};
	@Override
	protected String[] getColumnNames()
	{
		return columnNames;
	}
	protected static final String[] columnTypes = {"TEXT", "TEXT"};
	@Override
	protected String[] getColumnTypes()
	{
		return columnTypes;
	}
	/**
	 * Matches columnNames by position: key is NOT NULL and value has no constraint.
	 */
	protected static final String[] columnConstraints = {"NOT NULL", ""};
	protected static final String[] indexes = {};
	@Override
	protected String getLogTag()
	{
		return "TableAppAttribute";
	}
	/**
	 * Insert-or-overwrite for one key, and the caller keeps ownership of db and closes it. Returns
	 * the row id, or -1 if the write failed.
	 */
	public static long putDouble(SQLiteDatabase db, String key, double value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.replace("appAttribute", null, values);
	}
	public static long putInt(SQLiteDatabase db, String key, int value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.replace("appAttribute", null, values);
	}
	public static long putLong(SQLiteDatabase db, String key, long value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.replace("appAttribute", null, values);
	}
	public static long putString(SQLiteDatabase db, String key, String value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.replace("appAttribute", null, values);
	}
	/**
	 * ContentValues binds a boolean as the integer 1 or 0, and the TEXT column stores it as text,
	 * so getString reads back "1" or "0", not "true".
	 */
	public static long putBoolean(SQLiteDatabase db, String key, boolean value)
	{
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		return db.replace("appAttribute", null, values);
	}
	/**
	 * Goes through createTable, which drops any existing appAttribute table first, so every stored
	 * attribute is lost.
	 */
	public static void initSchema(SQLiteDatabase db)
	{
		createTable(db, "appAttribute", columnNames, columnTypes, columnConstraints, "key", indexes);
	}
	/**
	 * Removes only the password and keeps LoginUserName. Returns true whether or not the writes
	 * succeed.
	 */
	public static boolean clearLogin(Context context)
	{
		remove(context, "LoginUserPassword");
		saveBoolean(context, "LoginOK", false);
		Settings.loginUserPassword = null;
		Settings.loginOK = false;
		return true;
	}
	/**
	 * The key is matched with SQL LIKE, so % and _ in it act as wildcards. The result is true even
	 * when no row matched, because delete then returns 0.
	 */
	public static boolean remove(Context context, String key)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long ret = db.delete("appAttribute", "key like ?", new String[]{key});
		db.close();
		return ret >= 0;
	}
	public static boolean saveInt(Context context, String key, int val)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = AppAttributeTable.putInt(db, key, val);
		db.close();
		return rowId >= 0;
	}
	public static boolean saveLong(Context context, String key, long val)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = AppAttributeTable.putLong(db, key, val);
		db.close();
		return rowId >= 0;
	}
	public static boolean saveBoolean(Context context, String key, boolean val)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = AppAttributeTable.putBoolean(db, key, val);
		db.close();
		return rowId >= 0;
	}
	/**
	 * Returns null when no row matches. Matching uses LIKE, as remove does, so at most the first
	 * matching row is read.
	 */
	public static String getString(Context context, String key)
	{
		String val = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select value from appAttribute where key like ? limit 0,1",
				new String[]{key});
		if (c.moveToNext())
		{
			val = c.getString(0);
		}
		c.close();
		db.close();
		return val;
	}
	public static boolean saveString(Context context, String key, String val)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = AppAttributeTable.putString(db, key, val);
		db.close();
		return rowId >= 0;
	}
	/**
	 * An absent key passes null to ParseUtils.parseLong, and what that yields is decided there.
	 */
	public static long getLong(Context context, String key)
	{
		return ParseUtils.parseLong(getString(context, key));
	}
	/**
	 * The three saveString/saveBoolean results are ignored, so this returns true even if a write
	 * failed. Settings is updated regardless.
	 */
	public static boolean saveLogin(Context context, String userName, String userPassword)
	{
		saveString(context, "LoginUserName", userName);
		saveString(context, "LoginUserPassword", userPassword);
		saveBoolean(context, "LoginOK", true);
		Settings.loginUserName = userName;
		Settings.loginUserPassword = userPassword;
		Settings.loginOK = true;
		return true;
	}
}
