/*
 * Binds a list of BookBean orders to reusable list rows and turns each row's clicks into Handler
 * messages or voice playback. getView fills a row in a fixed order: it labels the use time, then
 * shows the estimated trip distance, the distance from the app's current location to the pickup
 * point, the price, points and addresses, and finally sets a state-specific button. While filling
 * a row it writes the shared fields carDate, priceType and carType, then copies them into finals
 * for that row's voice listener. The voice button speaks a summary built from the row and starts
 * ButtonBackgroundCutover, which cycles the speaker icons every 200 ms for as long as
 * VoicePlayer.isPlayer stays true.
 */
package cn.com.bravono.taxi.two.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 订单列表的 Adapter
 * 
 * @see {@link BaseAdapter}
 */
public class TwoPagerAdapter extends BaseAdapter {
	// 小喇叭4种状态
	private int[] btn_images = { R.drawable.vioce_btn_icon_nor,
			R.drawable.vioce_btn_icon_nor1, R.drawable.vioce_btn_icon_nor2,
			R.drawable.vioce_btn_icon_nor3 };
	private Context context;
	private List<BookBean> dataList;
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Scratch values for the row being bound, overwritten by every getView call; priceType is only
	 * assigned on some price paths, so otherwise it keeps the value from an earlier row.
	 */
	private String carDate;
	private String priceType;
	// 0是马上用车；1预约；2代驾；3机场
	private int carType;

