/*
 * Stores and reads LifeCycleItem rows through LifeCycleDbHelper, opening the writable database
 * lazily on the first call and keeping it until close. Each row holds the item's type, its time as
 * text and its key-value map as JSON. queryLatest rebuilds an item from those three columns.
 */
package lifecycle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;

public class LifeCycleLogDb {
	LifeCycleDbHelper dbHelper;
	SQLiteDatabase database;

	public LifeCycleLogDb(Context context) {
		this.dbHelper = new LifeCycleDbHelper(context);
	}

	public boolean clearAll() {
		ensureDatabase();
		String sql = "DELETE FROM LifeCycle";
		database.execSQL(sql);
		return true;
	}

	public boolean insertItem(LifeCycleItem item) {
		ensureDatabase();
		ContentValues values = new ContentValues();
		values.put("type", item.getType());
		// Timestamp text is written in local time, and LifeCycleItem.setTimestamp parses it back
		// when the row is read.
		values.put("timestamp", "" + new Timestamp(item.getTimestamp()));
		values.put("data", item.toJson());

		database.insert("LifeCycle", null, values);
		return true;
	}

	public LifeCycleItem queryLatest() {
		ensureDatabase();
		String[] columns = { "type", "timestamp", "data" };

		// Orders rows by the stored time text, descending, so moveToFirst lands on the row whose
		// text sorts highest.
		Cursor cursor = database.query("LifeCycle", columns, null, null, null,
				null, "timestamp DESC");
		boolean hasCursor = cursor.moveToFirst();

		if (hasCursor) {
			LifeCycleItem item = new LifeCycleItem();

			String type = cursor.getString(cursor.getColumnIndex("type"));
			String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
			String data = cursor.getString(cursor.getColumnIndex("data"));
			// The cursor is closed before parsing, so every value is copied out first.
			cursor.close();

			item.setTimestamp(timestamp);
			item.setType(type);
			item.parseJson(data);

			return item;
		}

		// An empty table yields null, so callers must check the result.
		cursor.close();
		return null;
	}

	public void ensureDatabase() {
		if (database == null) {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * This requires a database already opened by an earlier call.
	 */
	public void close() {
		database.close();
	}
}
