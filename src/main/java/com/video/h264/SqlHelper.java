/*
 * Keeps the device list in one SQLite table at dbPath, one row per record name. Every public
 * method goes through db(), which opens the file and creates the table on first use or after
 * close. Callers may therefore create an instance, call any method and then close it. The record
 * name is the primary key, so names are unique.
 */
package com.video.h264;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

// the device store: one row a device in one database file at a fixed place (no Context needed)
public class SqlHelper
{
	public static String dbPath = "/data/data/jaldara.com/databases/device.db";
	private static final String TABLE = "device";
	private static final String[] COLUMNS = { "recordname", "user", "password", "host", "port", "chanDefault",
			"chanTotal", "alarmOpen", "alarmCount", "deviceInfo", "veri", "version", "autoid" };
	private SQLiteDatabase mDb = null;

	public SqlHelper()
	{
	}

	/**
	 * A closed handle reopens too, so calls made after close() still work. mkdirs lets the first
	 * open create the databases folder.
	 */
	private SQLiteDatabase db()
	{
		if (mDb == null || !mDb.isOpen()) {
			File f = new File(dbPath);
			f.getParentFile().mkdirs();
			mDb = SQLiteDatabase.openOrCreateDatabase(f, null);
			mDb.execSQL("create table if not exists " + TABLE + " (recordname text primary key, user text,"
					+ " password text, host text, port integer, chanDefault integer, chanTotal integer,"
					+ " alarmOpen integer, alarmCount integer, deviceInfo text, veri integer,"
					+ " version integer, autoid text)");
		}
		return mDb;
	}

	// the record names, or null when there are none
	public String[] getList()
	{
		Cursor cur = db().query(TABLE, new String[] { "recordname" }, null, null, null, null, "rowid");
		String[] names = null;
		if (cur.getCount() > 0) {
			names = new String[cur.getCount()];
			for (int i = 0; cur.moveToNext(); i++)
				names[i] = cur.getString(0);
		}
		cur.close();
		return names;
	}

	// all 13 columns of the rows the where text selects
	public Cursor getCursor(String where)
	{
		// where is raw SQL with no arguments, and null selects every row. The caller must close
		// the returned cursor.
		return db().query(TABLE, COLUMNS, where, null, null, null, "rowid");
	}

	public boolean query(String name)
	{
		Cursor cur = db().query(TABLE, new String[] { "recordname" }, "recordname=?", new String[] { name }, null,
				null, null);
		boolean found = cur.getCount() > 0;
		cur.close();
		return found;
	}

	public void insert(ContentValues values)
	{
		// insertOrThrow throws SQLException when the record name already exists.
		// EyeDeviceManager.saveStore checks with query first for that reason.
		db().insertOrThrow(TABLE, null, values);
	}

	public void update(String name, ContentValues values)
	{
		db().update(TABLE, values, "recordname=?", new String[] { name });
	}

	public void delete(String name)
	{
		db().delete(TABLE, "recordname=?", new String[] { name });
	}

	public void close()
	{
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
}
