package de.lannetix.flyutils.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Asset cache
 */
public class AssetCache
{
	private static String tag = "Asset";
	private static LruCache<String, Bitmap> bitmapCache;    // sync cache with size in kb

	static
	{
		// construct cache
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// maxMemory is in KB, for example a 256 MB heap gives 262144 KB and a cache limit of 32768
		// KB.
		final int cacheSize = maxMemory / 8;    // use 1/8 of the available memory for the cache
		bitmapCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(String key, Bitmap bitmap)
			{
				// The cache size will be measured in kilobytes rather than number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Convert a filename and add additional filename suffix
	 * @param fileName As Name
	 * @param suffix Additional suffix to use
	 * @return Converted filename
	 */
	public static String addSuffix(String fileName, String suffix)
	{
		String retName = fileName;
		// suffix must not be null, and an empty suffix returns fileName unchanged. For example,
		// "logo.png" with "small" gives "logo_small.png", and "logo" with no dot gives
		// "logo_small.logo".
		if(!suffix.equals(""))
		{
			String[] splitUp = fileName.split("\\.");
			String extension = splitUp[splitUp.length-1];
			retName = retName.replace("."+extension, "");
			retName += "_"+suffix+"."+extension;
		};
		return retName;
	}
}
