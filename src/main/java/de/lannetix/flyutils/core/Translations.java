/*
 * Loads the UI strings for the user's chosen language from the app's default database into a
 * static map keyed as namespace::id. loadTranslations needs AppBootstrap.manager to exist, and
 * AppBootstrap.init creates it before calling this method.
 */
package de.lannetix.flyutils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import de.lannetix.flyutils.database.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations
 */
public class Translations
{
	private static String tag = "I18n";
	private static Map<String,String> strings = new HashMap<String, String>();

	public String key = "";
	public String value = "";

	/**
	 * Load translations from DB based on language
	 */
	public static void loadTranslations(Context context, String defaultLang)
	{
		// get current language
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The language comes from the langIso setting, default en; defaultLang is used only as a
		// per-row fallback.
		String lang = prefs.getString("langIso", "en");
		if(AppBootstrap.manager.defaultDatabase != null)
		{
			// With no default database set, or an empty name, the method returns and strings keeps
			// what it held before.
			if(AppBootstrap.manager.defaultDatabase.equals(""))
				return;
			// open DB
			DatabaseHelper dbh = AppBootstrap.manager.getDatabase(AppBootstrap.manager.defaultDatabase, context);
			// get all strings
			strings.clear();
			Cursor csr = dbh.query("SELECT * FROM OBJ_F5C4A513");
			if (csr != null)
			{
				// loop through all elements
				csr.moveToFirst();
				// An empty result leaves the cursor after the last row at once, so the map stays
				// empty after the clear.
				while (!csr.isAfterLast())
				{
					// read one row
					String str_id = csr.getString(csr.getColumnIndex("id"));
					String str_ns = csr.getString(csr.getColumnIndex("ns"));
					String str_lang = csr.getString(csr.getColumnIndex("str[" + lang + "]"));
					// A row with no text in the chosen language falls back to defaultLang; e.g.
					// lang de with str[de] empty and str[en] set to OK stores OK under ns::id.
					if(str_lang == null || str_lang.isEmpty())
					{
						str_lang = csr.getString(csr.getColumnIndex("str[" + defaultLang + "]"));
					};
					// store under namespace::id
					strings.put(str_ns+"::"+str_id, str_lang);
					// iterate
					csr.moveToNext();
				}

				// done
				csr.close();
			};

			// close db
			dbh.close();
		}
	}
}
