/*
 * Shows one taxi order, taken from the "order" intent extra, and lets the driver act on it
 * according to the order's state. onCreate binds views with initView, then initData fills the
 * fields, builds a spoken summary, adds one row per order action and picks which buttons show; it
 * ends by having initActionTime and initEvaluate fill times and evaluations from TaxiApp.bds.
 * Complaining, confirming and code confirmation each call TaxiApp.bds behind a wait dialog, copy
 * the returned state and flags into book on success and post book on the "book_state_change_UI"
 * event. Evaluating posts book unchanged on success. stateChangeObserver catches that event and
 * re-runs initData for the same order id, so the screen redraws from the updated book; accepting
 * instead sets alarms, refreshes the shared handled list and finishes with a result intent.
 */
package cn.com.bravono.taxi.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.ActionTime;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.common.BookConst;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.one.adapter.OnePagerAdapter;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registered as the click listener for complaint, confirmSure, directConfirm and evaluateBtn;
 * onClick tells them apart by reference.
 */
public class OrderDetail extends BaseActivity implements OnClickListener {
	
	final String TAG="OrderDetail";
	
	/**
	 * Container of the operation buttons; initData shows or hides it per order state, and
	 * initEvaluate can show it again to offer evaluation.
	 */
	private View  optLayout;
	private View complaint;//投诉
	private Button confirmSure;//确认上车
	private View directConfirm;//直接确认
	
	/**
	 * Same object as context; used where inner classes need the activity itself.
	 */
	private OrderDetail self;
	private HeadView headView;//标题
	private TextView date;//日期
	private TextView distance;//里程
	private TextView units;//里程单位
	private TextView price;//价格
	private TextView punits;//价格单位
	private TextView ydistance;//距离
	private TextView yunits;//距离单位
	private View endView;
	private TextView start;//起点
	private TextView end;//终点
	private Button btn;//接单
	private View btnView;
	private View stateView;//订单状态
	private TextView state;//订单状态
	private View itemView;//声音
	private TextView evaluateTv;//评分
	private TextView eb;//E币
	private Context context;
	
	private String carType;
	private String priceType;
	/**
	 * Order on screen; stateChangeObserver replaces it, while doCancel, doConfirm and
	 * doDirectConfirm change its state and flags in place.
	 */
	private BookBean book;
	
	/**
	 * Text read aloud when itemView is clicked; rebuilt on every initData run so it follows the
	 * current book.
	 */
	private StringBuffer buffer;

	private ViewGroup actionList;
	private ViewGroup evaluateList;
	private View evaluateBtn;
	
	/**
	 * Created only when an order was passed in, and closed in onDestroy; supplies the driver id,
	 * phone, company, name and number sent when accepting.
	 */
	SessionAdapter session;
	
