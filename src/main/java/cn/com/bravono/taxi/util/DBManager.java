/*
 * Keeps one greenDAO session for the process, built on the first getSession.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;

import cn.com.bravono.taxi.dao.DaoMaster;
import cn.com.bravono.taxi.dao.DaoSession;

/**
 * 本地数据库 (greenDAO), 全进程共用一个 DaoSession
 */
public class DBManager {
	private static final String DB_NAME = "taxi.db";
	private static DaoMaster.DevOpenHelper helper;
	private static DaoSession session;
	private static Context appContext; // 会话所属的 Application (宿主里每次安装都是新的)

	public static synchronized DaoSession getSession(Context context) {
		// The session is rebuilt when none exists or the Application context differs from the
		// stored one, closing the previous helper first.
		if (session == null || appContext != context.getApplicationContext()) {
			if (helper != null) {
				helper.close();
			}
			appContext = context.getApplicationContext();
			helper = new DaoMaster.DevOpenHelper(appContext, DB_NAME, null);
			session = new DaoMaster(helper.getWritableDatabase()).newSession();
		}
		return session;
	}
}
