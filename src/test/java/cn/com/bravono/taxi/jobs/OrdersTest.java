/*
 * Tests the main screen's pending and accepted order lists and the push path against a fresh local
 * server per test. onDuty() records every phrase and recording path the voice plays. It then boots
 * the app, which starts MainService and reloads accepted orders, gives GPS a position and launches
 * TabGroup. book() and order() create orders on the server from key/value pairs. The row, field
 * and text helpers read list rows once they are laid out, and started() consumes the app's started
 * intents until one matches. Tests drive clicks and dialog buttons, then wait on toasts, spoken
 * phrases, badge counts and the app's order store.
 */
package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.BookAlarmActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.host.ShadowWorkerSleep;
import cn.com.bravono.taxi.order.Adapter.CommonBookItemHolder;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.receiver.BookAlarmReceiver;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Orders on the main screen (pending and accepted tabs) and the push path, against the dispatch server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkerSleep.class)
public class OrdersTest {
	/**
	 * A taxi id other than TAXI_ID, used to have the server give an order to someone else while
	 * this driver still sees it.
	 */
	static final long OTHER_TAXI = 650100999L;
	/** what the voice said (TTS) and played (recordings) */
	static final List<String> spoken = new CopyOnWriteArrayList<String>();

	/** a server of its own for each test: the driver registers anew */
	@Before
	public void server() throws Exception {
		startServer();
	}

	@After
	public void end() {
		finish();
		stopServer();
	}

	/** a driver on duty: the phone boots (MainService loads the accepted orders), GPS has a position, the main screen opens */
	static TabGroup onDuty() throws Exception {
		loggedIn();
		// Static, so it is cleared here to drop phrases left by an earlier test.
		spoken.clear();
		// Replaces the app's voice with a subclass that records each text and file path, then
		// plays it as usual.
		TaxiApp.voice = new VoicePlayer(app(), new SessionAdapter(app())) {
			public void player(String text) {
				spoken.add(text);
				super.player(text);
			}

			public void mp3Player(String path) {
				spoken.add(path);
				super.mp3Player(path);
			}
		};
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(43.8);
		l.setLongitude(87.6);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The current list object is kept, so the wait below can tell that the boot reload
		// replaced it.
		final List<BookBean> before = TaxiApp.handledList;
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idleFor(50);
		startServices();
		// Both must hold: a latitude from the simulated position, and a different handledList
		// object from the one before boot.
		waitFor(() -> TaxiApp.self.lat != 0 && TaxiApp.handledList != before);
		idleFor(300); // the on-duty position reaches the server
		prepareActivityGroup();
		return launch(TabGroup.class, new Intent());
	}

	/** a passenger books: key/value pairs as DispatchServer.createOrder takes them */
	static Map<String, Object> book(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key, and a repeated key keeps its last value.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return server.createOrder(p);
	}

	static long order(String... kv) {
		// The new id sits under bookId as a Long; if it is absent, unboxing the null throws
		// NullPointerException.
		return (Long) book(kv).get("bookId");
	}

	static View item(final ListView list, final int i) throws Exception {
		// A short idle lets pending list updates lay out before the children are counted.
		idleFor(100);
		waitFor(() -> list.getChildCount() > i);
		// getChildAt counts laid-out rows only, so i is a position on screen, not in the adapter.
		return list.getChildAt(i);
	}

	static CommonBookItemHolder row(ListView list, int i) throws Exception {
		// Each row's tag is its view holder, which exposes the row's buttons and text views.
		return (CommonBookItemHolder) item(list, i).getTag();
	}

	static TextView field(ListView list, int i, int id) throws Exception {
		return (TextView) item(list, i).findViewById(id);
	}

	static String text(ListView list, int i) throws Exception {
		return field(list, i, R.id.list_item_start_address).getText().toString();
	}

	static void waitToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** waits until the voice says something with that text in it; answers the whole of it */
	static String waitSaid(final String text) throws Exception {
		final String[] said = new String[1];
		// Scans every phrase on each check and keeps the last one containing the text, so a later
		// match wins over an earlier one.
		waitFor(() -> {
			for (String s : spoken) {
				said[0] = s.contains(text) ? s : said[0];
			}
			return said[0] != null;
		});
		return said[0];
	}