	/**
	 * Shown while an accept request runs; closed by the request's complete() or, after 30 seconds,
	 * by dialogDismissThread.
	 */
	ProgressDialog handleProgressDialog;
	/**
	 * Without an "order" extra the activity shows a toast and finishes, so no views are bound, no
	 * session opens and no observer is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.listitem_detail);
		// 只响应媒体音量
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this;
		book = (BookBean) getIntent().getSerializableExtra("order");
		if (book == null) {
			Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			session = new SessionAdapter(this);
			initView();
			initData(true,false);
			// Added only after book is set, because the observer compares incoming ids with book;
			// onDestroy removes it again.
			EventBus.getInstance().addObserver("book_state_change_UI", stateChangeObserver);
		}
	}

	/**
	 * Binds every view field and click listener; initData depends on these fields, so this must
	 * run first.
	 */
	private void initView() {
		headView = (HeadView) findViewById(R.id.headView);
		Button right = headView.getRightBut();
		right.setText("地图");
		right.setVisibility(View.VISIBLE);
		// Opens OrderMapActivity with the same book under the "order" extra.
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction("5001");
			    Intent intent = new Intent(self,OrderMapActivity.class);
			    intent.putExtra("order", book);
				startActivity(intent);
			}
		});

		date = (TextView) findViewById(R.id.list_item_date);// 日期
		distance = (TextView) findViewById(R.id.list_item_distance);// 里程
		price = (TextView) findViewById(R.id.list_item_price);// 价格
		start = (TextView) findViewById(R.id.list_item_start_address);// 起点
		end = (TextView) findViewById(R.id.list_item_end_address);// 终点
		btn = (Button) findViewById(R.id.list_item_btn);
		stateView = findViewById(R.id.list_item_state_view);// 订单状态
		state = (TextView) findViewById(R.id.list_item_state);// 订单状态
		itemView = findViewById(R.id.list_item_info);
		units = (TextView) findViewById(R.id.list_item_distance_units);
		evaluateTv = (TextView) findViewById(R.id.evaluate_icon);
		punits = (TextView) findViewById(R.id.list_item_price_units);
		ydistance = (TextView) findViewById(R.id.list_item_your_distance);
		yunits = (TextView) findViewById(R.id.list_item_your_distance_units);
		btnView = findViewById(R.id.list_item_btn_view);
		eb = (TextView) findViewById(R.id.list_item_eb);
		endView =  findViewById(R.id.list_item_end_view);
		findViewById(R.id.list_item_vioce).setVisibility(View.GONE);
		optLayout = findViewById(R.id.order_detail_opt);
		complaint = findViewById(R.id.order_detail_complaint);
		complaint.setOnClickListener(this);
		confirmSure = (Button) findViewById(R.id.order_detail_confirm_sure);
		confirmSure.setOnClickListener(this);
		directConfirm = findViewById(R.id.order_detail_direct_confirm);
		directConfirm.setOnClickListener(this);
		evaluateBtn = findViewById(R.id.order_detail_evaluateBtn);
		evaluateBtn.setOnClickListener(this);
		actionList = (LinearLayout) findViewById(R.id.action_list);
		evaluateList = (LinearLayout) findViewById(R.id.evaluate_list);
	}

	/**
	 * Redraws the whole screen from book, and may run many times: once from onCreate and again for
	 * each matching state event. The buttons, listeners and action rows it sets are replaced on
	 * every run, not added to.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	private void initData(boolean voice,boolean expandAnim){
		// 显示订单信息、拼出语音播报内容，并按订单状态设置操作按钮
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Only a booked order (bookType 3 or more) whose use time is over 600000 ms (10 minutes)
		// away shows a date; for example, a use time 5 minutes ahead gives 300000 ms, so the order
		// shows "马上用车" and counts as an instant order.
		if (( book.getUseTime().getTime() - System.currentTimeMillis())  > (10 * 60 * 1000) && book.getBookType() >= 3) {
			String dateStr = sdfDate.format(book.getUseTime());
			String dateE[] = dateStr.split(" ");
			String dateS[] = dateE[0].split("-");
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			// The formatted use time is split into year, month, day and HH:mm and compared with
			// today; the same day gives "今天" plus the time, the next day of the same month gives
			// "明天", and any other day, including a next day in a new month, gives MM-dd HH:mm.
			if (Integer.parseInt(dateS[0]) == year && Integer.parseInt(dateS[1]) == month && Integer.parseInt(dateS[2]) == day) {
				date.setText("今天" + dateE[1]);
			} else if (Integer.parseInt(dateS[0]) == year && Integer.parseInt(dateS[1]) == month && (Integer.parseInt(dateS[2]) - 1) == day) {
				date.setText("明天" + dateE[1]);
			} else {
				date.setText(dateS[1] + "-" + dateS[2] + " " + dateE[1]);
			}
			carType = "预约打车";
		} else {
			date.setText("马上用车");
			carType = "即时打车";
		}

		// The unit label is set only when Util.getDistance returns something other than "未知".
		String distanceVal = Util.getDistance(book.getForecastDistance().intValue());
		distance.setText(distanceVal);
		if(!"未知".equals(distanceVal)){
			units.setText("公里");
		}
		
		// Distance from the driver's current position held in TaxiApp to the order's start point,
		// shown with the same "未知" rule as the trip distance.
		int yDistanceInt = (int) Util.getDistance(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat, book.getStartLongitude().intValue(), book.getStartLatitude().intValue());
		String yDistanceStr = Util.getDistance(yDistanceInt);
		ydistance.setText(yDistanceStr);
		if(!"未知".equals(yDistanceStr)){
			yunits.setText("公里");
		}

		// 计价方式
		switch (book.getPriceMode()) {
		case 0:
			// In both price modes a price of -1 shows "扣表" with the unit label hidden; mode 0 adds
			// a "+" sign, mode 1 shows the plain number, and other modes leave the price text and
			// priceType as they were.
			if(book.getPrice().equals(-1)){
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			}else{
				price.setText("+"+ book.getPrice());
			}
			// 支付状态, true 已付款，false无付款
			if ("true".equals(book.getOnlinePayment())) {
				priceType = "已付掉度费";
			} else {
				priceType = "掉度费";
			}
			break;
		case 1:
			if(book.getPrice().equals(-1)){
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			}else{
				price.setText("" + book.getPrice());
			}
			priceType = "总价";
			break;
		default:
			break;
		}
		// E-coin text: null shows "+0枚", zero or more gets a "+" (5 gives "+5枚"), and a negative
		// value keeps its own sign (-3 gives "-3枚").
		Integer points = book.getPoints();
		if (points != null) {
			if (points >= 0) {
				eb.setText("+" + book.getPoints() +"枚");
			} else {
				eb.setText(book.getPoints() + "枚");
			}

		}else{
			eb.setText("+0枚");
		}

		start.setText(book.getStartAddress());
		// An empty or null end address hides the whole end row; otherwise the row is filled and
		// shown again, since an earlier run may have hidden it.
		if(book.getEndAddress()=="" || book.getEndAddress()==null || "".equals(book.getEndAddress())){
			endView.setVisibility(View.GONE);
		}else{
			end.setText(book.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		}

		// Hidden here and shown again by every state case except 1, so only a dispatching order
		// hides the state label.
		stateView.setVisibility(View.GONE);

		// For example, an instant order in price mode 0, unpaid, priced 20, reads
		// "附近马上用车，掉度费20元。从<start>到<end>距您<d>公里。"; a price of -1 says "扣表过去，" instead, and zero
		// adds no price part.
		buffer = new StringBuffer();
		if ("即时打车".equals(carType)) {
			buffer.append("附近马上用车，");
		} else {
			buffer.append("预约打车" + date.getText() + ",");
		}

		if (book.getPrice() > 0) {
			buffer.append(priceType).append(book.getPrice()).append("元。");
		}else if(book.getPrice().equals(-1)){
			buffer.append("扣表过去，");
		}

		buffer.append("从" + start.getText());
		if(book.getEndAddress()!=null && "".equals(book.getEndAddress())==false){
			buffer.append("到").append(end.getText());
		}
		buffer.append("距您").append(ydistance.getText()).append(yunits.getText()).append("。");
		// Reads the summary aloud, followed by the order's recording when one exists.
		itemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction("5002");
				// The recording plays only when the audio name is non-empty and UtilData.getFile
				// returns a non-empty value for it.
				if(!"".equals(book.getAudioName()) && !"".equals(UtilData.getFile(book.getAudioName())) && book.getAudioName() != null && UtilData.getFile(book.getAudioName()) != null){
					new Thread() {
						@Override
						public void run() {
							TaxiApp.voice.player(buffer.toString());
							VoicePlayer.isPlayer = true;
							// Runs on a new thread and checks once a second until
							// VoicePlayer.isPlayer is false again, so the recording starts only
							// after the spoken summary.
							while (VoicePlayer.isPlayer) {
								SystemClock.sleep(1000);
							}
							TaxiApp.voice.mp3Player(UtilData.getFile(book.getAudioName()));
						}
					}.start();
				}else{
					TaxiApp.voice.player(buffer.toString());
				}
			}
		});
		BookUtil.setEvalueateText(context, book.getEvaluate(), evaluateTv);
		// Cleared first because initData runs again on each state event; initActionTime later
		// fills these rows by position.
		actionList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(self);
		// Checks flag positions 0 to 31 of the order's flags and adds one row for each position
		// where BookUtil.getAction returns non-empty text.
		for (int i = 0; i < 32; i++) {
			String act = BookUtil.getAction(book.getBookFlags(), i, false);
			if (TextUtils.isEmpty(act)) continue;
			View actionView = inflater.inflate(R.layout.detail_action_item, null);
			TextView value = (TextView) actionView.findViewById(R.id.detail_action_val);
			value.setText(act);
			actionList.addView(actionView);
		}
		
		// Each state case below sets the button's look and listener; state 1 turns it into the
		// accept button, and every other state makes it a phone button that calls the passenger.
		btn.setText("电话");
		switch (book.getBookState()) {
		// Dispatching state: the driver can accept, and every operation button stays hidden.
		case 1:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_meet);
			btn.setText("接单");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(TaxiApp.isVoicePlayer==true){
						TaxiApp.voice.player("您确定接单吗？");
					}
					// Built on the application context with the system-alert window type, so the
					// dialog does not depend on this activity's window.
					final android.app.AlertDialog confirm = new android.app.AlertDialog.Builder(TaxiApp.getInstance()).create();
					LayoutInflater confirmInflater = LayoutInflater.from(context);
					View confirmView = confirmInflater.inflate(R.layout.new_order_confirm_dialog_view, null);
					View dailog_confirm=confirmView.findViewById(R.id.dialog_confirm);
					View dailog_cancel=confirmView.findViewById(R.id.dialog_cancel);
					confirm.setView(confirmView);
					confirm.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					confirm.show();
					dailog_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							confirm.dismiss();
						}
					});
					// 确认
					dailog_confirm.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Long  id = book.getId();
							confirm.dismiss();
							handleProgressDialog = ProgressDialog.show(context, "", "正在提交接单数据，请稍后...");
							// Timeout: if no reply arrives within 30000 ms, dialogDismissThread
							// closes the progress dialog; complete() cancels this before closing
							// it itself.
							handler.postDelayed(dialogDismissThread, 30000);
							// Long.parseLong throws on a missing or non-numeric stored id, and
							// then handleBook is never called.
							Long replyerId    = Long.parseLong(session.get("_TAXI_ID"));
							String phone      = session.get("_TAXI_PHONE");
							String company    = session.get("_TAXI_COMPANY");
							String replyer    = session.get("_TAXI_NAME");
							String staffNumber = session.get("_TAXI_NUMBER");
							TaxiApp.bds.handleBook(replyerId,id,phone,1,company,replyer,staffNumber,TaxiApp.getInstance().lng, TaxiApp.getInstance().lat, new LoadCallback<Integer>() {
								// Stays -1 unless handle() delivers a result; -1 is read as a
								// failed accept in complete().
								int isSuccess=-1;// 接单结果
								@Override
								public void handle(Integer param) {
									isSuccess=param;
								}
								
								@Override
								public void onStart() {

								}
								
								@Override
								public void complete() {
									try {
										handler.removeCallbacks(dialogDismissThread);
										handleProgressDialog.dismiss();
										// The shared pending list is replaced with a fresh copy
										// from TaxiApp.bds, whatever the result.
										TaxiApp.pendingList.clear();
										TaxiApp.pendingList=TaxiApp.bds.getPendingListAll();
										// This switch has only a default branch, so every value of
										// OnePagerAdapter.index runs the same code.
										switch (OnePagerAdapter.index) {
										default:
											// Results 0, 1 and 2 choose the toast and voice
											// message; any value other than -1, including unknown
											// ones, is treated as an accepted order.
											if (isSuccess != -1) {
												switch (isSuccess) {
												case 0:
													// 联系
													Toast.makeText(TaxiApp.getInstance(), "接单成功，请尽快与乘客联系", Toast.LENGTH_LONG).show();
													if (TaxiApp.isVoicePlayer == true) {
														TaxiApp.voice.player("接单成功，请尽快与乘客联系");

													}
													break;
												case 1:
													// 拨打
													Toast.makeText(TaxiApp.getInstance(), "接单成功，正在拨打乘客电话！", Toast.LENGTH_LONG).show();
													if (TaxiApp.isVoicePlayer == true) {
														TaxiApp.voice.player("接单成功，正在拨打乘客电话。");
													}
													break;
												case 2:
													// 不确定
													Toast.makeText(TaxiApp.getInstance(), "接单成功，是否拨打乘客电话！", Toast.LENGTH_LONG).show();
													if (TaxiApp.isVoicePlayer == true) {
														TaxiApp.voice.player("接单成功，是否拨打乘客电话。");
													}
													break;
												default:
													break;
												}
												// Alarm times are 1800000 ms (30 minutes) before and
												// 1500000 ms (25 minutes) after the use time; for a
												// use time 20 minutes from now the early alarm would
												// already be past, so only the later one is set.
												long start = book.getUseTime().getTime() - 1800000;
												long end = book.getUseTime().getTime() + 1500000;
												// 用车时间前半小时提醒，用车时间后25分钟再次提醒
												if(start>(new Date().getTime())){
													BookAlarmUtil.set(TaxiApp.getInstance(), true, start, book.getId());
												}
												
												BookAlarmUtil.set(TaxiApp.getInstance(), true, end, book.getId());
												// Marks the order as highlighted, reloads the
												// handled list ordered by use time and pushes it to
												// the second tab's adapter, so the new order appears
												// there at once.
												TaxiApp.bds.makeBookHighLight(book.getId(),true);
												BookBean newBook = TaxiApp.bds.getHandledBookById(book.getId());
												TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
												int index = TaxiApp.handledList.indexOf(newBook);
												TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
												TabAdapter.twoAdapter.notifyDataSetChanged();
												// Result for the caller: tab 1, plus the order's
												// position in the handled list when indexOf found
												// it.
												Intent intent = new Intent(context, TabGroup.class);
												intent.putExtra("setCurrentItem", 1);
												if(index!=-1){
													intent.putExtra("setSelection", index);
												}
												OrderDetail.this.setResult(Activity.RESULT_OK, intent);
												OrderDetail.this.finish();
												// Called after finish(), with the accept result
												// passed on so Util.isCall can decide how to handle
												// the passenger's phone.
												Util.isCall(OrderDetail.this.context,book.getPassengerPhone(),true,isSuccess);
											} else {
												Toast.makeText(TaxiApp.getInstance(), "接单失败", Toast.LENGTH_LONG).show();
												try {
													if (TaxiApp.isVoicePlayer == true) {
														TaxiApp.voice.player("接单失败");
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											break;
										}
										// Sent after both success and failure, inside the try, so
										// an exception earlier in complete() skips it.
										context.sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
				}
			});
			state.setText(R.string.book_state_SCHEDULING);
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		// Cancelled state: phone button only, no operation buttons.
		case 4:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_CANCEl);
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		// Handled state: complaint and the code-based direct confirm are offered; boarding
		// confirmation stays hidden.
		case 5:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDLE);
			optLayout.setVisibility(View.VISIBLE);
			complaint.setVisibility(View.VISIBLE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.VISIBLE);
			break;
		// For the ending state the operation buttons depend on flags: taxiHasEnd hides all of
		// them; flag 10 hides complaint and confirmation; flag 9 relabels confirmation "同意终止订单";
		// otherwise it reads "确认上车".
		case 6:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_ENDING);
			if(taxiHasEnd()){
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				break;
			}
			optLayout.setVisibility(View.VISIBLE);
			complaint.setVisibility(View.VISIBLE);
			confirmSure.setVisibility(View.VISIBLE);
			directConfirm.setVisibility(View.GONE);
			if(passengerEndReasonPersenal()){
				complaint.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
			}else if(passengerEndReasonTaxi()){
				complaint.setVisibility(View.VISIBLE);
				confirmSure.setVisibility(View.VISIBLE);
				confirmSure.setText("同意终止订单");
			}else{
				complaint.setVisibility(View.VISIBLE);
				confirmSure.setVisibility(View.VISIBLE);
				confirmSure.setText("确认上车");
			}
			break;
		case 7:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_COMPLETE);
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		case 8:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDEL_FAIL);
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		case 9:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_DEBATE);
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		// Any other state shows book_state_UNKNOWN with the raw state number formatted in.
		default:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("5003");
					Util.call(self, book.getPassengerPhone(), true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(getString(R.string.book_state_UNKNOWN, book.getBookState()));
			optLayout.setVisibility(View.GONE);
			complaint.setVisibility(View.GONE);
			confirmSure.setVisibility(View.GONE);
			directConfirm.setVisibility(View.GONE);
			break;
		}
		// Run last, after actionList has its rows, because initActionTime writes times into those
		// rows by index.
		initActionTime();
		initEvaluate();
	}
	
	/**
	 * True when flag position 17 or 18 is set in the order's flags.
	 */
	private boolean taxiHasEnd(){
		return BookUtil.getActionFlag(book.getBookFlags(), 17) || BookUtil.getActionFlag(book.getBookFlags(), 18);
	}
	
	/**
	 * Flag position 10; onClick also ignores confirmSure when it is set.
	 */
	private boolean passengerEndReasonPersenal(){
		return BookUtil.getActionFlag(book.getBookFlags(), 10);
	}
	
	/**
	 * Flag position 9; it also decides whether doConfirm receives bit 0x20 or 0x80.
	 */
	private boolean passengerEndReasonTaxi(){
		return BookUtil.getActionFlag(book.getBookFlags(), 9);
	}
	
	/**
	 * True when either of the two flags above is set.
	 */
	private boolean passengerEnd(){
		return passengerEndReasonPersenal() || passengerEndReasonTaxi();
	}
	
	/**
	 * Fills the evaluation list from TaxiApp.bds; if the request fails, the list stays as it was
	 * and the evaluate button stays hidden.
	 */
	private void initEvaluate(){
		// Hidden first so the button only shows when the latest reply allows it.
		evaluateBtn.setVisibility(View.GONE);
		TaxiApp.bds.getSuggestByBookId(book.getId(), new LoadCallback<Result<List<BookEvaluate>>>() {
			@Override
			public void handle(Result<List<BookEvaluate>> param) {
				if(param.ok()){
					evaluateList.removeAllViews();
					LayoutInflater inflater = LayoutInflater.from(self);
					List<BookEvaluate> evas = param.getData();
					boolean taxiEvaluated = false;
					for(BookEvaluate e:evas){
						View actionView = inflater.inflate(R.layout.detail_evaluate_item, null);
						TextView time = (TextView) actionView.findViewById(R.id.detail_evaluate_time);
						TextView value = (TextView) actionView.findViewById(R.id.detail_evaluate_val);
						time.setText(TimeTool.f_no_second.format(e.getCreateDate()));
						// A suggester id equal to TaxiState.Driver.id is labelled as the driver
						// and marks the order as already evaluated by the driver; all others are
						// labelled as the passenger.
						if(e.getSuggesterId().equals(TaxiState.Driver.id)){
							value.setText("司机："+ e.getContent());
							taxiEvaluated = true;
						}else{
							value.setText("乘客："+ e.getContent());
						}
						evaluateList.addView(actionView);
					}
					// The evaluate button appears only for states 7, 8 or 9 with no driver
					// evaluation yet, and makes optLayout visible even though initData hid it for
					// those states.
					int bookState = book.getBookState();
					// 订单未被司机评价 且订单已结束
					if (!taxiEvaluated && (bookState == 8 || bookState == 7 || bookState == 9)){
						optLayout.setVisibility(View.VISIBLE);
						evaluateBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Puts each returned action time into the matching row of actionList, in list order.
	 */
	private void initActionTime(){
		TaxiApp.bds.getBookActionTimeList(book.getId(), new LoadCallback<Result<List<ActionTime>>>() {
			@Override
			public void handle(Result<List<ActionTime>> param) {
				if(param.ok()){
					List<ActionTime> times = param.getData();
					// When there are more times than rows, no time is written, because
					// getChildAt(i) would return null past the last row.
					if(times.size() > actionList.getChildCount()) return;
					for(int i = 0 ;i < times.size(); i++){
						ActionTime actionTime = times.get(i);
						TextView timeTv = (TextView) actionList.getChildAt(i).findViewById(R.id.detail_action_time);
						timeTv.setText(TimeTool.f_no_second.format(actionTime.getCreateTime()));
					}
				}
			}
		});
	}
	
	/**
	 * Removing the observer stops later state events from redrawing a destroyed screen; the
	 * session is closed once and set to null.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().deleteObserver("book_state_change_UI", stateChangeObserver);
		if(session!=null){
			session.close();
			session = null;
		}
	}
	
	/**
	 * The posted object is cast to BookBean; a failed cast or any other error is printed and
	 * ignored.
	 */
	EventObserver stateChangeObserver = new EventObserver() {
		@Override
		public void update(final Object data) {
			// Handled through AsyncUtil.handle instead of inside update itself.
			AsyncUtil.handle(new LoadCallback<Object>() {
				@Override
				public void handle(Object param) {
					try {
						ETLog.d(TAG, "handle:" + param.toString());
						BookBean newStateBook = (BookBean) param;
						// 如果是当前订单
						if (book.getId().equals(newStateBook.getId())) {
							// Replaces book with the posted object and redraws; events about other
							// orders are skipped.
							book = newStateBook;
							initData(false,true);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} , data);
		}
	};

	/**
	 * Created on the thread that builds the activity, so dialogDismissThread runs there.
	 */
	Handler handler = new Handler();
	/**
	 * Dismisses handleProgressDialog, which is set just before this runnable is posted.
	 */
	Runnable dialogDismissThread = new Runnable() {
		@Override
		public void run() {
			handleProgressDialog.dismiss();
		}
	};
	
	/**
	 * When the activity was opened with the "isStart" extra equal to "true", Back opens Welcome,
	 * finishes this screen and returns false; otherwise the default handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess;
		if (keyCode == KeyEvent.KEYCODE_BACK && "true".equalsIgnoreCase(getIntent().getStringExtra("isStart"))) {
			isSuccess = false;
			final Intent intent = new Intent();
			intent.setClass(context,Welcome.class);
			startActivity(intent);
			finish();
		} else {
			isSuccess = super.onKeyDown(keyCode, event);
		}
		return isSuccess;
	}

	/**
	 * Each action asks for confirmation first; confirmed actions go to doConfirm, doCancel,
	 * showCodeDialog or doEvaluate.
	 */
	@Override
	public void onClick(View v) {
		if (v == confirmSure) {
			// Does nothing when flag 10 is set; initData also hides this button in that case.
			if(!passengerEndReasonPersenal()){
				String msg;
				if(passengerEndReasonTaxi()){
					msg = "确定同意终止订单？";
				}else{
					msg = "确定乘客已上车？";
				}
				Window.confirm(self, msg, new Callback<Object>() {
					@Override
					public void handle(Object param) {
						// Starts from the current flags and sets bit 0x20 when flag 9 is set,
						// otherwise bit 0x80, and sends the result through doConfirm.
						long bookFlag = book.getBookFlags();
						if(passengerEndReasonTaxi()){
							bookFlag |= 0x20L;
						}else{
							bookFlag |= 0x80L;
						}

						doConfirm(bookFlag);
					}
				});
			}
		} else if (v == complaint) {
			// In state 6 a complaint is sent as a flags update with bit 0x2000000 set through
			// doConfirm; in other states it cancels the order through doCancel.
			if(book.getBookState() == 6){
			    Window.confirm(self, "确定投诉此乘客?", new Callback<Object>() {
				@Override
				public void handle(Object param) {
					BehaviorUtil.putAction("5005");
					long bookFlag = book.getBookFlags();
					bookFlag |= 0x2000000L;
					doConfirm(bookFlag);
				}
			    });
			}else{
				// Outside state 6 the complaint is allowed only once canComplaint passes; before
				// that only an alert is shown.
				if(canComplaint()){
					Window.confirm(self, "确定投诉此乘客?", new Callback<Object>() {
						@Override
						public void handle(Object param) {
							BehaviorUtil.putAction("5006");
							doCancel();
						}
					});
				}else{
					Window.alert(this, "超过用车时间10分钟后才可以投诉", false);
				}
			}
		} else if (v == directConfirm) {
			showCodeDialog();
		} else if (v == evaluateBtn) {
			doEvaluate();
		}
	}
	
	/**
	 * True once 600000 ms (10 minutes) have passed since the use time; a use time 9 minutes ago
	 * gives 540000 ms and fails.
	 */
	private boolean canComplaint(){
		long current = new Date().getTime();
		// 超过用车时间10分钟后才可投诉
		return current - book.getUseTime().getTime() >= 10 * 60 * 1000l;
	}
	
	/**
	 * Cancels the order with reason BookConst.CANCEL_REASON_PASSENDER_BREACH behind a wait dialog
	 * that complete() always closes.
	 */
	private void doCancel(){
		final Dialog progressDialog = Window.wait(self, getString(R.string.dialog_progress));
		TaxiApp.bds.cancelBookByTaxi(book.getId(),BookConst.CANCEL_REASON_PASSENDER_BREACH, new LoadCallback<Result<Object[]>>() {
			@Override
			public void handle(Result<Object[]> param) {
				if(param.ok()){
					Toast.makeText(self, "投诉成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					// The reply array holds the new state as an Integer at index 0 and the new
					// flags as a Long at index 1; the casts fail if that changes.
					book.setBookState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					// Posting book makes this screen's own observer redraw it through initData.
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				}else{
					Window.alert(self, param.getErrorMsg(), false);
				}
			}
			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Kept as a field so doDirectConfirm can reopen the same dialog, with the code already typed,
	 * after a failure.
	 */
	AlertDialog codeDialog = null;
	
	/**
	 * Asks for a code and passes the typed text, which may be empty, to doDirectConfirm.
	 */
	private void showCodeDialog(){
		final View view = LayoutInflater.from(self).inflate(R.layout.confirm_code, null);
		// Built on the application context and given the system-alert window type before show(),
		// as the accept dialog is.
		codeDialog = new AlertDialog.Builder(TaxiApp.getInstance()).setTitle(R.string.dialog_title).setView(view).setNegativeButton(R.string.dialog_cancel, null).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BehaviorUtil.putAction("5007");
				Util.hideSoftInput(view.findViewById(R.id.confirm_code));
				String vCode = ((EditText)view.findViewById(R.id.confirm_code)).getText().toString();
				doDirectConfirm(vCode);
			}
		}).create();
		codeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		codeDialog.show();
		// Looked up through the shown dialog's decor view, so show() must come first.
		Util.showKeyBoard(codeDialog.getWindow().getDecorView().findViewById(R.id.confirm_code));
	}
	
	AlertDialog evaluateDialog = null;

	/**
	 * Satisfaction choice and text stay in step: the first two options set fixed text, and the
	 * third shows a second group of reasons.
	 */
	private void doEvaluate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		builder.setTitle(R.string.dialog_title);
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.evaluate_body, null);
		builder.setView(dialogView);
		final EditText content = (EditText) dialogView.findViewById(R.id.dialog_content);
		final RadioGroup satisfaction = (RadioGroup) dialogView.findViewById(R.id.dialog_satisfaction);
		final RadioGroup satisfactionOther = (RadioGroup) dialogView.findViewById(R.id.dialog_satisfaction_other);
		// Starts on the first option with its text filled in, cursor at the end.
		satisfaction.check(R.id.dialog_satisfaction1);
		
		content.setText("非常满意");
		content.setSelection(content.length());
		satisfaction.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.dialog_satisfaction1:
					content.setText("非常满意");
					content.setSelection(content.length());
					satisfactionOther.setVisibility(View.GONE);
					Util.hideSoftInput(content);
					break;
				case R.id.dialog_satisfaction2:
					content.setText("满意");
					content.setSelection(content.length());
					satisfactionOther.setVisibility(View.GONE);
					Util.hideSoftInput(content);
					break;
				case R.id.dialog_satisfaction3:
					// Shows the reason group and copies the first reason's label into the text.
					satisfactionOther.setVisibility(View.VISIBLE);
					content.setText(((RadioButton)dialogView.findViewById(R.id.dialog_satisfaction_other1)).getText());
					Util.hideSoftInput(content);
					break;
				default:
					break;
				}
			}
		});
		
		satisfactionOther.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.dialog_satisfaction_other1:
					content.setText(((RadioButton)dialogView.findViewById(R.id.dialog_satisfaction_other1)).getText());
					content.setSelection(content.length());
					Util.hideSoftInput(content);
					break;
				case R.id.dialog_satisfaction_other2:
					content.setText(((RadioButton)dialogView.findViewById(R.id.dialog_satisfaction_other2)).getText());
					content.setSelection(content.length());
					Util.hideSoftInput(content);
					break;
				// Last reason clears the text and opens the keyboard for a free-form reason.
				case R.id.dialog_satisfaction_other3:
					content.setText("");
					Util.showKeyBoard(content);
					break;
				default:
					break;
				}
			}
		});
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Maps the choice to 150, 100 or 10; with no known choice checked it stays 150.
				int satisfactionValue = 150;
				switch (satisfaction.getCheckedRadioButtonId()) {
				case R.id.dialog_satisfaction1:
					satisfactionValue = 150;
					break;
				case R.id.dialog_satisfaction2:
					satisfactionValue = 100;
					break;
				case R.id.dialog_satisfaction3:
					satisfactionValue = 10;
					break;
				default:
					break;
				}
				
				BehaviorUtil.putAction("5008", satisfactionValue + "");
				sendEvaluate(content,satisfactionValue);
			}
		});
		
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Turned off so a click on OK does not close the dialog by itself; sendEvaluate closes
		// evaluateDialog only after a successful send.
		builder.setDismissOnClick(false);
		evaluateDialog = builder.create();
		evaluateDialog.show();
	}

	/**
	 * Sends the text and score for this order's passenger behind a wait dialog and posts book on
	 * success so initEvaluate runs again.
	 */
	protected void sendEvaluate(final EditText content,final int satisfactionValue) {
		Util.hideSoftInput(content);
		// A score of 10 with empty text is refused with a toast, and the dialog stays open for a
		// reason.
		if(satisfactionValue==10 && TextUtils.isEmpty(content.getText())){
			Toast.makeText(context, "请输入差评原因", Toast.LENGTH_LONG).show();
		}else{
			final Dialog loadingDialog = Window.wait(self, getString(R.string.dialog_progress));
			TaxiApp.bds.suggestByBookId(content.getText().toString(), book.getPassengerId(), satisfactionValue, book.getId(), new LoadCallback<Result<Boolean>>(){
				@Override
				public void handle(Result<Boolean> param) {
					if(param.ok()){
						evaluateDialog.dismiss();
						Toast.makeText(self, "评价成功", Toast.LENGTH_LONG).show();
						EventBus.getInstance().notifyObservers("book_state_change_UI", book);
					}else{
						Window.alert(self, param.getErrorMsg(), false,null);
					}
				}
				
				@Override
				public void complete() {
					loadingDialog.dismiss();
					super.complete();
				}
			});
		}
	}

	/**
	 * Finishes the order with the typed code; on success it updates book from the reply, as
	 * doCancel does.
	 */
	private void doDirectConfirm(String vCode) {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.finishBookByTaxi(book.getId(), vCode, new LoadCallback<Result<Object[]>>() {
			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setBookState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					// After the error alert is closed, the code dialog opens again with the
					// keyboard, so the driver can retry.
					Window.alert(self, param.getErrorMsg(), false,new Callback<Object>() {
						@Override
						public void handle(Object param) {
							codeDialog.show();
							Util.showKeyBoard(codeDialog.getWindow().getDecorView().findViewById(R.id.confirm_code));
						}
					});
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Sends the full new flags value built by onClick, not a single bit, and applies the returned
	 * state and flags to book.
	 */
	private void doConfirm(long bookFlags) {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.finishBookComfirmByTaxi(book.getId(), bookFlags, new LoadCallback<Result<Object[]>>() {
			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setBookState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					Window.alert(self, param.getErrorMsg(), false);
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}
}
