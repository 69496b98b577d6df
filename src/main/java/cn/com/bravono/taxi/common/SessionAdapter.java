/*
 * SQLite helper that keeps two independent tables. The session table is a string key/value store
 * that get, set, delete and clear work on. The city table is overwritten as a whole by
 * saveCityList. The lookup methods then read it by id, by a two-character name prefix, or by full
 * name to find the plate prefix. Every read opens and closes its own cursor, and every write goes
 * straight to getWritableDatabase().
 */
package cn.com.bravono.taxi.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.bravono.taxi.custom.Cities;

import java.util.HashMap;
import java.util.List;

/**
 * 持久化的会话键值 (登录信息、设置等) 及城市列表, 存于 SQLite "session.db"
 */
public class SessionAdapter extends SQLiteOpenHelper {
	private static final String DB_NAME = "session.db";
	private static final int DB_VERSION = 1;

	/** 省份简称 (车牌首字): 省名 + 简称 */
	private static final String[] PROVINCE_ABBREVIATIONS = { "北京京", "天津津", "河北冀", "山西晋", "内蒙古蒙",
			"辽宁辽", "吉林吉", "黑龙江黑", "上海沪", "江苏苏", "浙江浙", "安徽皖", "福建闽", "江西赣", "山东鲁",
			"河南豫", "湖北鄂", "湖南湘", "广东粤", "广西桂", "海南琼", "重庆渝", "四川川", "贵州贵", "云南云",
			"西藏藏", "陕西陕", "甘肃甘", "青海青", "宁夏宁", "新疆新" };

	public SessionAdapter(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is the primary key, so set() can use replace() to overwrite an existing value
		// instead of adding a second row.
		db.execSQL("CREATE TABLE session (key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("CREATE TABLE city (id INTEGER PRIMARY KEY, provice TEXT, name TEXT, lat INTEGER, lng INTEGER, simple TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String get(String key) {
		Cursor c = getReadableDatabase().rawQuery("SELECT value FROM session WHERE key = ?", new String[] { key });
		try {
			// Returns null both when the key is absent and when the stored value is NULL; callers
			// cannot tell the two apart.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public String get(String key, String def) {
		String value = get(key);
		// def also replaces a stored NULL, not only a missing key.
		return value == null ? def : value;
	}

	public void set(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		// replace() is INSERT OR REPLACE, so setting an existing key deletes the old row and
		// writes the new value.
		getWritableDatabase().replace("session", null, values);
	}

	public void delete(String key) {
		getWritableDatabase().delete("session", "key = ?", new String[] { key });
	}

	/**
	 * 清空会话键值 (城市列表保留)
	 */
	public void clear() {
		getWritableDatabase().delete("session", null, null);
	}

	public void saveCityList(List<Cities.City> list) {
		SQLiteDatabase db = getWritableDatabase();
		// Delete and inserts share one transaction: if any step throws, endTransaction without
		// setTransactionSuccessful rolls back and the previous city list stays intact.
		db.beginTransaction();
		try {
			db.delete("city", null, null);
			for (Cities.City city : list) {
				ContentValues values = new ContentValues();
				values.put("id", city.id);
				values.put("provice", city.provice);
				values.put("name", city.name);
				values.put("lat", city.lat);
				values.put("lng", city.lng);
				values.put("simple", city.cityNameSimple);
				values.put("type", city.type);
				db.replace("city", null, values);
			}
			// Only reached when every row was written; it marks the transaction for commit at
			// endTransaction.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 城市信息, 键为 "_" + 列名大写 (如 "_SIMPLE" 简称); 未知城市返回空表
	 */
	public HashMap<String, String> getCityInfo(String cityId) {
		HashMap<String, String> info = new HashMap<String, String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM city WHERE id = ?", new String[] { cityId });
		try {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Column names become keys such as "_ID", "_PROVICE", "_NAME", "_LAT", "_LNG",
					// "_SIMPLE", "_TYPE"; every value is read back as a string, including the
					// integer columns.
					info.put("_" + c.getColumnName(i).toUpperCase(), c.getString(i));
				}
			}
		} finally {
			c.close();
		}
		return info;
	}

	/**
	 * 由城市名前两字找城市id, 找不到返回 null
	 */
	public String getCityIdBySimple(String simple) {
		// substr(x, 1, 2) takes the first two characters, so "广州市" matches "广州". With no ORDER BY,
		// if several rows match, the row that comes first is not fixed.
		Cursor c = getReadableDatabase().rawQuery("SELECT id FROM city WHERE substr(simple, 1, 2) = ? OR substr(name, 1, 2) = ?",
				new String[] { simple, simple });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * 城市的车牌前缀 (省份简称), 不在城市列表中的名称返回 null
	 */
	public String getCarLicense(String cityName) {
		Cursor c = getReadableDatabase().rawQuery("SELECT provice FROM city WHERE name = ? OR simple = ?",
				new String[] { cityName, cityName });
		try {
			if (c.moveToFirst()) {
				String provice = c.getString(0);
				for (String p : PROVINCE_ABBREVIATIONS) {
					// Each entry is a province name followed by its one-character abbreviation.
					// The name part is used as a prefix test, and the first entry that matches
					// wins. Example: provice "北京市" starts with "北京" from "北京京", so "京" is
					// returned. A null provice, or one that matches no entry, falls through to
					// null.
					if (provice != null && provice.startsWith(p.substring(0, p.length() - 1))) {
						return p.substring(p.length() - 1);
					}
				}
			}
			return null;
		} finally {
			c.close();
		}
	}
}
