/*
 * Binds a list of ride orders to rows in a dialog and lets the driver listen to an order or accept
 * it. getView fills each recycled row through its CommonBookItemHolder: a time label, two
 * distances, price, points, addresses, state and an accept button, which counts down while a reply
 * timeout remains. The accept button opens a confirmation dialog whose positive button submits the
 * order through TaxiApp.bds.handleBook. When that call completes, the order is removed from this
 * list, the result is shown and spoken, alarms are set and the tab lists are refreshed. The
 * adapter shares dataList, the highlighted playing order and the one-shot sendMessage flag across
 * these paths.
 */
package cn.com.bravono.taxi.dialog.Adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.order.Adapter.CommonBookItemHolder;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoiceBean;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.util.Date;
import java.util.List;

public class DialogListAdapter extends BaseAdapter {
	private final String TAG = "DialogListAdapter";
	private List<BookBean> dataList;
	private LayoutInflater inflater;
	private AlertDialog confirm;
	/**
	 * Order whose row gets the highlight background; getView compares it by reference, not with
	 * equals.
	 */
	private BookBean playing;

	/**
	 * Progress dialog shown while the accept request runs; the callback's complete dismisses it.
	 */
	ProgressDialog load;
	private Context context;
	private Handler handler;
	/**
	 * Counts the messages with what 1 sent for the current data set, so the message goes out only
	 * once; the constructor and onRefreshData set it back to 0.
	 */
	private int sendMessage = 0;
	/**
	 * Frames that ButtonBackgroundCutover cycles through every 200 ms while voice plays.
	 */
	private int[] btn_images = { R.drawable.vioce_btn_icon_nor,
			R.drawable.vioce_btn_icon_nor1, R.drawable.vioce_btn_icon_nor2,
			R.drawable.vioce_btn_icon_nor3 };
	/**
	 * Used by countDown to find the row that currently shows a given order.
	 */
	private AbsListView listView;

	public DialogListAdapter(Context context, List<BookBean> orderList,
			Handler handler, AbsListView listView) {
		this.context = context;
		this.dataList = orderList;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		sendMessage = 0;
		this.listView = listView;
	}

	/**
	 * Only swaps the list and resets the message flag; callers must call notifyDataSetChanged
	 * themselves, as the tab refresh in complete does.
	 */
	public void onRefreshData(List<BookBean> orderList) {
		this.dataList = orderList;
		sendMessage = 0;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row and its holder only when no recycled view is given, then rebinds every field,
	 * because a reused row still holds the previous order's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final CommonBookItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
			holder = new CommonBookItemHolder();
			holder.init(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CommonBookItemHolder) convertView.getTag();
		}

		final BookBean order = dataList.get(position);
		// Milliseconds until the order's use time; this is negative once that time has passed.
		long time = order.getUseTime().getTime() - System.currentTimeMillis();

		String carDate = BookUtil.getBookDate(order);
		holder.date.setText("预约" + " " + carDate);
		// An order due within 10 minutes (600000 ms), or one of book type below 3, reads as
		// immediate. Otherwise types 3 to 5, 6 and 7 each pick a prefix, and types 8 and up keep
		// the default label set just above. For example, an order due in 15 minutes with type 6
		// shows 代驾 plus its date.
		if (time <= 600000 || order.getBookType() < 3) {
			holder.date.setText("马上用车");

		} else {
			if (order.getBookType() < 6) {
				holder.date.setText("预约" + " " + carDate);
			} else if (order.getBookType() < 7) {
				holder.date.setText("代驾" + " " + carDate);
			} else if (order.getBookType() < 8) {
				holder.date.setText("机场" + " " + carDate);
			}
		}

		// When the distance text is 未知, the kilometre unit is left blank.
		String dis = Util.getDistance(order.getForecastDistance().intValue());
		holder.distance.setText(dis);
		if (!"未知".equals(dis)) {
			holder.units.setText("公里");
		} else {
			holder.units.setText("");
		}

		// Distance from the app's current position to the pickup point; the pickup coordinates are
		// passed as ints and the result is cut to an int.
		int yDistance = (int) Util.getDistance(
				TaxiApp.getInstance().lng,
				TaxiApp.getInstance().lat,
				order.getStartLongitude().intValue(),
				order.getStartLatitude().intValue());
		String ydis = Util.getDistance(yDistance);
		holder.ydistance.setText(ydis);
		if (!"未知".equals(ydis)) {
			holder.yunits.setText("公里");
		} else {
			holder.yunits.setText("");
		}

