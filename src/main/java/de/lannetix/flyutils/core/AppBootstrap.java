package de.lannetix.flyutils.core;

import android.content.Context;
import android.util.Log;

import de.lannetix.flyutils.database.DatabaseManager;

/**
 * Bootstrap loader
 */
public class AppBootstrap
{
	private static String tag = "Fly";
	public static DatabaseManager manager;                  // database manager
	private static boolean initialized = false;	            // app init complete?

	/**
	 * Calculates pixel value from dpi canvas
	 * @param dp Virtual value in dp
	 * @param context Application context (for the resolution)
	 * @return pixel value
	 */
	public static int dpToPx(int dp, Context context)
	{
		// The scale is 1.0 at 160 dpi, so 480 dpi gives 3.0 and 10 dp becomes 30 px. The cast
		// drops any fraction.
		float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
		return (int) (dp * scale);
	}

	/**
	 * Initialize app
	 */
	public static void init(Context context)
	{
		// Only the first complete run does the work. The flag is set only after every step below
		// has finished.
		if(initialized)
			return; // already done

		// the app has to define its screen type as string resource
		int id = context.getResources().getIdentifier("screen_type", "string", context.getPackageName());
		// getIdentifier returns 0 for a missing resource, and then the whole process exits.
		if(id == 0)
		{
			Log.e(tag, "context.getPackageName(): " + context.getPackageName());
			Log.e(tag, "!!!!!!!!!!!!!!!!!!!!!!!! screen_type not set: " + id + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			System.exit(-1);
		};

		// initialize database manager
		initManager(context);

		// use english by default
		Translations.loadTranslations(context, "en");

		// initialization complete
		initialized = true;
	}

	/**
	 * Initialize or re-initialize database manager
	 */
	public static void initManager(Context context)
	{
		// This must run before Translations.loadTranslations, which reads manager.defaultDatabase.
		manager = new DatabaseManager();
		manager.initialize(context);
	}
}
