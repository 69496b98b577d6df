/*
 * Shows a popup over other apps for a newly pending taxi booking when the matching broadcast
 * arrives and the phone is not in a call, and lets the driver accept it. onReceive keeps the first
 * booking it finds among the broadcast ids in the book field and fills the dialog's time, price,
 * address and distance fields. It also builds a spoken announcement in buffer, which is played
 * alone or followed by the booking's recording. Accepting goes through a confirm dialog to
 * handleBook, whose callback stores the result in isSuccess. complete() then sets alarms,
 * refreshes the lists and starts a call only when isSuccess is not -1, while a dialogDismissThread
 * posted on handler closes the popup when the broadcast's timeout runs out.
 */
package cn.com.bravono.taxi.receiver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class NewOrderReceiver extends BroadcastReceiver {
	/**
	 * Set to the application context on each broadcast; the click handlers and intents below use
	 * it after onReceive has returned.
	 */
	public Context context;
	/**
	 * Static, so it is shared by all instances; it is reset to 0 per broadcast and counts the
	 * bookings found, so that only the first one is kept.
	 */
	private static int count = 0;
	/**
	 * Collects the announcement text; it is appended to in onReceive and again inside the
	 * recording thread.
	 */
	private StringBuffer buffer = new StringBuffer();
	private BookBean book;
	/**
	 * Stays -1 until handle() stores the server's result; complete() treats -1 as not accepted.
	 */
	private int isSuccess = -1;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.context = context.getApplicationContext();
		// Only this action is handled, and nothing is shown while a call is in progress.
		if (intent.getAction().equals("cn.com.bravono.taxi.book.new_pengding")
				&& !Util.isCalling(context)) {

			count = 0;
			long[] ids = intent.getLongArrayExtra("ids");
			// The timeout is in milliseconds and defaults to 0; with 0 the countdown becomes 0 s,
			// its first run drops it to -1, and the popup closes about 10 ms after it is shown.
			long timeout = intent.getLongExtra("timeout", 0);
			//设置显示的日期格式
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			// A missing booking is skipped, but a lookup exception stops the loop, and any ids
			// after it are not tried.
			for (int i = 0; i < ids.length; i++) {

				BookBean order;
				try {
					order = TaxiApp.bds.getPendingBookById(ids[i]);
					if (order == null) {
						continue;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					break;
				}

				// True only for the first non-null booking. Example: for ids {5, 7, 9} where 5 is
				// missing, 7 becomes book and count ends at 2.
				if (count++ == 0) {
					book = order;
				}
			}
			System.out.println("order detail book bean is null ? -----"
					+ (book == null));

			// Nothing is shown when no booking was loaded.
			if (null != book) {

				// Wakes the screen and removes the keyguard so the popup is visible on a locked
				// phone.
				Util.lightOn(context);
				Util.unlockKeyguard(context);

				final AlertDialog dialog = new AlertDialog.Builder(context).create();

				LayoutInflater inflater = LayoutInflater.from(context);
				View detailView = inflater.inflate(
						R.layout.new_order_dialog_view, null);
				TextView dialog_time = (TextView) detailView
						.findViewById(R.id.dialog_time);
				TextView dialog_distance = (TextView) detailView
						.findViewById(R.id.dialog_distance);
				TextView dialog_distance_units = (TextView) detailView
						.findViewById(R.id.dialog_distance_units);

				TextView dialog_price = (TextView) detailView
						.findViewById(R.id.dialog_price);
				TextView dialog_start_address = (TextView) detailView
						.findViewById(R.id.dialog_start_address);
				TextView dialog_end_address = (TextView) detailView
						.findViewById(R.id.dialog_end_address);
				TextView dialog_price_units = (TextView) detailView
						.findViewById(R.id.dialog_price_units);
				final TextView dialog_your_distance = (TextView) detailView
						.findViewById(R.id.dialog_your_distance);
				final TextView dialog_your_distance_units = (TextView) detailView
						.findViewById(R.id.dialog_your_distance_units);

				TextView dialog_countdown = (TextView) detailView.findViewById(R.id.dialog_countdown);

				View detail_view = detailView.findViewById(R.id.detail_view);
				View receive_orders = detailView
						.findViewById(R.id.receive_orders);
				View receive_cancel = detailView
						.findViewById(R.id.receive_cancel);

				// 类型处理
				String order_type = null;
				// A booking type of -1 is an immediate ride; any other value is treated as a
				// scheduled booking and its use time is formatted.
				switch (book.getBookType()) {
				case -1:
					dialog_time.setText("马上用车");
					order_type = "即时打车";
					break;
				default:
					// The "yyyy-MM-dd HH:mm" text is split at the space into a date part and an
					// HH:mm part, and the date part is split at the dashes into year, month and
					// day.
					String time = format.format(book.getUseTime());
					String[] strs = time.split(" ");
					String[] dates = strs[0].split("-");
					Calendar c = Calendar.getInstance();
					int y = c.get(Calendar.YEAR);
					int m = c.get(Calendar.MONTH) + 1;
					int d = c.get(Calendar.DAY_OF_MONTH);
					// The calendar is moved forward one day only after today's fields have been
					// read, so %tF yields tomorrow in the same yyyy-MM-dd form as strs[0].
					c.add(Calendar.DAY_OF_MONTH, 1);

					if (Integer.parseInt(dates[0]) == y
							&& Integer.parseInt(dates[1]) == m
							&& Integer.parseInt(dates[2]) == d) {
						dialog_time.setText("今天" + strs[1]);
					} else if (strs[0].equals(String.format("%tF", c))) {
						dialog_time.setText("明天" + strs[1]);
					} else {
						// Any other day shows the month, the day and the time, without the year.
						dialog_time.setText(dates[1] + "-" + dates[2] + " " + strs[1]);
					}
					order_type = "预约打车";
					break;
				}

				// Mode 0 shows the price as an extra amount with a "+" sign, and mode 1 shows it
				// as the total. For any other mode the price text and priceType are left unset.
				switch (book.getPriceMode()) {
				case 0:
					// A price of -1 means the fare goes by the meter, so the word for it replaces
					// the number and the unit label is hidden.
					if (book.getPrice().equals(-1)) {
						dialog_price.setText("扣表");
						dialog_price_units.setVisibility(View.GONE);
					} else {
						dialog_price.setText("+" + book.getPrice());
					}
					priceType = "加价";
					break;
				case 1:
					if (book.getPrice().equals(-1)) {
						dialog_price.setText("扣表");
						dialog_price_units.setVisibility(View.GONE);
					} else {
						dialog_price.setText(book.getPrice() + "");
					}
					priceType = "总价";
					break;
				}

				// 地址处理
				dialog_start_address.setText(book.getStartAddress());

				// The end address is optional; when it is empty the layout's default text remains.
				if (!"".equals(book.getEndAddress())
						&& book.getEndAddress() != null) {
					dialog_end_address.setText(book.getEndAddress());
				}

				// Values below 1000 are shown in meters; larger values are divided by 1000 using
				// integer division, so 2500 shows as 2 km.
				int dis = book.getForecastDistance();
				if (dis < 1000) {
					dialog_distance_units.setText("米");
					dialog_distance.setText(dis + "");
				} else {
					dialog_distance_units.setText("公里");
					int dou = dis / 1000;
					dialog_distance.setText(dou + "");
				}
				// The driver's distance to the pickup is worked out from the app's current lng/lat
				// and the booking's start coordinates converted to int, and it is shown with the
				// same meter/kilometer rule.
				int dist = (int) Util.getDistance(TaxiApp.getInstance().lng,
						TaxiApp.getInstance().lat, book
								.getStartLongitude().intValue(), book
								.getStartLatitude().intValue());
				if (dist < 1000) {

					dialog_your_distance.setText(dist + "");
					dialog_your_distance_units.setText("米");
				} else {
					int dou = dist / 1000;
					dialog_your_distance.setText(dou + "");
					dialog_your_distance_units.setText("公里");
				}

				/*
				 * 订单抢单播报
				 */
				if (("即时打车").equals(order_type)) {
					buffer.append("附近马上用车，");
				} else {
					buffer.append("预约打车"
							+ dialog_time.getText() + ",");
				}

				/*
				 * 订单加价播报
				 */
				if (book.getPrice() > 0) {
					buffer.append(priceType + book.getPrice() + "元。");
				} else if (book.getPrice().equals(-1)) {
					buffer.append("扣表过去，");
				}

				/*
				 * 判断订单录音是否存在，若存在则播报录音,否则则语音播报起点与终点
				 */
				if (!"".equals(book.getAudioName()) && !"".equals(UtilData.getFile(book
								.getAudioName())) && book.getAudioName() != null && UtilData.getFile(book
										.getAudioName()) != null) {

					// Runs on a separate thread because it waits: it speaks the text, marks
					// VoicePlayer.isPlayer, and polls once a second until that flag is cleared,
					// and only then plays the recording.
					new Thread() {
						public void run() {

							buffer.append("，距离乘客上车"
									+ dialog_your_distance.getText() + dialog_your_distance_units.getText());
							TaxiApp.voice.player(
									buffer.toString());
							VoicePlayer.isPlayer = true;
							// 等待语音播报结束后再播放录音
							while (VoicePlayer.isPlayer) {
								SystemClock.sleep(1000);
							}

							TaxiApp.voice.mp3Player(
									UtilData.getFile(book.getAudioName()));
						}
					}.start();
				} else {
					// Without a usable recording the route is spoken instead: the start, then the
					// end when one is present, then the distance to the passenger.
					buffer.append("从" + dialog_start_address.getText());
					if (book.getEndAddress() != null
							&& !"".equals(book.getEndAddress())) {
						buffer.append("到").append(dialog_end_address.getText());
					}
					buffer.append("，距离乘客上车"
							+ dialog_your_distance.getText() + dialog_your_distance_units.getText());
					TaxiApp.voice.player(buffer.toString());
				}

				// Tapping the details area closes the popup and opens OrderDetail for this
				// booking. NEW_TASK is added because the activity is started from the application
				// context, not from an activity.
				detail_view
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setClass(NewOrderReceiver.this.context, OrderDetail.class);
								intent.putExtra("order", book);
								intent.addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK);
								TaxiApp.getInstance().startActivity(
										intent);
							}

						});
				dialog.setView(detailView);

				// Accepting replaces the popup with a confirmation dialog. That dialog uses the
				// system alert window type so that it can appear without a hosting activity.
				receive_orders.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						final AlertDialog confirm = new AlertDialog.Builder(
								TaxiApp.getInstance()).create();
						LayoutInflater conInflater = LayoutInflater
								.from(TaxiApp.getInstance());
						View confirmView = conInflater.inflate(
								R.layout.new_order_confirm_dialog_view,
								null);
						View dailog_confirm = confirmView
								.findViewById(R.id.dialog_confirm);
						View dailog_cancel = confirmView
								.findViewById(R.id.dialog_cancel);

						confirm.setView(confirmView);
						confirm.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						if (TaxiApp.isVoicePlayer) {
							TaxiApp.voice.player("您确定接单吗？");
						}
						dailog_confirm
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Long.parseLong throws if the session has no numeric
										// _TAXI_ID, and in that case no request is sent.
										confirm.dismiss();
										final ProgressDialog load = new ProgressDialog(
												context);
										load.setMessage("正在提交数据，请稍后...");

										load.getWindow()
												.setType(
														WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
										load.show();
										SessionAdapter session = TaxiApp.self.session;
										Long replyerId = Long
												.parseLong(session
														.get("_TAXI_ID"));
										String replyerPhone = session
												.get("_TAXI_PHONE");
										final String replyerCompany = session
												.get("_TAXI_COMPANY");
										final String replyerName = session
												.get("_TAXI_NAME");
										final String replyerNumber = session
												.get("_TAXI_NUMBER");

										// The value 1 is passed as the handling mode for this
										// booking, together with the driver's session details and
										// current position; the result arrives through the
										// callback.
										TaxiApp.bds.handleBook(
														replyerId,
														book.getId(),
														replyerPhone,
														1,
														replyerCompany,
														replyerName,
														replyerNumber,
														TaxiApp.self.lng,
														TaxiApp.self.lat,
														new LoadCallback<Integer>() {

															@Override
															public void onStart() {

															}

															@Override
															public void handle(
																	Integer param) {
																// Only stores the result; all follow-up work waits
																// for complete().
																isSuccess = param;
															}

															@Override
															public void error(
																	Throwable e) {
																// Error code 3 opens the recharge prompt and speaks
																// the error. Other ETException codes both speak and
																// toast the message, and any other exception gives a
																// generic failure message.
																if (e instanceof ETException) {
																	load.dismiss();

																	if (((ETException) e).errorCode == 3) {
																		showRechargeDialog();
																		TaxiApp.voice
																				.player("接丹失败"
																						+ e.getMessage());
																	} else {
																		String msg = e
																				.getMessage();
																		TaxiApp.voice
																				.player("接丹失败"
																						+ msg);
																		Toast.makeText(
																				TaxiApp.getInstance(),
																				"接单失败"
																						+ msg,
																				Toast.LENGTH_LONG)
																				.show();
																	}
																} else {
																	TaxiApp.voice.player("接丹失败，服务器没有返回接丹数据");
																	Toast.makeText(TaxiApp.getInstance(), "接单失败，服务器没有返回接单数据", Toast.LENGTH_LONG).show();
																}

															}

															@Override
															public void complete() {
																super.complete();

																// The progress dialog is dismissed here in every
																// case, so it also closes when error() did not close
																// it.
																load.dismiss();

																boolean isAppRunning = false;
																ActivityManager manager = (ActivityManager) context
																		.getSystemService(Context.ACTIVITY_SERVICE);
																List<ActivityManager.RunningTaskInfo> list = manager
																		.getRunningTasks(100);

																// Checks up to 100 running tasks for one whose top
																// and base activities both belong to this app's
																// package.
																for (ActivityManager.RunningTaskInfo info : list) {
																	if (info.topActivity
																			.getPackageName()
																			.equals("cn.com.bravono.taxi")
																			&& info.baseActivity
																					.getPackageName()
																					.equals("cn.com.bravono.taxi")) {
																		isAppRunning = true;

																		break;
																	}
																}

																System.out
																		.println("new order receive isAppRunning："
																				+ isAppRunning);

																// On success two alarms are set: 30 minutes before
																// the use time and 25 minutes after it. Example:
																// with a use time of 10:00 and the current time
																// 9:40, only the 10:25 alarm is set, because 9:30
																// has already passed.
																if (isSuccess != -1) {
																	long triggerAtTime = book
																			.getUseTime()
																			.getTime()
																			- 30 * 60 * 1000;

																	long triggerAtTime2 = book
																			.getUseTime()
																			.getTime()
																			+ 25 * 60 * 1000;

																	if (triggerAtTime > Calendar
																			.getInstance()
																			.getTime()
																			.getTime()) {

																		BookAlarmUtil
																				.set(TaxiApp
																						.getInstance(),
																						true,
																						triggerAtTime,
																						book.getId());
																	}
																	BookAlarmUtil
																			.set(TaxiApp
																					.getInstance(),
																					true,
																					triggerAtTime2,
																					book.getId());

																	// Only when the app's task is running are the
																	// pending and handled lists reloaded, the booking
																	// highlighted, and TabGroup brought forward on tab
																	// 1.
																	if (isAppRunning) {
																		System.out
																				.println("isAppRunning intent is "
																						+ isAppRunning);

																		TaxiApp.pendingList = TaxiApp.bds
																				.getPendingListAll();
																		TabAdapter.orderAdapter
																				.onRefreshData(TaxiApp.pendingList);
																		TabAdapter.orderAdapter
																				.notifyDataSetChanged();

																		TaxiApp.bds.makeBookHighLight(
																				book.getId(),
																				true);

																		TaxiApp.handledList = TaxiApp.bds
																				.getHandledListByUseTime();

																		// The position is used only when the booking is
																		// found in the handled list; -1 leaves the selection
																		// out.
																		int index = TaxiApp.handledList
																				.indexOf(book);

																		TabAdapter.twoAdapter
																				.onRefreshData(TaxiApp.handledList);

																		TabAdapter.twoAdapter
																				.notifyDataSetChanged();

																		Intent intent = new Intent(
																				context,
																				TabGroup.class);
																		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
																		intent.putExtra(
																				"setCurrentItem",
																				1);
																		if (index != -1) {
																			intent.putExtra(
																					"setSelection",
																					index);
																		}
																		context.startActivity(intent);
																	}

																	Toast.makeText(
																			TaxiApp.getInstance(),
																			"接单成功！",
																			Toast.LENGTH_LONG)
																			.show();
																	if (TaxiApp.isVoicePlayer) {
																		TaxiApp.voice
																				.player("接单成功");
																	}

																	// Passes the passenger's phone and the server result
																	// to Util.isCall once the success message has been
																	// given.
																	Util.isCall(context, book.getPassengerPhone(), true, isSuccess);
																}
															}

														});
									}
								});
						// Cancelling the confirmation just closes it; nothing is sent.
						dailog_cancel
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										confirm.dismiss();
									}
								});
						confirm.show();
					}
				});

				receive_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// The popup uses the system alert window type because a receiver has no activity
				// to attach it to.
				dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();

				// The first tick runs 10 ms after the popup is shown; later ticks are one second
				// apart.
				handler.postDelayed(new dialogDismissThread(dialog, timeout, dialog_countdown),
						10);

			}
		}
	}

	/**
	 * Offers to open RechargeActivity in a new task; the cancel button has no listener and only
	 * closes the prompt.
	 */
	private void showRechargeDialog() {
		new cn.com.bravono.taxi.custom.AlertDialog.Builder(context).setTitle(R.string.dialog_title)
				.setMessage(R.string.handle_error_recharge)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NewOrderReceiver.this.context,
								RechargeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	/**
	 * Created when the receiver is constructed, so the countdown runs on that thread's looper.
	 */
	Handler handler = new Handler();

	/**
	 * Set by the price-mode switch and read into the announcement.
	 */
	public String priceType;

	/**
	 * A Runnable that posts itself again on handler once a second, updating the countdown text
	 * until the time runs out.
	 */
	class dialogDismissThread implements Runnable {
		private AlertDialog dialog;
		private int timeout;
		private TextView countdown;

		dialogDismissThread() {

		}

		public dialogDismissThread(AlertDialog dialog, long timeout, TextView countdown) {
			this.dialog = dialog;
			// The timeout is cast to int before the division, so 30000 ms becomes 30 s.
			this.timeout = (int)timeout / 1000;
			this.countdown = countdown;
		}

		public void run() {
			// The value is decremented before it is shown, so a 30 s timeout first shows 29 and
			// closes the popup on the tick that reaches 0.
			timeout--;
			countdown.setText("(" + timeout + "s)");
			if (timeout <= 0) {
				dialog.dismiss();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	}
}
