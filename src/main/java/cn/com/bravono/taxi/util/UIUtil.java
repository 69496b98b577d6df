/*
 * Static helpers for finding a list row's on-screen view and for starting an activity without
 * throwing.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

public class UIUtil {
	private static final String TAG = "UIUtil";

	/**
	 * 取列表中第 pos 行当前显示的 view, 不在屏幕上时返回 null
	 */
	public static View getIndexView(AbsListView listView, int pos) {
		// Converts an adapter position to a child index. With pos 12 and first visible 10 the
		// index is 2, and the result is null if fewer than three children are shown.
		int index = pos - listView.getFirstVisiblePosition();
		if (pos < 0 || index < 0 || index >= listView.getChildCount()) {
			return null;
		}
		return listView.getChildAt(index);
	}

	/**
	 * 打开链接, 目标不存在时只记录日志
	 */
	public static void safeOpenLink(Context context, Intent intent) {
		try {
			context.startActivity(intent);
		} catch (Throwable e) {
			Log.e(TAG, "无法打开:" + intent, e);
		}
	}
}
