/*
 * Opens the app's SQLite database "beidouview" at schema version 2 and creates all its tables,
 * both the core tables in this package and the mate tables. Creation and upgrade take the same
 * path: onUpgrade drops nothing and reruns createTables on the existing database.
 */
package com.cynora.beidouview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cynora.beidouview.mate.table.BatteryRecord;
import com.cynora.beidouview.mate.table.BeamLogRecord;
import com.cynora.beidouview.mate.table.CachePrefs;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.DataLogger;
import com.cynora.beidouview.mate.table.MateMessageDao;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		// Raising this version number is what makes the platform call onUpgrade on existing
		// installs.
		super(context, "beidouview", null, 2);
	}

	public void createTables(SQLiteDatabase db) {
		Log.i("DatabaseHandler", "createTables");

		AppAttributeTable.initSchema(db);
		UserAttributeTable.createTable(db);
		TerminalTable.createTable(db);
		TerminalStatusTable.createTable(db);
		TerminalLocationTable.createTable(db);
		BraceletDataTable.initSchema(db);
		BDMessageTable.initSchema(db);
		LastBDMessageTable.initSchema(db);
		LocalLocationTable.createTable(db);

		DataLogger.initSchema(db);
		CachePrefs.initSchema(db);
		BatteryRecord.initSchema(db);
		BeamLogRecord.initSchema(db);
		MateMessageDao.initSchema(db);
		ContactDao.initSchema(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("DatabaseHandler", "onCreate");

		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("DatabaseHandler", "onUpgrade");

		// oldVersion and newVersion are not used; every upgrade runs the full table creation
		// again.
		createTables(db);
	}
}
