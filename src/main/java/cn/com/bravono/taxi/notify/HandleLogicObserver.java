/*
 * Handles an order taken by another driver: removes it from the pending list by bookId, sets the
 * removed object's state and flags, then sends a broadcast without a permission and republishes
 * the order as book_state_change_UI. If no pending order matches, nothing is sent; errors are
 * printed and dropped.
 */
package cn.com.bravono.taxi.notify;

import android.content.Intent;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

/** 订单已被其他司机接走: 从待接列表移除, 通知列表刷新 */
public class HandleLogicObserver implements EventObserver {
	final String TAG = "HandleLogicObserver";

	@Override
	public void update(Object data) {
		try {
			JSONObject jobj = (JSONObject) data;
			ETLog.d(TAG, "handle:" + jobj);
			BookBean book = TaxiApp.bds.removePendingBookById(jobj.getLong("bookId"));
			if (book == null) {
				return;
			}
			book.setBookState(jobj.getInt("bookState"));
			book.setBookFlags(jobj.getLong("bookFlags"));

			TaxiApp.getInstance().sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));
			EventBus.getInstance().notifyObservers("book_state_change_UI", book);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
