/*
 * Schedules or cancels a wake-up alarm that sends a broadcast to BookAlarmReceiver for a booking.
 */
package cn.com.bravono.taxi.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.com.bravono.taxi.receiver.BookAlarmReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 预约提醒闹铃工具
 */
public class BookAlarmUtil {

	private static final String TAG = "BookAlarmUtil";
	private static final SimpleDateFormat formator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 设置预约提醒闹铃
	 * 
	 * @param ctx
	 * @param set
	 *            true:设置,false:取消
	 * @param triggerAtTime
	 * @param bookId
	 */
	public static void set(Context ctx, boolean set, long triggerAtTime,
			long bookId) {
		try {
			Log.d(TAG, "set:" + set + ",date:"
					+ formator.format(new Date(triggerAtTime)) + ",data:"
					+ bookId);
			Intent intent = new Intent(ctx, BookAlarmReceiver.class);
			JSONObject jobj = new JSONObject();
			jobj.put("alaramId", triggerAtTime);// 同一订单的两个闹铃各自可取消
			jobj.put("bookId", bookId);
			// Putting the JSON into the intent data makes each triggerAtTime and bookId pair a
			// distinct PendingIntent. Intent matching compares data, so cancelling needs the same
			// triggerAtTime and bookId.
			intent.setData(Uri.parse(jobj.toString()));
			// The request code and flags are both 0, so matching an existing alarm relies only on
			// the intent's target and data.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
					intent, 0);
			AlarmManager alarmManager = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			if (!set) {
				alarmManager.cancel(pendingIntent);
			} else {
				// RTC_WAKEUP reads triggerAtTime as wall-clock milliseconds and wakes the device
				// to deliver the alarm.
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
