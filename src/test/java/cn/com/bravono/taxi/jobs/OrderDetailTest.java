/*
 * Checks the order detail screen against orders created on the AppHost server. It covers the
 * action and evaluation lists, finishing with the passenger's code, confirming aboard, agreeing to
 * end, disputing, complaining, evaluating the passenger, and accepting a new order. order() builds
 * a createOrder request from fixed addresses, coordinates and passenger details, lets key-value
 * pairs override them, and returns the new id. handled() fetches the order back through
 * TaxiApp.bds as the accepted list would, and detail() opens OrderDetail with that BookBean and
 * idles 300 ms. dialogSaying, waitToast and waitState poll with waitFor because the screen changes
 * only after server replies.
 */
package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.host.AppHost;
import cn.com.bravono.taxi.order.activity.OrderDetail;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 订单详情: 动作时间与评价, 验证码结束, 确认上车/终止/异议, 投诉乘客, 评价乘客, 接单 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {

	@Before
	public void login() throws Exception {
		startServer();
		loggedIn();
	}

	@After
	public void end() {
		AppHost.finish();
		stopServer();
	}

	/** a passenger's order (createOrder fields as key, value pairs) */
	static long order(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("startAddress", "南门");
		p.put("endAddress", "火车站");
		p.put("startLat", "43800000");
		p.put("startLng", "87600000");
		p.put("endLat", "43780000");
		p.put("endLng", "87620000");
		p.put("passengerId", "88");
		p.put("passengerPhone", "13800000000");
		// Pairs override the defaults. For example, order("vCode", "4321") adds a vCode; an odd
		// count throws ArrayIndexOutOfBoundsException when reading the last key's value.
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		// Going through Number accepts whichever numeric type the map holds for bookId.
		return ((Number) server.createOrder(p).get("bookId")).longValue();
	}

	/** the order as the accepted list loads it */
	static BookBean handled(long id) {
		// Returns null when the driver's handled list lacks the id, for example if TAXI_ID never
		// took the order.
		for (BookBean b : TaxiApp.bds.getHandledListRemote(TAXI_ID)) {
			if (b.getId() == id) {
				return b;
			}
		}
		return null;
	}

	static <T extends Activity> T open(Class<T> cls, BookBean book) {
		Intent intent = new Intent(app(), cls);
		// Passed under "order", the same extra OrderHistory uses to start OrderDetail.
		intent.putExtra("order", book);
		return launch(cls, intent);
	}

	private OrderDetail detail(BookBean book) throws Exception {
		OrderDetail d = open(OrderDetail.class, book);
		// The 300 ms idle lets the screen's first loads run before assertions.
		idleFor(300);
		return d;
	}

	static boolean shown(Activity a, int id) {
		// isShown is true only if the view and every ancestor are visible.
		return a.findViewById(id).isShown();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins each action row as "value@time;", for example "司机：已接单@<time>;".
	 */
	private static String actions(OrderDetail d) {
		StringBuilder b = new StringBuilder();
		ViewGroup list = (ViewGroup) d.findViewById(R.id.action_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			b.append(((TextView) row.findViewById(R.id.detail_action_val)).getText()).append('@')
					.append(((TextView) row.findViewById(R.id.detail_action_time)).getText()).append(';');
		}
		return b.toString();
	}

	/** the app's alert or confirm showing this message */
	static AlertDialog dialogSaying(final String msg) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Returns false while no dialog is showing or the dialog has no alert_message view.
			View m = d == null || !d.isShowing() ? null : d.findViewById(R.id.alert_message);
			return m != null && msg.equals(((TextView) m).getText().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static void waitToast(final String text) throws Exception {
		// showedToast looks through every toast shown, not only the latest.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	private void waitState(final OrderDetail d, final int res) throws Exception {
		// Compares the state text with the given string resource, so it works in any locale.
		waitFor(() -> text(d, R.id.list_item_state).equals(d.getString(res)));
	}

	@Test
	public void listsActionTimesAndEvaluations() throws Exception {
		long id = order();
		server.takeOrder(id, TAXI_ID);
		server.evaluate(id, 150, "师傅很准时");
		OrderDetail d = detail(handled(id));
		waitFor(() -> ((ViewGroup) d.findViewById(R.id.evaluate_list)).getChildCount() == 1);
		// Exactly two actions are allowed: the dispatch stamped with a full yyyy-MM-dd HH:mm time,
		// then the acceptance. The list is passed as the message so a failure shows it.
		assertTrue(actions(d), actions(d).matches("系统：已调度@\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d;司机：已接单@\\d{4}.*;"));
		View row = ((ViewGroup) d.findViewById(R.id.evaluate_list)).getChildAt(0);
		assertEquals("乘客：师傅很准时", ((TextView) row.findViewById(R.id.detail_evaluate_val)).getText().toString());
		assertEquals(d.getString(R.string.book_state_HANDLE), text(d, R.id.list_item_state));
		// While the order is only taken, the direct-confirm button is shown and the evaluate
		// button is hidden.
		assertTrue(shown(d, R.id.order_detail_direct_confirm));
		assertFalse(shown(d, R.id.order_detail_evaluateBtn));
	}

	@Test
	public void finishesByPassengerCode() throws Exception {
		long id = order("vCode", "4321");
		server.takeOrder(id, TAXI_ID);
		OrderDetail d = detail(handled(id));
		d.findViewById(R.id.order_detail_direct_confirm).performClick();
		Dialog code = ShadowDialog.getLatestDialog();
		((EditText) code.findViewById(R.id.confirm_code)).setText("1111");
		// A code that differs from the order's vCode gives an error alert.
		ok(code);
		ok(dialogSaying("验证码错误"));
		// The code dialog stays open after the error, so a retry can use it.
		assertTrue(code.isShowing());
		((EditText) code.findViewById(R.id.confirm_code)).setText("4321");
		ok(code);
		// The matching code completes the order and adds the code action.
		waitState(d, R.string.book_state_COMPLETE);
		assertTrue(ShadowToast.showedToast("确认成功"));
		assertTrue(actions(d), actions(d).contains("司机：已正确输入验证码@"));
		assertTrue(shown(d, R.id.order_detail_evaluateBtn));
	}

	@Test
	public void confirmsAboardAgreesToEndOrDisputes() throws Exception {
		long aboard = order(), driverLate = order(), disputed = order(), personal = order();
		for (long id : new long[] { aboard, driverLate, disputed, personal }) {
			server.takeOrder(id, TAXI_ID);
		}
		server.confirmAboard(aboard);
		// The true and false flags give different screens: true shows 同意终止订单, while false shows
		// the ENDING state with neither button.
		server.cancelOrder(driverLate, true);
		server.cancelOrder(disputed, true);
		server.cancelOrder(personal, false);

		OrderDetail d = detail(handled(aboard));
		// This button's label comes from the order's server state; here it reads 确认上车.
		assertEquals("确认上车", text(d, R.id.order_detail_confirm_sure));
		d.findViewById(R.id.order_detail_confirm_sure).performClick();
		ok(dialogSaying("确定乘客已上车？"));
		waitState(d, R.string.book_state_COMPLETE);
		assertTrue(actions(d).contains("司机：确认上车@"));

		d = detail(handled(driverLate));
		assertEquals("同意终止订单", text(d, R.id.order_detail_confirm_sure));
		d.findViewById(R.id.order_detail_confirm_sure).performClick();
		ok(dialogSaying("确定同意终止订单？"));
		waitState(d, R.string.book_state_HANDEL_FAIL);

		d = detail(handled(disputed));
		d.findViewById(R.id.order_detail_complaint).performClick();
		ok(dialogSaying("确定投诉此乘客?"));
		waitState(d, R.string.book_state_DEBATE);
		assertTrue(actions(d).contains("司机：异议@"));

		d = detail(handled(personal));
		assertEquals(d.getString(R.string.book_state_ENDING), text(d, R.id.list_item_state));
		assertFalse(shown(d, R.id.order_detail_confirm_sure));
		assertFalse(shown(d, R.id.order_detail_complaint));
	}

	@Test
	public void complainsOnlyTenMinutesAfterUseTime() throws Exception {
		// With the ten-minute rule, the -5 order is still too early to complain about and the -11
		// order is past the limit.
		long early = order("inMinutes", "-5"), late = order("inMinutes", "-11");
		server.takeOrder(early, TAXI_ID);
		server.takeOrder(late, TAXI_ID);
		OrderDetail d = detail(handled(early));
		d.findViewById(R.id.order_detail_complaint).performClick();
		// The early order only gets the time-limit alert, which is dismissed.
		ok(dialogSaying("超过用车时间10分钟后才可以投诉"));

		d = detail(handled(late));
		d.findViewById(R.id.order_detail_complaint).performClick();
		ok(dialogSaying("确定投诉此乘客?"));
		waitToast("投诉成功");
		waitState(d, R.string.book_state_ENDING);
		assertTrue(actions(d).contains("司机：取消，乘客违约@"));
		// After the complaint the complaint button is hidden.
		assertFalse(shown(d, R.id.order_detail_complaint));
	}

	@Test
	public void evaluatesPassengerOnce() throws Exception {
		final long id = order("vCode", "1234");
		server.takeOrder(id, TAXI_ID);
		// Finishes the order with its code directly through bds, bypassing the screen.
		TaxiApp.bds.finishBookByTaxi(id, "1234", null);
		// The detail screen is opened only once the server reports state 7.
		waitFor(() -> TaxiApp.bds.getBookInfoRemote(id).getBookState() == 7);
		OrderDetail d = detail(TaxiApp.bds.getBookInfoRemote(id));
		waitFor(() -> shown(d, R.id.order_detail_evaluateBtn));
		d.findViewById(R.id.order_detail_evaluateBtn).performClick();
		Dialog e = ShadowDialog.getLatestDialog();
		e.findViewById(R.id.dialog_satisfaction3).performClick();
		// Choosing these two options requires a written reason, so the first ok only gives a
		// toast.
		e.findViewById(R.id.dialog_satisfaction_other3).performClick();
		ok(e);
		assertEquals("请输入差评原因", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.dialog_content)).setText("乘客迟到");
		ok(e);
		// The second ok arrives after the evaluation is in, so the app must answer that the order
		// has already been evaluated.
		ok(e);
		dialogSaying("您已评价过该订单");
		waitToast("评价成功");
		// The dialog closes after success, and exactly one evaluation row appears, written by the
		// driver.
		assertFalse(e.isShowing());
		waitFor(() -> ((ViewGroup) d.findViewById(R.id.evaluate_list)).getChildCount() == 1);
		View row = ((ViewGroup) d.findViewById(R.id.evaluate_list)).getChildAt(0);
		assertEquals("司机：乘客迟到", ((TextView) row.findViewById(R.id.detail_evaluate_val)).getText().toString());
		assertFalse(shown(d, R.id.order_detail_evaluateBtn));
	}

	@Test
	public void acceptsFromDetail() throws Exception {
		prepareActivityGroup();
		launch(TabGroup.class, new Intent(app(), TabGroup.class));
		long id = order(), gone = order();
		BookBean book = TaxiApp.bds.getScheduleBook(TAXI_ID, id);
		BookBean lost = TaxiApp.bds.getScheduleBook(TAXI_ID, gone);
		// Another taxi takes this order before the driver tries, so accepting it must fail.
		server.takeOrder(gone, 999L);
		// opened as the new-order popup opens it
		OrderDetail d = detail(lost);
		assertTrue(shown(d, R.id.list_item_btn));
		d.findViewById(R.id.list_item_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		waitToast("接单失败");
		// The failed order must also be dropped from the pending store.
		assertNull(TaxiApp.bds.getPendingBookById(gone));

		d = detail(book);
		d.findViewById(R.id.list_item_btn).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.dialog_confirm).performClick();
		// The confirm dialog closes on click, before the server answers.
		assertFalse(confirm.isShowing());
		waitToast("接单成功，请尽快与乘客联系");
		// waitFor takes the method reference as its condition.
		waitFor(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The result asks the caller to switch to tab 1.
		assertEquals(1, shadowOf(d).getResultIntent().getIntExtra("setCurrentItem", 0));
		// The accepted order must be in the handled store with state 5 and gone from pending.
		assertEquals(Integer.valueOf(5), TaxiApp.bds.getHandledBookById(id).getBookState());
		assertNull(TaxiApp.bds.getPendingBookById(id));
	}
}
