package cn.com.bravono.taxi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存的简单键值 (SharedPreferences "local_cache")
 */
public class LocalPreferences {
	private static LocalPreferences instance;
	private final SharedPreferences prefs;

	private LocalPreferences(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("local_cache", Context.MODE_PRIVATE);
	}

	public static synchronized LocalPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new LocalPreferences(context);
		}
		return instance;
	}

	public void saveCacheString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getCacheString(String key) {
		return prefs.getString(key, null);
	}

	public int getCacheInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void saveCahceInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public long getCacheLong(String key) {
		return prefs.getLong(key, 0L);
	}

	public void saveCahceLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
