/*
 * Drives the main screen the way a logged-in driver reaches it: open() logs in, prepares
 * ActivityGroup support, launches Welcome, runs the services and takes TabGroup as the next
 * activity. Before each test the server gets one 5-point order already taken by this taxi, which
 * the tab badge and the 我的 statistics are expected to show. started() and withText() let tests
 * wait for an activity start and find a TextView by its exact text anywhere under a view. Each
 * test ends by finishing the app and stopping the server.
 */
package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.three.activity.Message;
import cn.com.bravono.taxi.three.activity.MyAccountActivity;
import cn.com.bravono.taxi.three.activity.OrderHistory;
import cn.com.bravono.taxi.three.activity.RechargeActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** 主界面框架与“我的”页 (TabGroup 经 Welcome 进入, MainService 运行) */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void up() throws Exception {
		startServer();
		Map<String, String> order = new HashMap<String, String>();
		order.put("points", "5");
		// createOrder returns the new order's fields with bookId as a Long, and takeOrder assigns
		// that order to TAXI_ID, giving tab2 a count of 1, 5 coins and one order.
		server.takeOrder((Long) server.createOrder(order).get("bookId"), TAXI_ID);
	}

	@After
	public void down() {
		finish();
		stopServer();
	}

	/** 登录的司机打开应用: Welcome 载入已接订单, 启动 MainService, 进入 TabGroup */
	static TabGroup open() throws Exception {
		loggedIn();
		// Done before Welcome launches, since TabGroup, reached from it, hosts child activities.
		prepareActivityGroup();
		launch(Welcome.class, new Intent(app(), Welcome.class));
		startServices();
		// next() yields the activity Welcome started; the cast fails if it is not TabGroup.
		return (TabGroup) next();
	}

	/**
	 * Waits for any activity start, then removes its intent from the queue, so each call consumes
	 * exactly one start.
	 */
	static Intent started() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(app()).getNextStartedActivity();
	}

	/**
	 * Depth-first search returning the first TextView whose whole text equals text, or null; the
	 * loop condition ends at once for views that are not groups.
	 */
	static TextView withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** 角标来自订单列表; 断网时出现横幅, 点它进系统设置; 客服确认后拨 4000000000; 荣誉榜打开网页 */
	@Test
	public void mainTabs() throws Exception {
		TabGroup tabs = open();
		// tab1 shows 0 and tab2 shows the one order taken in up().
		assertEquals("0", ((TextView) tabs.findViewById(R.id.tab1number)).getText().toString());
		assertEquals("1", ((TextView) tabs.findViewById(R.id.tab2number)).getText().toString());

		View banner = tabs.findViewById(R.id.net_error);
		assertEquals(View.GONE, banner.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus the connectivity broadcast must show the banner once the main
		// looper has run for 100 ms.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleFor(100);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, started().getAction());

		HeadView head = (HeadView) tabs.findViewById(R.id.headView);
		assertEquals("客服", head.getLeftBut().getText().toString());
		// The customer-service button opens a confirm dialog, and only its positive button places
		// the call.
		head.getLeftBut().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// The right header button must open WebActivity with the MORE_HONORS url and the 荣誉榜
		// title.
		head.getRightBut().performClick();
		Activity web = next();
		assertTrue(web instanceof WebActivity);
		assertEquals(Config.MORE_HONORS, web.getIntent().getStringExtra("url"));
		assertEquals("荣誉榜", ((TextView) web.findViewById(R.id.title_name)).getText().toString());
	}

	/** “我的”: 会话里的司机资料, 服务器统计 (接单得的易币、接单数), 功能格子打开账户/充值/历史/消息; 充值成功后统计刷新 */
	@Test
	public void me() throws Exception {
		TabGroup tabs = open();
		tabs.findViewById(R.id.tab3).performClick();
		// The 我的 tab's child is looked up by the id "me" in TabGroup's LocalActivityManager; its
		// grid fills in later, so the test waits for the 我的消息 cell.
		final Activity me = tabs.getLocalActivityManager().getActivity("me");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return withText(me.getWindow().getDecorView(), "我的消息") != null;
			}
		});
		// Name, plate and mobile come from the session, while coins and order count come from the
		// server's statistics.
		assertEquals("张师傅", ((TextView) me.findViewById(R.id.me_name)).getText().toString());
		assertEquals("新A12345", ((TextView) me.findViewById(R.id.me_number)).getText().toString());
		assertEquals("13912345678", ((TextView) me.findViewById(R.id.me_mobile)).getText().toString());
		final TextView money = (TextView) me.findViewById(R.id.me_line_money_val);
		assertEquals("5", money.getText().toString());
		assertEquals("1", ((TextView) me.findViewById(R.id.me_line_callNumber_val)).getText().toString());

		String[] cells = { "我的账户", "历史订单", "我的消息", "充值" };
		Class<?>[] screens = { MyAccountActivity.class, OrderHistory.class, Message.class, RechargeActivity.class };
		// Each cell is clicked through its parent view; the first three starts are checked here,
		// and the 充值 start is left queued for next().
		for (int i = 0; i < cells.length; i++) {
			((View) withText(me.getWindow().getDecorView(), cells[i]).getParent()).performClick();
			if (i < 3) {
				assertEquals(screens[i].getName(), started().getComponent().getClassName());
			}
		}
		Activity recharge = next();
		assertTrue(recharge instanceof RechargeActivity);
		// The server is set to accept the recharge before the card number and password are entered
		// and submitted.
		server.setRechargeResult("success");
		((TextView) recharge.findViewById(R.id.recharge_number)).setText("12345678901234567");
		((TextView) recharge.findViewById(R.id.recharge_pwd)).setText("123456789");
		recharge.findViewById(R.id.recharge_ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		});
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("购买成功", ((TextView) done.findViewById(R.id.alert_message)).getText().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(recharge.isFinishing());
		// After a successful recharge the statistics must refresh the coin count from 5 to 35.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "35".equals(money.getText().toString());
			}
		});
	}

	/** 推送消息: 服务器 pushMessage 经 UDP 到 MsgNotifier, 通知栏出现, 点开进入消息中心看到这条消息 */
	@Test
	public void pushedMessage() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.82);
		here.setLongitude(87.61);
		// A fix is given before open(), and the test waits until TaxiApp.self holds a latitude,
		// then idles 300 ms before the server pushes.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TaxiApp.self.lat > 0;
			}
		});
		idleFor(300);
		// pushMessage returns the new message id as a Long; its int value is the notification id
		// the test waits for.
		final int id = ((Long) server.pushMessage(TAXI_ID, 2, "调度通知", "请到火车站排队", null).get("msgId")).intValue();
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(id) != null;
			}
		});
		Notification n = shadowOf(nm).getNotification(id);
		assertEquals("调度通知", n.tickerText.toString());
		// The notification's saved content intent is launched as Message to check that the pushed
		// text appears in the list.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		final Activity msgs = launch(Message.class, open);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return withText(msgs.getWindow().getDecorView(), "请到火车站排队") != null;
			}
		});
	}
}