		// Hidden first, so a recycled row doesn't keep it. It shows again only for price mode 0
		// with a price other than -1 and online payment equal to "true".
		holder.payMent.setVisibility(View.GONE);
		switch (order.getPriceMode()) {
		case 0: {

			// A price of -1 shows 扣表 and hides the price unit; any other price shows with its
			// unit.
			if (order.getPrice().equals(-1)) {
				holder.price.setText("扣表");
				holder.punits.setVisibility(View.GONE);
			} else {
				holder.punits.setVisibility(View.VISIBLE);
				if ("true".equals(order.getOnlinePayment())) {
					holder.payMent.setVisibility(View.VISIBLE);
				} else {
					holder.payMent.setVisibility(View.GONE);
				}
				holder.price.setText("+" + order.getPrice());
			}
		}
			break;

		case 1: {

			if (order.getPrice().equals(-1)) {
				holder.price.setText("扣表");
				holder.punits.setVisibility(View.GONE);
			} else {
				holder.punits.setVisibility(View.VISIBLE);
				holder.price.setText("" + order.getPrice());
			}
		}
			break;

		}

		// 积分
		if (order.getPoints() != null) {
			if (order.getPoints() >= 0) {
				holder.eb.setText("+" + order.getPoints() + "枚");
			} else {
				holder.eb.setText(order.getPoints() + "枚");
			}
		} else {
			holder.eb.setText("+0枚");
		}
		holder.start.setText(order.getStartAddress());
		// The end-address line is hidden when the address is empty or null.
		if (!"".equals(order.getEndAddress()) && order.getEndAddress() != null) {
			holder.end.setText(order.getEndAddress());
			holder.endView.setVisibility(View.VISIBLE);
		} else {

			holder.endView.setVisibility(View.GONE);
		}

		BookUtil
				.setEvalueateText(context, order.getEvaluate(), holder.evaluate);

		// A new listener on each bind, capturing this row's order and holder.
		holder.voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				BehaviorUtil.putAction("2001", null);