	/** clicks a button of the latest dialog */
	static void press(int which) throws Exception {
		// Idles so the dialog opened by the previous click exists before it is looked up.
		idleFor(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	static String dialogMessage() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// Any other kind of dialog, or none at all, gives the empty string instead of an
		// exception.
		return d instanceof AlertDialog ? ((TextView) d.findViewById(R.id.alert_message)).getText().toString() : "";
	}

	/** the new-order popup the push started */
	static Dialog popup() throws Exception {
		// Launches the popup with the exact intent the app started, so it sees the pushed order's
		// extras.
		return launch(Dialog.class, started(Dialog.class.getName()));
	}

	/** waits for the app to start an activity of that class or action; the others started meanwhile are passed over */
	static Intent started(final String what) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// getNextStartedActivity removes each intent it returns, so intents skipped here are
			// gone for later calls.
			while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
				// Matches either an action, as for ACTION_CALL, or a component class name.
				if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** accepts a row of the pending list: its button, then 接单 in the confirmation */
	static void accept(ListView list, int i) throws Exception {
		row(list, i).btn.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
	}

	static String tab1() {
		// The pending tab's badge, compared as text with counts such as "2".
		return TabGroup.tab1Number.getText().toString();
	}

	@Test
	public void newOrderPushPopsTheListWithCountdownAndVoiceThenAccepts() throws Exception {
		onDuty();
		server.putFile("order-a.spx", server.getFile("welcome.spx"));
		// replyTimeout 2000 drives the countdown: the row's accept button starts disabled and the
		// test waits for it to enable.
		long id = order("startAddress", "火车南站", "endAddress", "大巴扎", "audioName", "order-a.spx", "replyTimeout", "2000");
		Dialog popup = popup();
		ListView list = (ListView) popup.findViewById(R.id.dialog_list);
		final CommonBookItemHolder h = row(list, 0);
		assertEquals("火车南站", h.start.getText().toString());
		assertFalse(h.btn.isEnabled());
		waitSaid("从火车南站");
		waitSaid("order-a.spx"); // the passenger's recording after the text
		waitFor(() -> h.btn.isEnabled());
		h.btn.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitToast("接单成功，请尽快与乘客联系");
		// The accepted order is now in the handled store, and the popup closes after its only row
		// is taken.
		assertNotNull(TaxiApp.bds.getHandledBookById(id));
		assertTrue(popup.isFinishing());
	}

	@Test
	public void anOrderPushedWhileARecordingPlaysIsReadAfterIt() throws Exception {
		onDuty();
		server.putFile("order-a.spx", server.getFile("welcome.spx"));
		// Gives the recording a 3000 ms duration, so it is still playing when the second order is
		// pushed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(Util.storePath + "order-a.spx").getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		order("startAddress", "火车南站", "audioName", "order-a.spx");
		Dialog popup = popup();
		waitFor(() -> TaxiApp.voice.mplayer.isPlaying());
		order("startAddress", "大巴扎");
		// Delivered through onNewIntent to the open popup, as a singleTop activity receives a
		// second start.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(popup, started(Dialog.class.getName()));
		waitSaid("从大巴扎"); // once the passenger's recording has ended
	}

	/** a recording that can't be opened is passed over (a real MediaPlayer refuses stop() while idle) */
	@Test
	public void aRecordingThatCannotBeOpenedIsPassedOver() {
		// ASSERT makes the shadow player throw on any call made in a wrong state, so a stop()
		// while idle would fail this test.
		shadowOf(TaxiApp.voice.mplayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		TaxiApp.voice.mp3Player(Util.storePath + "missing.wav");
		assertFalse(TaxiApp.voice.mplayer.isPlaying());
	}

	@Test
	public void popupRowTakenElsewhereFailsEvenAfterAnAcceptedRow() throws Exception {
		onDuty();
		// replyTimeout 0 lets rows be accepted at once, without waiting for a countdown.
		order("startAddress", "红山", "replyTimeout", "0");
		Dialog popup = popup();
		long taken = order("startAddress", "碾子沟", "replyTimeout", "0");
		// the second push reaches the popup on top (singleTop)
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(popup, started(Dialog.class.getName()));
		ListView list = (ListView) popup.findViewById(R.id.dialog_list);
		assertEquals("碾子沟", text(list, 1));
		server.takeOrder(taken, OTHER_TAXI);
		// The wait ensures the app has dropped the taken order from pending before the driver
		// tries it.
		waitFor(() -> TaxiApp.bds.getPendingBookById(taken) == null);
		accept(list, 0);
		waitToast("接单成功，请尽快与乘客联系");
		// The first accept removed its row, so index 0 is now the order another taxi took.
		accept(list, 0);
		waitToast("接单失败该订单已被其他司机抢走");
		// Idles, then checks again, so no later toast has replaced the failure message.
		idleFor(200);
		assertEquals("接单失败该订单已被其他司机抢走", ShadowToast.getTextOfLatestToast());
		assertNull(TaxiApp.bds.getHandledBookById(taken));
	}

	@Test
	public void pendingListSortsByTimeOrDistanceAndReadsARowAloud() throws Exception {
		TabGroup main = onDuty();
		// The far order is earlier (20 min) and the near one later (40 min), about 0.001 degrees
		// from the taxi at 43.8, 87.6, so time order and distance order disagree.
		order("startAddress", "远处早单", "inMinutes", "20", "startLng", "87700000", "startLat", "43900000");
		order("startAddress", "近处晚单", "inMinutes", "40", "startLng", "87601000", "startLat", "43801000");
		ListView list = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "2".equals(tab1()));
		assertEquals("远处早单", text(list, 0));
		main.findViewById(R.id.sort_switch_distance).performClick();
		// Sorting by distance puts the near order first; sorting by time below moves it back to
		// second.
		assertEquals("近处晚单", text(list, 0));
		main.findViewById(R.id.sort_switch_time).performClick();
		assertEquals("近处晚单", text(list, 1));
		row(list, 1).voice.performClick();
		waitSaid("从近处晚单");
	}

	@Test
	public void acceptFromThePendingListDialsAsTheServerSays() throws Exception {
		TabGroup main = onDuty();
		// auto 0, 1 and 2, with phones ending 0, 1 and 2 and use times 20 to 22 minutes out, keep
		// the rows in that order. Each accept therefore takes the next one at index 0.
		for (int auto = 0; auto < 3; auto++) {
			order("startAddress", "站" + auto, "inMinutes", "" + (20 + auto), "auto", "" + auto, "passengerPhone",
					"1380000000" + auto, "replyTimeout", "0");
		}
		ListView list = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "3".equals(tab1()));
		accept(list, 0);
		waitToast("接单成功，请尽快与乘客联系");
		accept(list, 0);
		// The order with auto 1 dials its passenger at once; the one with auto 2 asks first and
		// dials only after 拨打 is pressed.
		waitToast("接单成功，正在拨打乘客电话！");
		assertEquals("tel:13800000001", started(Intent.ACTION_CALL).getDataString());
		accept(list, 0);
		waitToast("接单成功，是否拨打乘客电话！");
		press(AlertDialog.BUTTON_POSITIVE); // 拨打
		assertEquals("tel:13800000002", started(Intent.ACTION_CALL).getDataString());
		// All three moved from pending to accepted: badges of 0 and 3.
		waitFor(() -> "0".equals(tab1()) && "3".equals(TabGroup.tab2Number.getText().toString()));
		assertEquals(3, TaxiApp.bds.getHandledListAll().size());
	}

