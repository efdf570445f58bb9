/*
 * Registers the app's bundled SQLite databases from resources, copies each from assets into
 * dataDir/databases when no copy is there yet, and hands out DatabaseHelper objects for them by
 * key. initialize must run before getDatabase or installDatabase, since both look names up in the
 * map it fills.
 */
package de.lannetix.flyutils.database;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import de.lannetix.flyutils.download.FileCopier;

public class DatabaseManager {

	private static String TAG = DatabaseManager.class.getSimpleName();
	
	public String classPackage;
	public String defaultDatabase;
	
	private Map<String, String> databaseFiles = new HashMap<>();
	
	public DatabaseHelper getDatabase(String key, Context context){
		String name = databaseFiles.get(key);
		return new DatabaseHelper(context,name);
	}

	public void initialize(Context context){
		Context appContext = context.getApplicationContext();
		String packageName = appContext.getPackageName();
		Resources res = appContext.getResources();
		
		int dbs =res.getIdentifier("dbs","array", packageName);
		String[] dbNameArray = res.getStringArray(dbs);
		Boolean defaultSet = true;
		for(String element : dbNameArray){
			// Example: "flights.db" gets key "flights", "a.b.db" gets key "a", and a name without
			// a dot is its own key. A later element with the same key replaces the earlier map
			// entry.
			String[] spl = element.split(Pattern.quote("."));
			databaseFiles.put(spl[0], element);
			// Set first db as default
			if(defaultSet){
				defaultDatabase = spl[0];
				defaultSet = false;
			}
			installDatabase(appContext, spl[0],false);
		}
		
		int odbClassPackage =res.getIdentifier("odbClassPackage","string", packageName);
		this.classPackage = res.getString(odbClassPackage);
	}
	
	public void installDatabase(Context context, String key, boolean overwrite){
		String fileName = databaseFiles.get(key);
		Log.i(TAG, "checkDatabaseInstalled: "+key);
		try {
			InputStream is = context.getAssets().open(fileName);
			String outfile = context.getApplicationInfo().dataDir + File.separator + "databases"
					+ File.separator + fileName;
			FileCopier copier = new FileCopier(context);
			File file = new File(outfile);
			// An existing copy is kept unless overwrite is true, so initialize never replaces an
			// installed database.
			if(overwrite || !file.exists()){
				// A copy that fails midway leaves no part of the file, so the next start copies again.
				if(!copier.copyStream(is, file)){
					file.delete();
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
