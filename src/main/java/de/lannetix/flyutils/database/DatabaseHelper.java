/*
 * Runs raw SQL against one SQLite file at dataDir/databases/<name>, the same place
 * DatabaseManager.installDatabase copies assets to. The connection opens lazily on the first
 * query, or again after close, in read-write mode without a create flag, so a missing file fails
 * instead of being created.
 */
package de.lannetix.flyutils.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * Helfer zur Datenbank-Verwendung
 *
 */
public class DatabaseHelper {

	private final static String TAG = DatabaseHelper.class.getSimpleName();

	private SQLiteDatabase database = null;
	private final String databaseDirectory;
	private final String databaseName;
	private Context context;

	public DatabaseHelper(Context context, String database) {
		this.context = context;
		databaseDirectory = context.getApplicationInfo().dataDir + File.separator + "databases" + File.separator;
		databaseName = database;
	}
	
	/**
	 * Returns a Cursor for the caller to close, or null when opening or the query fails; the error
	 * is only logged.
	 */
	public Cursor query(String sql) {
		try {
			if(database == null || !database.isOpen()) {
				open();
			}
			return database.rawQuery(sql, null);

		} catch (SQLiteException | DatabaseException e) {
			Log.e(TAG, "Error during query: " + sql);
			e.printStackTrace();
		}
		return null;
		
	}

	protected SQLiteDatabase open() throws DatabaseException {
		try {
			database = SQLiteDatabase.openDatabase(databaseDirectory + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
		} catch(SQLiteException e){
			e.printStackTrace();
			throw new DatabaseException("database "+databaseName+" does not exists");
		}
		return database;
	}
	
	public void close(){
		if(database != null) {
			database.close();
		}
	}
	
}