	@Test
	public void acceptRefusedForCreditGoesToRechargeOtherRefusalsAreShown() throws Exception {
		TabGroup main = onDuty();
		// A negative points value makes the server refuse this accept with the recharge error; at
		// 20 minutes it is the first row.
		long credit = order("startAddress", "扣币单", "points", "-10", "inMinutes", "20", "replyTimeout", "0");
		long taken = order("startAddress", "抢走单", "inMinutes", "30", "replyTimeout", "0");
		ListView list = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "2".equals(tab1()));
		accept(list, 0);
		// The credit refusal comes as a dialog, not a toast; its positive button opens
		// RechargeActivity.
		waitFor(() -> main.getString(R.string.handle_error_recharge).equals(dialogMessage()));
		press(AlertDialog.BUTTON_POSITIVE);
		started(RechargeActivity.class.getName());
		assertNotNull(TaxiApp.bds.getPendingBookById(credit)); // error 3 keeps the order
		row(list, 1).btn.performClick(); // the confirmation is open when another taxi takes the order
		server.takeOrder(taken, OTHER_TAXI);
		waitFor(() -> TaxiApp.bds.getPendingBookById(taken) == null);
		// Confirming after the order has left pending must report it taken.
		press(AlertDialog.BUTTON_POSITIVE);
		waitToast("接单失败该订单已被其他司机抢走");
	}

	@Test
	public void ordersCancelledOrTakenElsewhereLeaveTheLists() throws Exception {
		long mine = order("startAddress", "已接单", "inMinutes", "20");
		server.takeOrder(mine, TAXI_ID); // accepted before this start
		TabGroup main = onDuty();
		// onlinePayment makes its row show the payment mark, checked on row 0.
		long cancelled = order("startAddress", "取消单", "inMinutes", "30", "onlinePayment", "true");
		long taken = order("startAddress", "被抢单", "inMinutes", "40", "priceMode", "1");
		ListView pending = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "2".equals(tab1()));
		// The pending tab holds only the cancelled (30 min) and taken (40 min) orders, since the
		// 20-minute one was already accepted.
		assertEquals(View.VISIBLE, row(pending, 0).payMent.getVisibility());
		server.cancelOrder(cancelled, false);
		waitFor(() -> "1".equals(tab1()) && pending.getAdapter().getCount() == 1);
		assertEquals("被抢单", text(pending, 0));
		assertEquals(View.GONE, row(pending, 0).payMent.getVisibility()); // on the row the paid order left
		server.takeOrder(taken, OTHER_TAXI);
		waitFor(() -> "0".equals(tab1()) && pending.getAdapter().getCount() == 0);
		main.findViewById(R.id.tab2).performClick();
		ListView accepted = (ListView) main.findViewById(R.id.two_listview);
		final TextView state = field(accepted, 0, R.id.list_item_state);
		assertEquals("已接单", state.getText().toString());
		server.cancelOrder(mine, false);
		// Cancelling an accepted order changes that row's state text, awaited on the same
		// TextView.
		waitFor(() -> "进行中".equals(state.getText().toString()));
	}

	@Test
	public void acceptedListCallsReadsAloudAndOpensTheDetail() throws Exception {
		// Both orders are assigned before onDuty, so the boot reload lists them as accepted; at 5
		// minutes this one is row 0.
		long now = order("startAddress", "马上单", "passengerPhone", "13800000009", "inMinutes", "5", "price", "5");
		Map<String, Object> later = book("startAddress", "预约单", "bookType", "3", "inMinutes", "120", "price", "8");
		long laterId = (Long) later.get("bookId");
		server.takeOrder(now, TAXI_ID);
		server.takeOrder(laterId, TAXI_ID);
		TabGroup main = onDuty();
		main.findViewById(R.id.tab2).performClick();
		ListView list = (ListView) main.findViewById(R.id.two_listview);
		assertEquals("马上单", text(list, 0));
		field(list, 0, R.id.list_item_vioce).performClick();
		String said = waitSaid("从马上单");
		// The read-aloud text opens with the dispatch fee taken from price 5.
		assertTrue(said, said.startsWith("附近马上用车，掉度费5元。"));
		field(list, 0, R.id.list_item_btn).performClick();
		assertEquals("tel:13800000009", started(Intent.ACTION_CALL).getDataString());
		list.getChildAt(0).performClick();
		// The detail screen receives the clicked order as a serializable extra, whose id must
		// match.
		assertEquals(now, ((BookBean) started(OrderDetail.class.getName()).getSerializableExtra("order")).getId().longValue());
		// the booking is finished by the passenger's code (as the detail screen does), then the app reloads
		// its accepted orders from the server (as at a restart): the row still on screen is gone
		TaxiApp.bds.finishBookByTaxi(laterId, (String) later.get("vCode"), null);
		// The reload is repeated until the server lists a single accepted order.
		waitFor(() -> TaxiApp.bds.reloadHandledListRemote(TAXI_ID).size() == 1);
		// Row 1 still shows the finished booking, and clicking it must report the order invalid.
		list.getChildAt(1).performClick();
		waitToast("该订单已失效！");
	}

	@Test
	public void anAcceptedBookingRemindsHalfAnHourBeforeUseTime() throws Exception {
		TabGroup main = onDuty();
		// Two hours ahead, so both reminders lie in the future: 30 minutes before use time and 25
		// minutes after it.
		long useTime = System.currentTimeMillis() + 2 * 3600000L;
		order("startAddress", "地窝堡机场", "bookType", "3", "useTime", "" + useTime, "replyTimeout", "0");
		ListView list = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "1".equals(tab1()));
		accept(list, 0);
		waitToast("接单成功，请尽快与乘客联系");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		List<Long> times = new ArrayList<Long>();
		ShadowAlarmManager.ScheduledAlarm first = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && BookAlarmReceiver.class.getName().equals(i.getComponent().getClassName())) {
				times.add(a.getTriggerAtMs());
				// Keeps the earliest BookAlarmReceiver alarm, the one fired below.
				first = first == null || a.getTriggerAtMs() < first.getTriggerAtMs() ? a : first;
			}
		}
		assertTrue(times.contains(useTime - 30 * 60000L));
		assertTrue(times.contains(useTime + 25 * 60000L));
		alarms.fireAlarm(first);
		// Firing it starts BookAlarmActivity, which is launched here with that intent to check the
		// start address it shows.
		BookAlarmActivity reminder = launch(BookAlarmActivity.class, started(BookAlarmActivity.class.getName()));
		assertTrue(((TextView) reminder.findViewById(R.id.book_alarm_start)).getText().toString().contains("地窝堡机场"));
	}
}
