/*
 * Runs a Callable off the main thread and reports to a LoadCallback on the main thread. The order
 * is onStart, then handle with the result or error with the throwable, then complete in every
 * case. goAsync starts a new thread per task, and goAsyncInPool uses a shared pool of three
 * threads. A null callback turns every report into a no-op, but the task still runs.
 */
package cn.com.bravono.taxi.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务: onStart 在UI线程, call() 在后台线程, handle|error 及 complete 回到UI线程
 */
public class AsyncUtil {
	private static final String TAG = "AsyncUtil";

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);

	public static <T> void goAsync(Callable<T> task, LoadCallback<T> callback) {
		start(callback);
		new Thread(wrap(task, callback)).start();
	}

	public static <T> void goAsyncInPool(Callable<T> task, LoadCallback<T> callback) {
		start(callback);
		pool.execute(wrap(task, callback));
	}

	public static <T> void handle(final LoadCallback<T> callback, final T param) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.handle(param);
			}
		});
	}

	public static void error(final LoadCallback<?> callback, final Throwable e) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The error code comes from ETException; any other throwable is reported with -1.
				callback.error(e, e instanceof ETException ? ((ETException) e).errorCode : -1);
			}
		});
	}

	public static void complete(final LoadCallback<?> callback) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.complete();
			}
		});
	}

	private static void start(final LoadCallback<?> callback) {
		if (callback == null) {
			return;
		}
		// On the main thread onStart runs at once, before the task is submitted. From any other
		// thread it is posted instead and may run after the task has begun.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			callback.onStart();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onStart();
				}
			});
		}
	}

	private static <T> Runnable wrap(final Callable<T> task, final LoadCallback<T> callback) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					handle(callback, task.call());
				} catch (Throwable e) {
					Log.e(TAG, "async task failed", e);
					error(callback, e);
				} finally {
					// Posted after handle or error from the same thread, so on the main looper
					// complete follows them.
					complete(callback);
				}
			}
		};
	}
}
