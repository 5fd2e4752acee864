/*
 * Keeps one scan result per app in an SQLite table named "record", with packageName as the primary
 * key, behind a lazily created shared instance. getInstance must run before the constructor,
 * because it sets the file path and builds the create statement that the constructor uses.
 * RecordToValues and ValuseToRecord convert between Record objects and rows, and every query and
 * write method goes through them. sync prunes rows whose APK file has gone, and Uninit closes the
 * handle so that the next getInstance reopens the file.
 */
package com.elmeza.antivirus;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecordDatabase {

	private static final String DATABASE_NAME = "record";
	private static volatile RecordDatabase sLocalDatabase = null;
	private static String sDataBasePath = null;
	private static String sCreateTableString = null;
	/**
	 * Maps each column name to its SQL type clause. Because packageName is the primary key,
	 * inserting a package that already has a row fails, and SQLiteDatabase.insert then returns -1
	 * instead of adding a duplicate.
	 */
	private static final Map<String, String> sColumnInfo = new HashMap<String, String>() {
		{
			put("certificate", "text");
			put("dexSha1", "text");
			put("filePath", "text");
			put("imageBytes", "blob");
			put("label", "text");
			put("md5", "text");
			put("packageName", "text primary key");
			put("virusName", "text");
			put("safeType", "text");
		}
	};

	/**
	 * The names come out in HashMap iteration order, not in the order they were put; this is
	 * harmless because every read looks columns up by name.
	 */
	private static final String[] sColumnNames = sColumnInfo.keySet().toArray(
			new String[sColumnInfo.size()]);

	// A table that exists but lacks the safeType column is from an old version
	private boolean isOldVersion() {
		boolean isOld = true;
		Cursor cursor = mSQLiteDB
				.rawQuery(
						String.format(
								"select sql from sqlite_master where type = 'table' and name = '%s'",
								DATABASE_NAME), null);
		// No row in sqlite_master means the table does not exist yet, so there is nothing to drop.
		// Otherwise a LIMIT 0 query returns no rows but still exposes the column names, which is
		// enough to check for safeType.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			cursor = mSQLiteDB.rawQuery("SELECT * FROM " + DATABASE_NAME
					+ " LIMIT 0", null);
			if (cursor == null
					|| cursor.getColumnIndex("safeType") != -1) {
				isOld = false;
			}
		} else {
			isOld = false;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isOld;
	}

	/**
	 * Dropping the table before running the create statement lets "if not exists" rebuild it with
	 * the current columns; rows kept under the older layout are lost.
	 */
	private RecordDatabase() {
		mSQLiteDB = SQLiteDatabase.openOrCreateDatabase(sDataBasePath, null);
		if (isOldVersion()) {
			mSQLiteDB.execSQL("drop table " + DATABASE_NAME);
		}
		mSQLiteDB.execSQL(sCreateTableString);
		MyLog.d("RecordDatabase", sCreateTableString);
		MyLog.d("RecordDatabase", sColumnNames.toString());
	}

	/**
	 * Builds the create statement on first use. For example, two entries would produce "create
	 * table if not exists record(a text,b blob," and the last character is then turned into ')'.
	 */
	public static RecordDatabase getInstance() {
		if (sLocalDatabase == null) {
			sDataBasePath = MyApplication.sFilesDir + "/record.db";
			StringBuilder builder = new StringBuilder("create table if not exists "
					+ DATABASE_NAME + "(");
			for (String c : sColumnInfo.keySet()) {
				builder.append(String.format("%s %s,", c, sColumnInfo.get(c)));
			}
			// The map is never empty, so the string always ends in a comma that can be
			// overwritten.
			builder.setCharAt(builder.length() - 1, ')');
			sCreateTableString = builder.toString();
			sLocalDatabase = new RecordDatabase();
		}
		return sLocalDatabase;
	}

	private ContentValues RecordToValues(Record record) {
		ContentValues result = new ContentValues();
		result.put("certificate", record.certificate);
		result.put("dexSha1", record.dexSha1);
		result.put("filePath", record.filePath);
		result.put("imageBytes", record.imageBytes);
		result.put("label", record.label);
		result.put("md5", record.md5);
		result.put("packageName", record.packageName);
		result.put("virusName", record.virusName);
		result.put("safeType", record.safeType);

		return result;
	}

	/**
	 * Null columns come back as null fields; the icon drawable is rebuilt only when image bytes
	 * were stored.
	 */
	private Record ValuseToRecord(Cursor cursor) {
		Record result = new Record();
		result.certificate = cursor.getString(cursor.getColumnIndex("certificate"));
		result.dexSha1 = cursor.getString(cursor.getColumnIndex("dexSha1"));
		result.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
		result.imageBytes = cursor.getBlob(cursor.getColumnIndex("imageBytes"));
		result.label = cursor.getString(cursor.getColumnIndex("label"));
		result.md5 = cursor.getString(cursor.getColumnIndex("md5"));
		result.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
		result.virusName = cursor.getString(cursor.getColumnIndex("virusName"));
		result.safeType = cursor.getString(cursor.getColumnIndex("safeType"));
		if (result.imageBytes != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(result.imageBytes, 0,
					result.imageBytes.length);
			result.img = new BitmapDrawable(bmp);
		}
		return result;
	}

	/**
	 * Clearing the static reference makes the next getInstance open a new handle rather than reuse
	 * a closed one.
	 */
	public static void Uninit() {
		if (sLocalDatabase != null) {
			sLocalDatabase.mSQLiteDB.close();
		}
		sLocalDatabase = null;
	}

	public boolean existRecord(String packageName) {
		Cursor cursor = mSQLiteDB.query(DATABASE_NAME, sColumnNames,
				"packageName=?", new String[] { packageName }, null, null, null);
		// On a fresh cursor, moveToNext is true exactly when at least one row matched.
		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

	public Record getRecord(String packageName) {
		Record result = null;
		Cursor cursor = mSQLiteDB.query(DATABASE_NAME, sColumnNames,
				"packageName=?", new String[] { packageName }, null, null, null);
		if (cursor.moveToNext()) {
			result = ValuseToRecord(cursor);
		}
		cursor.close();
		return result;
	}

	/**
	 * Matches rows by packageName only; if no row exists, nothing is written and no row is
	 * inserted.
	 */
	public void updateRecord(Record record) {
		MyLog.d("RecordDatabase", "updateRecord:" + record.packageName);
		mSQLiteDB.update(DATABASE_NAME, RecordToValues(record), "packageName=?",
				new String[] { record.packageName });
	}

	public void addRecord(Record record) {
		MyLog.d("RecordDatabase", "addRecord:" + record.packageName);
		mSQLiteDB.insert(DATABASE_NAME, null, RecordToValues(record));
	}

	/**
	 * Packages that already have a row are skipped and keep their stored values. Each record costs
	 * one lookup query plus at most one insert.
	 */
	public void addRecords(Collection<Record> records) {
		if (records.size() != 0) {
			for (Record record : records) {
				if (!existRecord(record.packageName)) {
					MyLog.d("RecordDatabase", "addRecords:" + record.packageName);
					mSQLiteDB.insert(DATABASE_NAME, null, RecordToValues(record));
				}
			}
		}
	}

	public void removeRecord(Record record) {
		removeRecord(record.packageName);
	}

	public void removeRecord(String packageName) {
		MyLog.d("RecordDatabase", "removeRecord:" + packageName);
		mSQLiteDB.delete(DATABASE_NAME, "packageName=?",
				new String[] { packageName });
	}

	/**
	 * Checks each package for a row before deleting, so only packages that are present are deleted
	 * and logged.
	 */
	public void removeRecords(Collection<Record> records) {
		if (records.size() != 0) {
			for (Record record : records) {
				if (existRecord(record.packageName)) {
					MyLog.d("RecordDatabase", "removeRecords:"
							+ record.packageName);
					mSQLiteDB.delete(DATABASE_NAME, "packageName=?",
							new String[] { record.packageName });
				}
			}
		}
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives 0.
	 */
	public int size() {
		Cursor cursor = mSQLiteDB.rawQuery(
				"select count(*) from " + DATABASE_NAME, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * String.valueOf turns a null type into the text "null", so a null argument counts rows
	 * holding that literal text rather than passing a null bind value.
	 */
	public int getCountByType(String type) {
		Cursor cursor = mSQLiteDB.rawQuery("select count(*) from "
				+ DATABASE_NAME + " where safeType=?",
				new String[] { String.valueOf(type) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public List<Record> getRecordList(String type) {
		List<Record> result = new LinkedList<Record>();
		Cursor cursor = mSQLiteDB.query(DATABASE_NAME, sColumnNames,
				"safeType=?", new String[] { type }, null, null, null);
		while (cursor.moveToNext()) {
			result.add(ValuseToRecord(cursor));
		}
		cursor.close();
		return result;
	}

	public List<Record> getRecordList() {
		List<Record> result = new LinkedList<Record>();
		Cursor cursor = mSQLiteDB.query(DATABASE_NAME, sColumnNames, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			result.add(ValuseToRecord(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * The whole list is loaded before any row is deleted, so the deletions cannot disturb the
	 * loop; for example, the row of an uninstalled app whose sourceDir was removed is dropped.
	 */
	public void sync() {
		List<Record> records = getRecordList();
		for (Record record : records) {
			if (!new File(record.filePath).exists()) {
				removeRecord(record);
			}
		}
	}

	/**
	 * Opened by the constructor and closed only through Uninit.
	 */
	private SQLiteDatabase mSQLiteDB = null;
}
