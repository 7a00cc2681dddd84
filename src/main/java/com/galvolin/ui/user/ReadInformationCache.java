/*
 * Keeps a local SQLite record of which messages each user has read, and reads those records back.
 * The constructor opens one writable database handle, and every other method shares it through the
 * database field. Inserting first looks up the user and message pair, so repeated calls leave a
 * single row. Rows are deleted by exact match on their stored expiry text. Each operation catches
 * and logs its own exceptions instead of throwing them.
 */
package com.galvolin.ui.user;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvolin.utils.Debug;

import java.util.HashMap;
import java.util.Map;

public class ReadInformationCache extends SQLiteOpenHelper {

	private SQLiteDatabase database;

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade wipes all stored rows.
	 */
	private static final int DB_VERSION = 2;

	public ReadInformationCache(Context context) {
		super(context, "ReadInformationCacheDB.db", null, DB_VERSION);
		openDatabase();
	}

	public void openDatabase() {
		this.database = getWritableDatabase();
	}

	/**
	 * Only rows whose msg_expire_at text equals time exactly are removed; the values are compared
	 * as strings, not as times, so every other row stays.
	 */
	public void deleteExpired(String time) {
		try {
			String where = "msg_expire_at=?";
			database.delete("readInformation", where, new String[] { time });

		} catch (Exception e) {
			Debug.w("ReadInformationCache", "insert  Failed.");
			Debug.w(e);
		}
	}

	public void insertReadInformation(String uid, String msg_id,
			String msg_expire_at) {

		try {

			Cursor cursor = database
					.rawQuery(
							"select * from readInformation where  user_id  = ? and msg_id = ?",
							new String[] { uid, msg_id });

			// The count is read and the cursor is closed before any insert, so a pair that already
			// exists returns early and never adds a duplicate row.
			boolean exists = cursor.getCount() > 0;
			cursor.close();
			if (exists)
				return;

			// Passing null for the AUTOINCREMENT id makes SQLite assign it; the three values fill
			// user_id, msg_id and msg_expire_at in table column order.
			database.execSQL("INSERT INTO readInformation VALUES(null, ?, ?,?)",
					new Object[] { uid, msg_id, msg_expire_at });

		} catch (Exception e) {
			Debug.w("ReadInformationCache", "insert  Failed.");
			Debug.w(e);
		}
	}

	/**
	 * Builds a map keyed by the row id as text (row 7 becomes key "7"), with a MessageInfo for
	 * each row. The map is empty when the user has no rows, but the method returns null if the
	 * query fails.
	 */
	public Map<String, Object> queryReadInformations(String uid) {
		Map<String, Object> informations = new HashMap<String, Object>();
		try {

			Cursor cursor = database.rawQuery(
					"select * from readInformation where  user_id  = ?",
					new String[] { uid });

			Debug.e("js readInformation", "getCount=" + cursor.getCount());

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String user_id = cursor.getString(cursor
						.getColumnIndex("user_id"));
				String msg_id = cursor.getString(cursor
						.getColumnIndex("msg_id"));
				String msg_expire_at = cursor.getString(cursor
						.getColumnIndex("msg_expire_at"));

				MessageInfo info = new MessageInfo(id, user_id, msg_id,
						msg_expire_at);

				informations.put("" + id, info);
			}
			cursor.close();

		} catch (Exception e) {
			Debug.w("ReadInformationCache", "insert  Failed.");
			Debug.w(e);
			return null;
		}
		return informations;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE IF NOT EXISTS readInformation(" + "id "
				+ "INTEGER PRIMARY KEY AUTOINCREMENT, " + "user_id "
				+ "TEXT NOT NULL, " + "msg_id "
				+ "TEXT NOT NULL, "+ "msg_expire_at "
				+ "TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Debug.d("ReadInformationCache", "DataBase onUpgrade : from  "
				+ oldVersion + " to " + newVersion);
		// Upgrading throws away every stored read record; onCreate then rebuilds the empty table.
		db.execSQL("DROP TABLE " + "readInformation");

		onCreate(db);
	}

}
