/*
 * Creates and versions the SQLite database that holds the LifeCycle table, where each row stores
 * an event type, its time as text and JSON data.
 */
package lifecycle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LifeCycleDbHelper extends SQLiteOpenHelper {
	public LifeCycleDbHelper(Context context) {
		// Schema version 1; opening a file with a lower stored version runs onUpgrade.
		super(context, "MileVioLog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE LifeCycle (id INTEGER PRIMARY KEY,type TEXT,timestamp TIMESTAMP,data TEXT )";
		db.execSQL(sql);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Defers to SQLiteOpenHelper, whose default downgrade throws, so an older schema version
		// cannot open a newer file.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops every stored row and rebuilds the empty table through onCreate.
		String sql = "DROP TABLE IF EXISTS LifeCycle";
		db.execSQL(sql);
		onCreate(db);
	}
}
