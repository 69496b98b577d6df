/*
 * Singleton that init installs as the process-wide default handler; on a crash it writes the stack
 * trace to a timestamped log under Util.storePath, then passes the throwable to the handler that
 * was installed before.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.util.Log;

import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.Util;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 未捕获异常: 把异常写入 storePath 下的 crash 日志, 再交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Saved before replacing it so the platform's crash handling still runs after the log is
		// written.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(Util.storePath + "crash_" + TimeTool.f.format(new Date()) + ".log"));
			ex.printStackTrace(out);
		} catch (Throwable e) {
			Log.e(TAG, "写入崩溃日志失败", e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
