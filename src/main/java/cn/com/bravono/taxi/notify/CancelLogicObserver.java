/*
 * Applies a passenger cancel to a known order: looks the order up by bookId in TaxiApp.bds, copies
 * the new state and flags onto that object, then sends a broadcast and republishes the order as
 * book_state_change_UI. Unknown orders are ignored, and any error, including data that is not a
 * JSONObject, is printed and swallowed.
 */
package cn.com.bravono.taxi.notify;

import android.content.Intent;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

/** 乘客取消订单: 更新订单状态, 通知列表刷新 */
public class CancelLogicObserver implements EventObserver {
	final String TAG = "CancelLogicObserver";

	@Override
	public void update(Object data) {
		try {
			JSONObject jobj = (JSONObject) data;
			ETLog.d(TAG, "handle:" + jobj);
			long bookId = jobj.getLong("bookId");
			BookBean book = TaxiApp.bds.getById(bookId);
			if (book == null) {
				return;
			}
			book.setBookState(jobj.getInt("bookState"));
			book.setBookFlags(jobj.getLong("bookFlags"));

			Intent intent = new Intent("cn.com.bravono.taxi.book.cancel");
			// Only receivers holding this permission get the broadcast.
			TaxiApp.getInstance().sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
			EventBus.getInstance().notifyObservers("book_state_change_UI", book);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