	/**
	 * Only delegates to the superclass; it is called from the row click listener after a highlight
	 * is cleared.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * The handler receives row and button messages and also runs the speaker icon animation
	 * through postDelayed.
	 */
	public TwoPagerAdapter(Context context, List<BookBean> orderList,
			Handler handler) {
		this.context = context;
		this.dataList = orderList;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list after BookUtil.validate but does not notify observers, so the caller must
	 * call notifyDataSetChanged for the list to redraw.
	 */
	public void onRefreshData(List<BookBean> orderList) {
		BookUtil.validate(orderList);
		this.dataList = orderList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across a refresh.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row keeps every visibility, text and listener from its previous order, which
		// is why each branch below sets them again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
		}
		final BookBean order = dataList.get(position);
		// 日期
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		final TextView date = (TextView) convertView.findViewById(R.id.list_item_date);
		// 预估距离
		TextView distance = (TextView) convertView.findViewById(R.id.list_item_distance);
		// 价格
		TextView price = (TextView) convertView.findViewById(R.id.list_item_price);
		// 支付
		View payMent = convertView.findViewById(R.id.payment);

		// 开始地址（user address）
		final TextView start = (TextView) convertView.findViewById(R.id.list_item_start_address);
		// 结束地址或目的地(destination)
		final TextView end = (TextView) convertView.findViewById(R.id.list_item_end_address);
		// 预估距离之单位
		TextView units = (TextView) convertView.findViewById(R.id.list_item_distance_units);
		// 请求状态的View
		View stateView = convertView.findViewById(R.id.list_item_state_view);
		// 请求状态
		TextView state = (TextView) convertView.findViewById(R.id.list_item_state);
		// 价格之单位
		TextView punits = (TextView) convertView.findViewById(R.id.list_item_price_units);
		// 距离乘客 Distance
		final TextView ydistance = (TextView) convertView.findViewById(R.id.list_item_your_distance);
		// 距离乘客之单位
		final TextView yunits = (TextView) convertView.findViewById(R.id.list_item_your_distance_units);
		// 按钮
		Button btn = (Button) convertView.findViewById(R.id.list_item_btn);
		// 评价
		TextView evaluate = (TextView) convertView.findViewById(R.id.evaluate_icon);
		// 语音按钮
		final Button voice = (Button) convertView.findViewById(R.id.list_item_vioce);
		// bootm btn 外容器
		View btnView = convertView.findViewById(R.id.list_item_btn_view);
		// 乘客目的地 view
		View endView = convertView.findViewById(R.id.list_item_end_view);
		// E豆
		TextView eb = (TextView) convertView.findViewById(R.id.list_item_eb);
		// 图标
		ImageView iv = (ImageView) convertView.findViewById(R.id.list_item_arrow);
		iv.setVisibility(View.VISIBLE);
	
		// 用车时间在10分钟以后的预约类订单
		if ((order.getUseTime().getTime() - System.currentTimeMillis()) > 600000L && order.getBookType() >= 3) {
			String time = format.format(order.getUseTime());
			String[] times = time.split(" ");
			String[] ymd = times[0].split("-");

			Calendar c = Calendar.getInstance();
			int nowy = c.get(Calendar.YEAR);
			int nowm = c.get(Calendar.MONTH) + 1;
			int nowd = c.get(Calendar.DAY_OF_MONTH);
			// After reading today's year, month and day, c is moved one day forward so that "%tF"
			// (yyyy-MM-dd) can be compared directly with the date part of the formatted use time.
			c.add(Calendar.DAY_OF_MONTH, 1);

			if (Integer.parseInt(ymd[0]) == nowy	&& Integer.parseInt(ymd[1]) == nowm	&& Integer.parseInt(ymd[2]) == nowd) {
				carDate = "今天" + times[1];
			} else if (times[0].equals(String.format("%tF", c))) {
				carDate = "明天" + times[1];
			} else {
				carDate = ymd[1] + "-" + ymd[2] + " " + times[1];
			}

			// Book types 3 to 5 give carType 1, 6 gives 2 and 7 gives 3; for 8 or above no branch
			// matches, so the date text and carType are not set here.
			if (order.getBookType() < 6) {
				date.setText("预约 " + carDate);
				carType = 1;
			} else if (order.getBookType() < 7) {
				date.setText("代驾 " + carDate);
				carType = 2;
			} else if (order.getBookType() < 8) {
				date.setText("机场 " + carDate);
				carType = 3;
			}
		} else {
			date.setText("马上用车");
			carDate = "马上用车";
			carType = 0;
		}
		// 预估距离
		String dis = Util.getDistance(order.getForecastDistance());
		distance.setText(dis);
		// When the formatted distance is the text "未知" the kilometre unit is cleared so that no
		// unit follows it.
		if (!"未知".equals(dis)) {
			units.setText("公里");
		} else {
			units.setText("");
		}

		// 你距离乘客距离
		int yDistance = (int) Util.getDistance(
				TaxiApp.getInstance().lng,
				TaxiApp.getInstance().lat,
				order.getStartLongitude(),
				order.getStartLatitude());

		String ydis = Util.getDistance(yDistance);
		ydistance.setText(ydis);
		if (!"未知".equals(ydis)) {
			yunits.setText("公里");
		} else {
			yunits.setText("");
		}

		// The payment marker is hidden by default and is shown again only in price mode 0 when
		// onlinePayment is the string "true".
		payMent.setVisibility(View.GONE);
		switch (order.getPriceMode()) {
		case 0:
			// equals(-1) compares against a boxed Integer; a price of -1 is shown as 扣表 with the
			// unit hidden.
			if (order.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				punits.setVisibility(View.VISIBLE);
				if("true".equals(order.getOnlinePayment())){
					payMent.setVisibility(View.VISIBLE);
					priceType = "已付掉度费";
				}else{
					payMent.setVisibility(View.GONE);
					priceType = "掉度费";
				}
				price.setText("+" + order.getPrice());
			}
			break;
		case 1:
			if (order.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				punits.setVisibility(View.VISIBLE);
				price.setText(order.getPrice() + "");
				priceType = "总价";
			}
			break;
		}

		// A null value is shown as "+0枚", a non-negative value gets a plus sign (5 gives "+5枚"),
		// and a negative value already carries its minus sign (-3 gives "-3枚").
		Integer points = order.getPoints();
		if(points != null) {
			if (points.intValue() >= 0) {
				eb.setText("+" + order.getPoints() + "枚");
			} else {
				eb.setText(order.getPoints() + "枚");
			}
		} else {
			eb.setText("+" + 0 + "枚");
		}


		// 起点地址
		start.setText(order.getStartAddress());
		// 乘客目的地
		if (!"".equals(order.getEndAddress()) && order.getEndAddress() != null) {
			end.setText(order.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		// The state view starts hidden and every state except 1 shows it again.
		stateView.setVisibility(View.GONE);
		System.out.println("已经订单状态："+ order.getBookState());
		
		final Long orderId = order.getId();
		final String orderPhone = order.getPassengerPhone();

		BookUtil.setEvalueateText(context, order.getEvaluate(), evaluate);

		// 面板状态判断
		switch (order.getBookState()) {
		// In state 1 the button container is hidden, but the button still gets a listener that
		// sends what 0 carrying the orderId.
		case 1:
			btnView.setVisibility(View.GONE);
			btn.setBackgroundResource(R.drawable.list_item_btn_meet);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 0;
					bundle.putLong("orderId", orderId);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			});
			state.setText(R.string.book_state_SCHEDULING);
			break;
		// States 4 to 9 and any other value differ only in the status text; each logs action 14001
		// and calls the passenger phone.
		case 4:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_CANCEl);
			break;
		case 5:
			btnView.setVisibility(View.VISIBLE);
			
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDLE);
			break;
		case 6:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_ENDING);
			break;
		case 7:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_COMPLETE);
			break;
		case 8:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_DEBATE);
			break;
		default:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			// For any other state the numeric value is formatted into the unknown-state string.
			state.setText(context.getString(R.string.book_state_UNKNOWN,
					order.getBookState()));
			break;
		}
		
		// 语音按键
		final String carDate = this.carDate, priceType = this.priceType; // 本行的值
		final int carType = this.carType;
		voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction(14002);
					// Any speech already playing is stopped and the flag cleared before the new
					// playback; an exception here is printed and ignored.
					try {
						TaxiApp.voice.mTtsPlayer.stop();
						VoicePlayer.isPlayer = false;
					}catch (Exception e) {
						e.printStackTrace();
					}
				// The ButtonBackgroundCutover constructor sets isPlayer back to true, so the icon
				// animation starts 200 ms later.
				handler.postDelayed(new ButtonBackgroundCutover(voice), 200);

				final StringBuffer buffer = new StringBuffer();
				switch (carType) {
				case 0:
					buffer.append("附近马上用车，");
					break;
				case 1:
					buffer.append("预约打车" + carDate + ",");
					break;
				case 2:
					buffer.append("代驾 " + carDate + ",");
					break;
				case 3:
					buffer.append("接机送机" + carDate + ",");
					break;
				default:
					break;
				}
				// A positive price is spoken with priceType, -1 is spoken as 扣表, and 0 or other
				// negative prices add nothing about the price.
				if (order.getPrice().intValue() > 0) {
					buffer.append(priceType).append(order.getPrice()).append("元。"); 
				} else {
					if (order.getPrice().equals(-1)) {
						buffer.append("扣表过去，");
					}
				}
				// Addresses and the distance are read from the row's TextViews at the moment of
				// the click, not from the order.
				buffer.append("从" + start.getText()); 
				if(order.getEndAddress()!=null && !"".equals(order.getEndAddress())){
					buffer.append("到").append(end.getText()).append("，"); 
				}
				buffer.append("距您").append(ydistance.getText()).append(yunits.getText()).append("。"); 
				
				// 有录音文件时先播报文字，播完后再播放录音
				if (!"".equals(order.getAudioName()) && !"".equals(UtilData.getFile(order.getAudioName())) 
						&& order.getAudioName() != null && UtilData.getFile(order.getAudioName()) != null) {
					// The text is spoken first, then the thread polls every second until isPlayer
					// is cleared elsewhere, and only after that does it play the mp3 file.
					new Thread() {
						public void run() {
							TaxiApp.voice.player(buffer.toString());
							VoicePlayer.isPlayer = true;
							while (VoicePlayer.isPlayer) {
								SystemClock.sleep(1000);
							}
							TaxiApp.voice.mp3Player(UtilData.getFile(order.getAudioName()));
						};
					}.start();
				} else {
					TaxiApp.voice.player(buffer.toString());
				}
			}
		});

		// The background is set on every bind so that a recycled row does not keep the highlight
		// of an earlier order.
		if (order.isHighLight()) {
			convertView.setBackgroundResource(R.drawable.list_item_bg_sel);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}
		// A row tap sends what -4 carrying the orderId; if the order was highlighted, the
		// highlight is cleared through TaxiApp.bds and the list is redrawn.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = -4;
				bundle.putLong("orderId", orderId);
				message.setData(bundle);
				handler.sendMessage(message);
				
				if (order.isHighLight()) {
					TaxiApp.bds.makeBookHighLight(orderId, false);
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}

	/**
	 * 语音按钮背景切换
	 */
	class ButtonBackgroundCutover implements Runnable {

		/**
		 * Index into btn_images, wrapped back to 0 once it reaches the array length (4), so the
		 * icons repeat 0, 1, 2, 3, 0.
		 */
		private int count = 0;
		private Button button;

		ButtonBackgroundCutover() {
		}

		/**
		 * Setting isPlayer here guarantees that the first run shows an icon frame instead of
		 * stopping immediately.
		 */
		public ButtonBackgroundCutover(Button button) {
			this.button = button;
			VoicePlayer.isPlayer = true;
		}

		@Override
		public void run() {
			// run posts itself again every 200 ms while isPlayer is true; once it turns false, the
			// static button background is restored and the loop ends.
			if (VoicePlayer.isPlayer) {
				if (count >= btn_images.length) {
					count = 0;
				}
				button.setBackgroundResource(btn_images[count]);
				count++;
				handler.postDelayed(this, 200);

			} else {
				button.setBackgroundResource(R.drawable.vioce_btn_bg);
			}
		}
	}

}
