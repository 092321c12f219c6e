/*
 * Provides one shared writable SQLite database, version 1, and creates its filetree table the
 * first time the file is made. getDb builds it lazily. Because getDb is synchronized, simultaneous
 * first calls share one instance, and the context matters only on that first call.
 */
package com.midanex.mega;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

	private static String dbName = "mega.db.sqlite";
	private static int dbVersion = 1;

	private DbHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	public static SQLiteDatabase instance;

	public synchronized static SQLiteDatabase getDb(Context context) {
		if(instance == null) {
			// Only the database is kept; the helper object is not stored.
			instance = new DbHelper(context).getWritableDatabase();
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each filetree row stores a node's name, hash, parent, size, type, key blob, timestamp
		// and attribute text.
		String sql = "CREATE TABLE `filetree` ("
				+ "`_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "`name` TEXT, "
				+ "`hash` TEXT, "
				+ "`parent` TEXT, "
				+ "`size` INTEGER, "
				+ "`type` INTEGER, "
				+ "`key` BLOB, "
				+ "`timestamp` INTEGER, "
				+ "`file_attribute` TEXT "
				+ ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static void log(String message){
		Util.log("DbHelper", message);
	}

}
