/*
 * Shows a pushed message in the status bar and republishes it in-app. The UDP body is parsed as
 * UTF-8 JSON into a MsgBean with the same Date adapter MsgData uses, a notification is posted
 * whose tap opens the Message activity, and the bean is then published on the EventBus under
 * KEY_PUSH_MSG. A failure at any step is printed and the message is dropped.
 */
package cn.com.bravono.taxi.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.common.HeadBean;
import cn.com.bravono.taxi.datas.DateAdapter;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.Events;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.service.UdpChannelService;
import cn.com.bravono.taxi.three.activity.Message;
import cn.com.bravono.taxi.util.ETLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

/** 推送消息: 在通知栏提示, 点击进入消息中心 */
public class MsgNotifier implements UdpChannelService.MsgHandleListener {
	final String TAG = "MsgNotifier";
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
	private MainService service;

	public MsgNotifier(MainService service) {
		this.service = service;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void handle(HeadBean head, byte[] body) {
		try {
			MsgBean msg = gson.fromJson(new String(body, "UTF-8"), MsgBean.class);
			ETLog.d(TAG, "handle:" + msg.getId() + "," + msg.getTitle());

			Intent intent = new Intent(service, Message.class);
			// Required because the activity is started from a service context, which has no task
			// of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with the same intent means every message notification shares one
			// PendingIntent for the Message activity.
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, 0);
			// Uses the deprecated Notification constructor and setLatestEventInfo, which is why
			// the warning is suppressed.
			Notification notification = new Notification(R.drawable.notify_icon1001, msg.getTitle(), System.currentTimeMillis());
			notification.setLatestEventInfo(service, msg.getTitle(), msg.getBody(), contentIntent);
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			// The message id is the notification id, so a repeated push with the same id replaces
			// its notification; a null id throws here and the event below is not published.
			nm.notify(msg.getId().intValue(), notification);
			EventBus.getInstance().notifyObservers(Events.KEY_PUSH_MSG, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
