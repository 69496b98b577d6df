package cn.com.bravono.taxi.util;

import android.content.Context;

import cn.com.bravono.taxi.dao.DaoMaster;
import cn.com.bravono.taxi.dao.DaoSession;

/**
 * 本地数据库 (greenDAO), 全进程共用一个 DaoSession
 */
public class DBManager {
	private static final String DB_NAME = "taxi.db";
	private static DaoSession session;

	public static synchronized DaoSession getSession(Context context) {
		if (session == null) {
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), DB_NAME, null);
			session = new DaoMaster(helper.getWritableDatabase()).newSession();
		}
		return session;
	}
}