				// 先停止播放语音，再播放Mp3
				try {
					// Stops any speech first; an exception is printed and ignored, so the click
					// still goes on to play.
					TaxiApp.voice.mTtsPlayer.stop();
					VoicePlayer.isPlayer = false;
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Starts the icon animation after 200 ms; the constructor of
				// ButtonBackgroundCutover sets isPlayer to true before that.
				handler.postDelayed(new ButtonBackgroundCutover(holder.voice), 200);

				// When the order names an audio file that UtilData resolves, a background thread
				// speaks the order, sets isPlayer, checks it every second until it is cleared and
				// then plays the file. Otherwise only the spoken text plays.
				if (!"".equals(order.getAudioName())
						&& !"".equals(UtilData.getFile(order.getAudioName()))
						&& order.getAudioName() != null
						&& UtilData.getFile(order.getAudioName()) != null) {

					new Thread() {
						public void run() {
							TaxiApp.voice.player(BookUtil.createTTS(order));
							VoicePlayer.isPlayer = true;

							while (VoicePlayer.isPlayer) {
								SystemClock.sleep(1000);
							}
							TaxiApp.voice.mp3Player(UtilData.getFile(order
									.getAudioName()));

						}
					}.start();

				} else {
					TaxiApp.voice.player(BookUtil.createTTS(order));
				}
			}
		});

		// Shows the button area instead of the state view on each bind.
		holder.stateView.setVisibility(View.GONE);
		holder.btnView.setVisibility(View.VISIBLE);
		holder.btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doHandle(order, holder);
			}
		});
		// In state 1 with time left, the button is disabled, shows the seconds and starts a
		// countdown; 7500 ms shows 7. With no time left, it is enabled as 接单. All other states
		// only enable the button and set the state text, and unknown states put their number into
		// the text.
		switch (order.getBookState()) {
		case 1: // 派单中
			if (order.getReplyTimeout() > 0) {
				holder.btn.setEnabled(false);
				holder.btn.setText(String.valueOf(order
						.getReplyTimeout() / 1000));
				holder.btn
						.setBackgroundResource(R.drawable.list_item_number_icon_sel);
				countDown(order);
			} else {
				holder.btn.setEnabled(true); // 设置订单接单按钮的状态为可接状态
				holder.btn.setText("接单");
				holder.btn
						.setBackgroundResource(R.drawable.list_item_btn_meet);
			}
			holder.state.setText(R.string.book_state_SCHEDULING);

			break;

		case 4: // 取消
			holder.btn.setEnabled(true);

			holder.state.setText(R.string.book_state_CANCEl);
			break;
		case 5: // 结算中
			holder.btn.setEnabled(true);

			holder.state.setText(R.string.book_state_ENDING);
			break;
		case 6:
			holder.btn.setEnabled(true);

			holder.state.setText(R.string.book_state_ENDING);
			break;
		case 7:
			holder.btn.setEnabled(true);

			holder.state.setText(R.string.book_state_COMPLETE);
			break;

		case 8: // 手机处理失败
			holder.btn.setEnabled(true);

			holder.state.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9: // 调单申请

			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_DEBATE);

			break;
		default:
			holder.btn.setEnabled(true);
			holder.state.setText(context.getString(
					R.string.book_state_UNKNOWN,
					order.getBookState()));
			break;
		}

		// A tap on the whole row counts as action 2005 and replays the order's voice through the
		// voice button.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BehaviorUtil.putAction("2005", null);
				holder.voice.performClick();
			}
		});

		// With voice on, each bound row builds a VoiceBean. The first time the last position is
		// bound for this data set, a message with what 1 goes to the handler.
		if (TaxiApp.isVoicePlayer) {
			new VoiceBean(BookUtil.createTTS(order), convertView,
					order.getAudioName());
			if (position >= getCount() - 1 && sendMessage == 0) {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
				sendMessage++;
			}
		}

		// Reference comparison with playing decides the highlight, so an equal but separate order
		// object is not highlighted.
		if (order == playing) {
			convertView.setBackgroundResource(R.drawable.list_item_highlight_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}
		return convertView;
	}

	/**
	 * Logs action 2002, speaks a prompt when voice is on, then shows the confirmation dialog and
	 * keeps it in confirm.
	 */
	protected void doHandle(final BookBean order, CommonBookItemHolder holder) {
		BehaviorUtil.putAction("2002", null);

		// 播放
		if (TaxiApp.isVoicePlayer) {
			TaxiApp.voice.player("您确定接丹吗？");
		}

		// 弹出确认框
		confirm = createDialog(order, holder);
	}

	/**
	 * The builder uses the application context, not an activity. That is why the dialog's window
	 * type is set to TYPE_SYSTEM_ALERT before show.
	 */
	protected AlertDialog createDialog(final BookBean order,
			final CommonBookItemHolder holder) {
		AlertDialog.Builder adb = new AlertDialog.Builder(TaxiApp.getInstance())
				.setTitle("接单确认");
		View confirmView = inflater.inflate(
				R.layout.order_confirm_dialog_body,
				null);
		confirmView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		TextView time = (TextView) confirmView.findViewById(R.id.dialog_time);
		TextView start = (TextView) confirmView
				.findViewById(R.id.dialog_start_address);
		TextView end = (TextView) confirmView
				.findViewById(R.id.dialog_end_address);
		View endView = confirmView.findViewById(R.id.dialog_end);
		// Reuses the label getView already worked out for this row, so the dialog matches the
		// list.
		time.setText(holder.date.getText());
		start.setText(order.getStartAddress());

		if (!"".equals(order.getEndAddress()) && order.getEndAddress() != null) {
			end.setText(order.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		adb.setView(confirmView);
		adb.setPositiveButton("接单", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BehaviorUtil.putAction("2003", null);
				// Built on the application context too, so it also needs the system alert window
				// type.
				load = new ProgressDialog(TaxiApp.getInstance());
				load.setMessage("正在提交数据...");
				load.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

				load.show();

				SessionAdapter session = TaxiApp.self.session;

				// Long.parseLong needs _TAXI_ID in the session to be a numeric string.
				Long replyerId = Long.parseLong(session.get("_TAXI_ID"));
				String replyerPhone = session.get("_TAXI_PHONE");
				String replyerCompany = session.get("_TAXI_COMPANY");
				String replyerName = session.get("_TAXI_NAME");
				String replyerNumber = session.get("_TAXI_NUMBER");

				TaxiApp.bds.handleBook(
						replyerId,
						order.getId(),
						replyerPhone,
						1,
						replyerCompany,
						replyerName,
						replyerNumber,
						TaxiApp.self.lng,
						TaxiApp.self.lat,
						new LoadCallback<Integer>() {
							// Stays -1 unless handle delivers a result; complete shows a result,
							// sets alarms and refreshes only when it has changed.
							int isSuccess = -1;
							public void handle(Integer param) {
								isSuccess = param;
							}

							public void onStart() {
							}

							// ETException code 3 opens the recharge dialog and speaks the failure.
							// Other ETExceptions speak and toast their message, and any other
							// error gets a generic no-data message.
							public void error(Throwable e) {
								if (e instanceof ETException) {
									if (((ETException) e).errorCode == 3) {
										// 充值
										showRechargeDialog();
										// 播放
										TaxiApp.voice.player("接丹失败" + e.getMessage());
									} else {
										String msg = e.getMessage();
										TaxiApp.voice.player("接丹失败" + msg);
										Toast.makeText(
												TaxiApp.getInstance(),
												"接单失败" + msg,
												Toast.LENGTH_LONG)
												.show();
									}
								} else {
									TaxiApp.voice.player("接丹失败，服务器没有返回接丹数据");
									Toast
											.makeText(
													TaxiApp.getInstance(),
													"接单失败，服务器没有返回接单数据",
													Toast.LENGTH_LONG)
											.show();
								}
							}

							// Removes the order from this list whatever isSuccess holds. An empty
							// list finishes the dialog activity; otherwise the rows are rebound.
							public void complete() {
								super.complete();
								load.dismiss();

								dataList.remove(order);
								if (dataList.size() <= 0) {
									// 如果页面数据全部接完，退出页面
									Dialog.context.finish();
								} else {
									notifyDataSetChanged();
								}
								System.out.println(order.getId() + " isSuccess ： "
										+ isSuccess);
								// Results 0, 1 and 2 each get their own toast and, with voice on,
								// spoken text. Any other value only skips the message, and the
								// alarms, broadcast, call and refresh below still run.
								if (isSuccess != -1) {
									switch (isSuccess) {
										case 0: {
											Toast
													.makeText(
															TaxiApp.getInstance(),
															"接单成功，请尽快与乘客联系",
															Toast.LENGTH_LONG)
													.show();
											// 播放
											if (TaxiApp.isVoicePlayer) {
												TaxiApp.voice
														.player("接丹成功，请尽快与乘客联系");
											}
										}
											break;
										case 1: {
											Toast
													.makeText(
															TaxiApp.getInstance(),
															"接单成功，正在拨打乘客电话！",
															Toast.LENGTH_LONG)
													.show();
											// 播放
											if (TaxiApp.isVoicePlayer) {
												TaxiApp.voice
														.player("接丹成功，正在拨打乘客电话。");
											}
										}
											break;
										case 2: {
											Toast
													.makeText(
															TaxiApp.getInstance(),
															"接单成功，是否拨打乘客电话！",
															Toast.LENGTH_LONG)
													.show();
											// 播放
											if (TaxiApp.isVoicePlayer) {
												TaxiApp.voice
														.player("接丹成功，是否拨打乘客电话。");
											}
										}
											break;
										default:
											break;
									}

									// Reminders go 30 minutes before and 25 minutes after the use
									// time. For a 10:00 order accepted at 9:45, the 9:30 alarm is
									// in the past and is skipped, and only 10:25 is set.
									long triggerAtTime = order.getUseTime()
											.getTime() - (60000 * 30);
									long triggerAtTime2 = order.getUseTime()
											.getTime()
											+ (60000 * 25);
									if (triggerAtTime > new Date().getTime()) {
										BookAlarmUtil.set(
												TaxiApp.getInstance(),
												true,
												triggerAtTime,
												order.getId());
									}
									BookAlarmUtil.set(
											TaxiApp.getInstance(),
											true,
											triggerAtTime2,
											order.getId());

									// 发送订单状态更新的广播。
									context.sendBroadcast(new Intent(
											"cn.com.bravono.taxi.book.state_change"));

									// Passes the result code on together with the passenger's
									// phone number.
									Util.isCall(
											context,
											order.getPassengerPhone(),
											true,
											isSuccess);

									// The tab lists are reloaded from storage and rebound only
									// when TabGroup reports the app is running.
									if (TabGroup.isAppRunning) {
										TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
										TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
										TabAdapter.orderAdapter
												.notifyDataSetChanged();

										TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
										TabAdapter.twoAdapter
												.onRefreshData(TaxiApp.handledList);
										TabAdapter.twoAdapter
												.notifyDataSetChanged();
									}

								}
							}
						});
			}
		});
		// Cancel only logs action 2004; the dialog then closes.
		adb.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BehaviorUtil.putAction("2004", null);
					}
				});
		AlertDialog dialog = adb.create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		dialog.show();
		Window.makeNotFullScreen(dialog);
		return dialog;
	}

	/**
	 * Animates the voice button while VoicePlayer.isPlayer stays true, posting itself again every
	 * 200 ms. Once the flag is cleared it restores the plain background and stops posting.
	 */
	class ButtonBackgroundCutover implements Runnable {
		private Button button;
		private int count1 = 0;

		ButtonBackgroundCutover() {
		}

		public ButtonBackgroundCutover(Button button) {
			this.button = button;
			VoicePlayer.isPlayer = true;
		}

		public void run() {
			if (VoicePlayer.isPlayer) {
				// With four frames the index runs 0, 1, 2, 3, then wraps back to 0.
				if (count1 >= btn_images.length) count1 = 0;
				button.setBackgroundResource(btn_images[count1]);
				count1++;
				handler.postDelayed(this, 200);
			} else {
				button.setBackgroundResource(R.drawable.vioce_btn_bg);

			}

		}

	}

	/**
	 * BookUtil.countDown calls onDown for each tick of this order. The listener looks up the row
	 * by the order's current index in dataList, so updates follow the order when rows shift or are
	 * recycled.
	 */
	private void countDown(BookBean book) {
		BookUtil.countDown(
				book,
				new BookUtil.CountDownListener() {
					public void onDown(BookBean book) {
							View view = UIUtil.getIndexView(listView, dataList.indexOf(book));
							if (view != null) {
								CommonBookItemHolder holder = (CommonBookItemHolder)view.getTag();
								if (book.getReplyTimeout() > 0) {
									holder.btn.setEnabled(false);
									holder.btn.setText(
											String.valueOf(
													book.getReplyTimeout() / 1000));
									holder.btn
											.setBackgroundResource(
													R.drawable.list_item_number_icon_sel);
								} else {
									holder.btn.setEnabled(true);
									holder.btn.setText("接单");
									holder.btn
											.setBackgroundResource(
													R.drawable.list_item_btn_meet);
								}
							} else {
								// Only a log line when the order has no visible row; the order's
								// timeout goes on changing and getView shows it on the next bind.
								Log.d(TAG,
										"countDown:onDown:找不到view,"
												+ "可能是当前bean已经不在界面显示");
							}
					}
				});
	}

	/**
	 * Shown as a system alert because it is built on the application context. OK logs action 2006
	 * and starts RechargeActivity with FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs.
	 */
	private void showRechargeDialog() {
		AlertDialog d = new AlertDialog.Builder(
				TaxiApp.getInstance())
				.setTitle(R.string.dialog_title)
				.setMessage(R.string.handle_error_recharge)
				.setPositiveButton(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								BehaviorUtil.putAction("2006", null);
								Intent intent = new Intent(
										TaxiApp
												.getInstance(),
										RechargeActivity.class);
								intent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								TaxiApp.getInstance().startActivity(intent);
							}
						})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
		d.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
	}

	public BookBean getPlaying() {
		return playing;
	}

	/**
	 * Set from outside; the highlight shows only on the next bind.
	 */
	public void setPlaying(BookBean playing) {
		this.playing = playing;
	}

	/**
	 * Clears the highlight target; rows keep their look until they are bound again.
	 */
	public void resetPlaying() {
		this.playing = null;
	}

}
