/*
 * Turns a UDP book-state push into an EventBus event: the body is decoded as UTF-8 JSON and
 * published, with the whole object as data, under a key built from its "state" field, e.g. state 3
 * gives book_state_change_3_LOGIC. Any decode or dispatch error is printed and the push is
 * dropped.
 */
package cn.com.bravono.taxi.notify;

import cn.com.bravono.taxi.common.HeadBean;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.service.UdpChannelService;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

/** 订单状态推送: 按 state 发布 book_state_change_<state>_LOGIC 事件 (在 UDP 接收线程上) */
public class BookStateChangeNotifier implements UdpChannelService.MsgHandleListener {
	final String TAG = "BookStateChangeNotifier";

	public BookStateChangeNotifier(MainService service) {
	}

	@Override
	public void handle(HeadBean head, byte[] body) {
		try {
			JSONObject jobj = new JSONObject(new String(body, "UTF-8"));
			ETLog.d(TAG, "handle:" + jobj);
			EventBus.getInstance().notifyObservers("book_state_change_" + jobj.getString("state") + "_LOGIC", jobj);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
