package com.lanrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database file named db: an absolute path as it is, a plain name in the app's
 * databases folder.
 */
public class GDBHelper {
	Context context;
	String db;

	public GDBHelper(Context context, String db) {
		this.context = context;
		this.db = db;
	}

	public SQLiteDatabase getDatabase() {
		return SQLiteDatabase.openDatabase(context.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}
}
