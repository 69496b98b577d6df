/*
 * Drives the account, recharge, order-history and message screens under Robolectric against the
 * server reached through AppHost, asserting on what each screen shows and which activity it
 * starts. Every test begins from the fixture in up, where twelve orders are created and taken by
 * TAXI_ID before login, so the paged lists hold twelve rows and the point total is 1+2+…+12 = 78.
 * The static helpers are shared by the tests: waitUntil polls through waitFor, rows counts data
 * items only, swipeToEnd drags a list until its last item is visible, and dialogMessage reads the
 * latest alert.
 */
package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.library.datelibrary.DatePickerDialog;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.Message;
import cn.com.bravono.taxi.three.activity.MyAccountActivity;
import cn.com.bravono.taxi.three.activity.OrderHistory;
import cn.com.bravono.taxi.three.activity.RechargeActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** “我的”打开的界面: 我的账户、充值、历史订单、我的消息 */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {

	/** 服务器上司机已接 12 单, 第 i 单得 i 枚易币 (共 78), 用车时间依次推后 */
	@Before
	public void up() throws Exception {
		// The server must be running before the createOrder calls below and before loggedIn.
		startServer();
		// Each useTime is now plus i minutes, so order 3 is now + 180000 ms and later orders
		// always have later use times.
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 12; i++) {
			Map<String, String> p = new HashMap<String, String>();
			// Point values 1 to 12 add up to 78, the total that account() expects on the 易达币 page.
			p.put("points", "" + i);
			p.put("startAddress", "起点" + i);
			p.put("useTime", "" + (now + i * 60000L));
			// createOrder returns a map whose bookId is cast to Long. takeOrder assigns the order
			// to TAXI_ID, so it appears in that driver's lists.
			server.takeOrder((Long) server.createOrder(p).get("bookId"), TAXI_ID);
		}
		// Login comes after the orders exist, so the screens see all twelve on their first load.
		loggedIn();
	}

	@After
	public void down() {
		finish();
		stopServer();
	}

	/**
	 * Compares as text through String.valueOf, so an int 12 from rows matches "12", and a null
	 * result becomes "null".
	 */
	static void waitUntil(final String what, final Callable<Object> value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return what.equals(String.valueOf(value.call()));
			}
		});
	}

	static int rows(final ListView list) {
		// A ListView with headers or footers wraps its adapter and counts them too, so they are
		// subtracted. For example, one header and ten orders give 11 - 1 - 0 = 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** 手指从列表底部往上慢慢滑, 直到最后一项露出 */
	static void swipeToEnd(ListView v) {
		// At most 20 swipes are made, and the loop stops as soon as the last adapter position is
		// visible. The bound keeps the loop finite if the list never reaches its end.
		for (int n = 0; n < 20 && v.getLastVisiblePosition() < v.getAdapter().getCount() - 1; n++) {
			long t = SystemClock.uptimeMillis();
			// The finger starts at the horizontal centre, 10 px above the bottom edge.
			float x = v.getWidth() / 2f, y = v.getHeight() - 10;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) {
				// Ten moves, 100 ms apart, each raise the finger by a tenth of y, so the tenth
				// move reaches y = 0. For example, with y = 790 each step is 79 px.
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 0, 0));
		}
	}

	static String dialogMessage() {
		// Reads R.id.alert_message in whichever dialog Robolectric recorded last, so it only works
		// while that dialog uses the app's alert layout.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
	}

	/** 三类账户各一页; 易达币合计 78, 滑到底取第二页; 开始日期晚于结束日期时提示 (W25); 重建后各页仍按类型加载 (W26) */
	@Test
	public void account() throws Exception {
		// setup() takes the activity through create, start and resume, so its views and pager
		// exist before the loop.
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class,
				new Intent(app(), MyAccountActivity.class)).setup();
		// The array is filled inside the polling callable, so it is final and indexed by pager
		// position.
		final View[] pages = new View[3];
		// Round 0 checks the first instance. Round 1 checks the activity rebuilt by recreate(),
		// which controller.get() then returns.
		for (int round = 0; round < 2; round++) {
			MyAccountActivity acc = controller.get();
			acc.findViewById(R.id.payment_type_point).performClick();
			final ViewPager pager = (ViewPager) acc.findViewById(R.id.account_pager);
			assertEquals(1, pager.getCurrentItem());
			// Cleared each round so that round 1 cannot pass with pages left over from the
			// destroyed activity.
			pages[0] = pages[1] = pages[2] = null;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The width check avoids dividing by zero before the pager has been laid out.
					for (int i = 0; pager.getWidth() > 0 && i < pager.getChildCount(); i++) {
						View page = pager.getChildAt(i);
						// A page's left edge divided by the pager width gives its position: left 0
						// is page 0, left equal to the width is page 1, and twice the width is
						// page 2.
						pages[page.getLeft() / pager.getWidth()] = page;
					}
					// Waits for all three pages and for the first load of 10 rows on the 易达币 list.
					return pages[0] != null && pages[1] != null && pages[2] != null
							&& rows((ListView) pages[1].findViewById(R.id.account_list)) == 10;
				}
			});
			// Each row holds the label, unit and total for one page. The 78 is the point sum from
			// up; the other two totals are 0.
			String[][] shown = { { "金额(元)", "元", "0" }, { "易达币", "枚", "78" }, { "积分", "个", "0" } };
			for (int i = 0; i < 3; i++) {
				assertEquals(shown[i][0], ((TextView) pages[i].findViewById(R.id.acc_item_lable)).getText().toString());
				assertEquals(shown[i][1], ((TextView) pages[i].findViewById(R.id.acc_totle_unit)).getText().toString());
				assertEquals(shown[i][2], ((TextView) pages[i].findViewById(R.id.acc_totle)).getText().toString());
			}
			if (round == 0) {
				controller.recreate();
			}
		}
		View page = pages[1];
		final ListView list = (ListView) page.findViewById(R.id.account_list);
		// Child 1 of the list is read and expected to show 12, the points of the last order
		// created in up.
		assertEquals("12", ((TextView) list.getChildAt(1).findViewById(R.id.acc_item_value)).getText().toString());
		// The first load holds 10 of the 12 orders; reaching the end must bring in the other 2.
		swipeToEnd(list);
		waitUntil("12", new Callable<Object>() {
			public Object call() {
				return rows(list);
			}
		});

		page.findViewById(R.id.acc_date_start).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar next = Calendar.getInstance();
		// Day 1 of next month is later than the end date, so choosing it must be rejected.
		next.add(Calendar.MONTH, 1);
		picker.getDatePicker().updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the toast posted by the positive button appear.
		idleFor(100);
		assertEquals("开始日期不能大于结束日期", ShadowToast.getTextOfLatestToast());
		// Calendar months are 0-based, so the field shows month + 1. For example, month index 5 is
		// shown as "6-1".
		assertEquals((next.get(Calendar.MONTH) + 1) + "-1",
				((TextView) page.findViewById(R.id.acc_date_start)).getText().toString());
		// The rejected range leaves the 12 loaded rows in place.
		assertEquals(12, rows(list));
	}

	/** 充值: 服务器的活动说明; 卡号、密码格式提示; 计费默认未付 → 购买失败; 超时; 服务器丢了充值记录 (状态为空, W15) → 购买失败 */
	@Test
	public void recharge() throws Exception {
		// The activity is registered before launch so the screen's first load can show it.
		server.addActivity("充值50元送5元");
		final RechargeActivity r = launch(RechargeActivity.class, new Intent(app(), RechargeActivity.class));
		waitUntil("充值50元送5元", new Callable<Object>() {
			public Object call() {
				return ((TextView) r.findViewById(R.id.recharge_activities)).getText().toString().trim();
			}
		});
		TextView number = (TextView) r.findViewById(R.id.recharge_number);
		TextView pwd = (TextView) r.findViewById(R.id.recharge_pwd);
		View ok = r.findViewById(R.id.recharge_ok);
		// An empty card number gives the card-format toast before the password is checked.
		ok.performClick();
		assertEquals("卡号格式不正确", ShadowToast.getTextOfLatestToast());
		number.setText("12345678901234567");
		// The field groups the 17 typed digits as 3, 4, 4, 4 and 2, separated by spaces.
		assertEquals("123 4567 8901 2345 67", number.getText().toString());
		ok.performClick();
		assertEquals("密码格式不正确", ShadowToast.getTextOfLatestToast());
		pwd.setText("987654321");
		r.findViewById(R.id.recharge_radio_50).performClick();

		// Each row holds the value to set on the server and the alert text expected. A null first
		// entry leaves the server's default result in place.
		String[][] outcomes = { { null, "购买失败，可能是网络问题" }, { "timeout", "网络超时，请稍后再试" }, { "ready", "购买失败，可能是网络问题" } };
		for (String[] outcome : outcomes) {
			if (outcome[0] != null) {
				server.setRechargeResult(outcome[0]);
			}
			ok.performClick();
			if ("ready".equals(outcome[0])) {
				// For "ready", the server is restarted after the purchase, so the recharge made
				// earlier is looked up on a fresh server.
				idleFor(1000);
				stopServer();
				startServer();
			}
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits until the latest dialog is specifically the app's AlertDialog, which
					// carries the message read next.
					return ShadowDialog.getLatestDialog() instanceof AlertDialog;
				}
			});
			assertEquals(outcome[1], dialogMessage());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Dismissing the alert keeps the screen open, so the next outcome reuses the same
			// card, password and amount.
			assertFalse(r.isFinishing());
		}
	}

	/** 历史订单: 先取一页 10 单, 滑到底再取后 2 单; 点一单进订单详情 */
	@Test
	public void history() throws Exception {
		OrderHistory h = launch(OrderHistory.class, new Intent(app(), OrderHistory.class));
		// Rows are counted on the inner ListView that PullToRefreshListView wraps.
		final ListView list = ((PullToRefreshListView) h.findViewById(R.id.history_list)).getRefreshableView();
		Callable<Object> count = new Callable<Object>() {
			public Object call() {
				return rows(list);
			}
		};
		// The first page holds 10 of the 12 orders; the swipe below must bring in the other 2.
		waitUntil("10", count);
		swipeToEnd(list);
		waitUntil("12", count);
		// 起点3 is the start address of order 3 from up.
		shadowOf(list).clickFirstItemContainingText("起点3");
		Intent detail = shadowOf(app()).getNextStartedActivity();
		assertEquals(OrderDetail.class.getName(), detail.getComponent().getClassName());
		// The order travels to OrderDetail as a serializable BookBean under the "order" extra.
		assertEquals("起点3", ((BookBean) detail.getSerializableExtra("order")).getStartAddress());
	}

	/** 消息中心: 系统/个人两页, 角标为各页条数; 点 app:// 链接打开应用界面, 网址打开网页, 无链接弹出内容; 点过的在服务器记为已读 */
	@Test
	public void messages() throws Exception {
		// The two messages pushed with 1 are the ones counted on the system tab (badge "2"), and
		// the one pushed with 2 is the personal one (badge "1").
		server.pushMessage(TAXI_ID, 1, "新功能", "可以查看历史订单", "app://" + OrderHistory.class.getName());
		server.pushMessage(null, 1, "活动", "详见网页", "http://127.0.0.1:8080/more/about.html");
		server.pushMessage(TAXI_ID, 2, "调度通知", "请到火车站排队", null);
		// Round 0 checks the badges, clicks the messages and reads them. Round 1 relaunches the
		// screen only to see that the clicked personal notice is now read, then returns.
		for (int round = 0; round < 2; round++) {
			Message m = launch(Message.class, new Intent(app(), Message.class));
			ViewPager pager = (ViewPager) m.findViewById(R.id.message_pager);
			// Pager child 0 is taken as the system list and child 1 as the personal list.
			final ListView system = ((PullToRefreshListView) pager.getChildAt(0)).getRefreshableView();
			final ListView personal = ((PullToRefreshListView) pager.getChildAt(1)).getRefreshableView();
			waitUntil("1", new Callable<Object>() {
				public Object call() {
					return rows(personal);
				}
			});
			// The item at the header count is the first data item.
			MsgBean notice = (MsgBean) personal.getItemAtPosition(personal.getHeaderViewsCount());
			if (round == 1) {
				assertTrue(notice.isRead());
				return;
			}
			assertFalse(notice.isRead());
			View systemRadio = m.findViewById(R.id.msg_type_system);
			View personalRadio = m.findViewById(R.id.msg_type_personal);
			// Each tab's badge is the second child of its radio button's parent.
			assertEquals("2", ((TextView) ((ViewGroup) systemRadio.getParent()).getChildAt(1)).getText().toString());
			assertEquals("1", ((TextView) ((ViewGroup) personalRadio.getParent()).getChildAt(1)).getText().toString());
			shadowOf(system).clickFirstItemContainingText("新功能");
			assertEquals(OrderHistory.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
			shadowOf(system).clickFirstItemContainingText("活动");
			Intent web = shadowOf(app()).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
			assertEquals("http://127.0.0.1:8080/more/about.html", web.getStringExtra("url"));
			personalRadio.performClick();
			assertEquals(1, pager.getCurrentItem());
			shadowOf(personal).clickFirstItemContainingText("调度通知");
			// A message without a link opens an alert showing its content.
			assertEquals("请到火车站排队", dialogMessage());
			// Idling gives the read mark time to reach the server before round 1 relaunches the
			// screen.
			idleFor(500);
		}
	}
}
