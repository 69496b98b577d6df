/*
 * Shows passenger and driver evaluation labels from the integer codes 10, 100 and 150, filters
 * lists of bookings by null use time and by state, and turns a booking's bit flags into action
 * text. It also runs one countdown per booking that ticks each second and notifies the listeners
 * registered for that booking. The countdown state lives in two static collections that are shared
 * by countDown, onCountDown and removeCountDown and are not synchronized; the handler ticks run on
 * the main looper. It also builds the sentence BookVoiceEngin speaks, using getBookType,
 * getBookDate and getBookPriceType.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BookUtil {
	
	/**
	 * Listeners for each counting-down booking, keyed by the booking itself, so lookups depend on
	 * how BookBean defines equality; countDown adds entries and removeCountDown drops them.
	 */
	private static HashMap<BookBean,ArrayList<CountDownListener>> countDownListener=new HashMap<BookBean, ArrayList<CountDownListener>>();
	/**
	 * Bookings whose timer is running; a second countDown for a booking in this list only
	 * registers its listener and starts no second timer.
	 */
	private static ArrayList<BookBean> countDowningBook=new ArrayList<BookBean>();
	
	/**
	 * Any code other than 10, 100 or 150, or a null code, leaves draw null and hides tv; a known
	 * code puts the icon to the right of red text.
	 */
	public static void setEvalueateText(Context ctx, Integer evaluate, TextView tv){
		Drawable draw = null;
		String text = null;
		if (evaluate != null){
			switch (evaluate){
			case 10://差评
				text = "差评！";
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				break;
			case 100://好评
				draw = ctx.getResources().getDrawable(R.drawable.favorable_comment);
				text = "满意！";
				break;
			case 150://非常好评
				text = "非常满意！";
				draw = ctx.getResources().getDrawable(R.drawable.favorable_very_comment);
				break;
			}
		}
		if (draw != null && text != null){
			tv.setVisibility(View.VISIBLE);
			// setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic
			// size is set first.
			draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
			tv.setCompoundDrawables(null, null, draw, null);
			tv.setText(text);
			tv.setTextColor(Color.RED);
		}else{
			tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置司机评价标签
	 * @param ctx
	 * @param book
	 * @param stateView
	 * @param iconView
	 * @param contentTv
	 */
	public static void setTaxiEvalueate(Context ctx, BookBean book, View stateView, TextView iconView, TextView contentTv){
		// Unlike setEvalueateText, the text colour is chosen per code: red for 10, green for 100
		// and 150.
		Drawable draw = null;
		String text = null;
		if (book.getTaxiEvaluate() != null){
			switch (book.getTaxiEvaluate()){
			case 10://差评
				text = "司机评价：差评！";
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				iconView.setTextColor(Color.RED);
				break;
			case 100://好评
				draw = ctx.getResources().getDrawable(R.drawable.favorable_comment);
				text = "司机评价：满意！";
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			case 150://非常好评
				text = "司机评价：非常满意！";
				draw = ctx.getResources().getDrawable(R.drawable.favorable_very_comment);
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			}
		}
		// With no known code only stateView and iconView are hidden; contentTv keeps whatever
		// visibility it had.
		if (draw != null){
			stateView.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
			iconView.setCompoundDrawables(null, null, draw, null);
			iconView.setText(text);
			// For example, replyer name "A" and content "ok" give "A： ok"; an empty name gives
			// just "ok".
			if(!TextUtils.isEmpty(book.getTaxiEvaluateContent())){
				StringBuilder content = new StringBuilder();
				if(!TextUtils.isEmpty(book.getReplyerName())){
					content.append(book.getReplyerName() + "： ");
				}
				if(!TextUtils.isEmpty(book.getTaxiEvaluateContent())){
					content.append(book.getTaxiEvaluateContent());
				}
				contentTv.setText(content.toString());
				contentTv.setVisibility(View.VISIBLE);
			}else{
				contentTv.setVisibility(View.GONE);
			}
		}else{
			stateView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置客户评价标签
	 * @param ctx
	 * @param book
	 * @param stateView
	 * @param iconView
	 * @param contentTv
	 */
	public static void setPassenderEvalueate(Context ctx, BookBean book, View stateView, TextView iconView, TextView contentTv){
		// Same flow as setTaxiEvalueate, but it reads the passenger's evaluation code, content and
		// name.
		Drawable draw = null;
		String text = null;
		if (book.getEvaluate() != null){
			switch (book.getEvaluate()){
			case 10://差评
				text = "乘客评价：差评！";
				draw = ctx.getResources().getDrawable(R.drawable.poor);
				iconView.setTextColor(Color.RED);
				break;
			case 100://好评
				draw = ctx.getResources().getDrawable(R.drawable.favorable_comment);
				text = "乘客评价：满意！";
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			case 150://非常好评
				text = "乘客评价：非常满意！";
				draw = ctx.getResources().getDrawable(R.drawable.favorable_very_comment);
				iconView.setTextColor(Color.rgb(65, 120, 0));
				break;
			}
		}
		if (draw != null){
			stateView.setVisibility(View.VISIBLE);
			iconView.setVisibility(View.VISIBLE);
			draw.setBounds(0, 0, draw.getIntrinsicWidth(), draw.getIntrinsicHeight());
			iconView.setCompoundDrawables(null, null, draw, null);
			iconView.setText(text);
			if(!TextUtils.isEmpty(book.getEvaluateContent())){
				StringBuilder content = new StringBuilder();
				if(!TextUtils.isEmpty(book.getPassengerName())){
					content.append(book.getPassengerName() + "： ");
				}
				if(!TextUtils.isEmpty(book.getEvaluateContent())){
					content.append(book.getEvaluateContent());
				}
				contentTv.setText(content.toString());
				contentTv.setVisibility(View.VISIBLE);
			}else{
				contentTv.setVisibility(View.GONE);
			}
		}else{
			stateView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 使用时间已超时
	 */
	public static boolean isTimeout(BookBean b){
		// A null use time throws here, so run lists through validate first.
		return b.getUseTime().getTime()<Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Removes through the iterator so the loop can shrink the list in place; the list must allow
	 * removal, and a null list is ignored.
	 */
	public static void validate(List<BookBean> result){
		if(result!=null){
			for(Iterator<BookBean> itr=result.iterator();itr.hasNext();){
				BookBean b=itr.next();
				if(validate(b)==null){
					itr.remove();
				}
			}
		}
	}
	
	public static void validateHandle(List<BookBean> result){
		if(result!=null){
			for(Iterator<BookBean> itr=result.iterator();itr.hasNext();){
				BookBean b=itr.next();
				if(validateHandle(b)==null){
					itr.remove();
				}
			}
		}
	}
	
	/**
	 * Returns the same booking, or null when the booking or its use time is null.
	 */
	public static BookBean validate(BookBean result){
		if(result==null){
			Log.w("BookUtil", "validate,remove null bookbean");
			result=null;
		}else if(result.getUseTime()==null){
			Log.w("BookUtil", "validate,remove null_usetime bookbean");
			result=null;
		}
		return result;
	}
	
	/**
	 * Adds one more case to validate: state 7, which the log calls completed, is also dropped.
	 */
	public static BookBean validateHandle(BookBean result){
		if(result==null){
			Log.w("BookUtil", "validate,remove null bookbean");
			result=null;
		}else if(result.getUseTime()==null){
			Log.w("BookUtil", "validate,remove null_usetime bookbean:"+result.getId());
			result=null;
		}else if(result.getBookState()==7){
			Log.w("BookUtil", "validate,remove completed:"+result.getId());
			result=null;
		}
		return result;
	}
	
	public static void validatePending(List<BookBean> result){
		if(result!=null){
			for(Iterator<BookBean> itr=result.iterator();itr.hasNext();){
				BookBean b=itr.next();
				if(validatePending(b)==null){
					itr.remove();
				}
			}
		}
	}
	
	/**
	 * Keeps only bookings in state 1; everything else with a use time is dropped.
	 */
	public static BookBean validatePending(BookBean result){
		if(result==null){
			Log.w("BookUtil", "validatePending,remove null bookbean");
			result=null;
		}else if(result.getUseTime()==null){
			Log.w("BookUtil", "validatePending,remove null_usetime bookbean:"+result.getId());
			result=null;
		}else if(result.getBookState()!=1){
			Log.w("BookUtil", "validatePending,remove state!=BookState.SCHEDULING bookbean:"+result.getId());
			result=null;
		}
		return result;
	}
	
	/**
	 * Reads bit actionType of bookFlags. When the bit is set it returns the done text. When it is
	 * clear, types 0–2 and 5–8 return the negative text if showNegtive is true and null otherwise.
	 * Types 9, 10, 17, 18 and 25–28 always return null when the bit is clear, and types 3 and 4
	 * always return null. A type with no case returns "". Example: flags 5 (binary 101) with type
	 * 2 gives "司机：已接单".
	 */
	public static String getAction(long bookFlags,int actionType,boolean showNegtive){
		String action="";
		boolean isDone=getActionFlag(bookFlags, actionType);
		switch(actionType){
		case 0:
			if(isDone){
				action="系统：已调度";
			}else if(showNegtive){
				action="未调度";
			}else{
				action=null;
			}
			break;
		case 1://取消订单
			if(isDone){
				action="乘客：取消订单";
			}else if(showNegtive){
				action="乘客未取消订单";
			}else{
				action=null;
			}
			break;
		case 2://接订单
			if(isDone){
				action="司机：已接单";
			}else if(showNegtive){
				action="无司机接单";
			}else{
				action=null;
			}
			break;
		case 3:
			action=null;
			break;
		case 4:
			action=null;
			break;
		case 5:
			if(isDone){
				action="司机：同意终止订单";
			}else if(showNegtive){
				action="司机未同意终止订单";
			}else{
				action=null;
			}
			break;
		case 6:
			if(isDone){
				action="乘客：同意终止订单";
			}else if(showNegtive){
				action="乘客未同意终止订单";
			}else{
				action=null;
			}
			break;
		case 7:
			if(isDone){
				action="司机：确认上车";
			}else if(showNegtive){
				action="司机未确认上车";
			}else{
				action=null;
			}
			break;
		case 8:
			if(isDone){
				action="乘客：确认上车";
			}else if(showNegtive){
				action="乘客未确认上车";
			}else{
				action=null;
			}
			break;
		case 9:
			if(isDone){
				action="乘客：取消，司机没来";
			}else{
				action=null;
			}
			break;
		case 10:
			if(isDone){
				action="乘客：取消，个人原因";
			}else{
				action=null;
			}
			break;
		case 17:
		    if(isDone){
		    	action="司机：取消，乘客违约";
		    }else{
		    	action=null;
		    }
		    break;
		case 18:
			if(isDone){
				action="司机：取消，个人原因";
			}else{
				action=null;
			}
			break;
		case 25:
			if(isDone){
				action="司机：异议";
			}else{
				action=null;
			}
			break;
		case 26:
			if(isDone){
				action="乘客：异议";
			}else{
				action=null;
			}
			break;
		case 27://司机验证码输入正确
			if(isDone){
				action="司机：已正确输入验证码";
			}else{
				action=null;
			}
			break;
		case 28://超时完结
			if(isDone){
				action="系统：超时";
			}else{
				action=null;
			}
			break;
		}
		return action;
	}
	
	/**
	 * 判断是否标记此位
	 * @param bookFlags
	 * @param offSize
	 * @return
	 */
	public static boolean getActionFlag(long bookFlags,int offSize){
		// Counts bits from the right of the binary string. Example: flags 5 gives "101"; offSize 1
		// gives pos 1, which holds '0', so the result is false, while offSize 2 gives pos 0, which
		// is '1'. Offsets at or beyond the string length return false. offSize must not be
		// negative, because pos would then reach past the end and charAt would throw.
		boolean isDone=false;
		String flags=Long.toBinaryString(bookFlags);
		if(!TextUtils.isEmpty(flags) && flags.length()>offSize){
			int pos=flags.length()-offSize-1;
			if(flags.charAt(pos)!='0'){
				isDone=true;
			}
		}
		return isDone;
	}
	
	/**
	 * The listener is stored before the running check, so a later caller also receives ticks from
	 * a timer that is already running. A booking with a negative reply timeout gets no timer.
	 */
	public static void countDown(final BookBean book,final CountDownListener listener){
		if(listener!=null){
			// ArrayList allows duplicates, so adding the same listener twice makes it fire twice
			// per tick.
			ArrayList<CountDownListener> arr=countDownListener.get(book);
			if(arr==null){
				arr=new ArrayList<BookUtil.CountDownListener>();
			}
			arr.add(listener);
			countDownListener.put(book, arr);
		}
		
		if(countDowningBook.contains(book)){
			return;
		}
		if(book.getReplyTimeout()<0){
			return;
		}
		countDowningBook.add(book);
		try {
			// The handler is bound to the main looper, so ticks and listener callbacks run on the
			// main thread whichever thread called countDown.
			Handler timer=new Handler(Looper.getMainLooper()){

				@Override
				public void handleMessage(Message msg) {
					try {
						// Each tick writes the remaining milliseconds back into the booking before
						// notifying. Example: 3000 gives ticks of 2000, 1000 and 0, one second
						// apart, and then stops. 2500 gives 1500, 500 and -500, so listeners can
						// see a negative value on the last tick.
						book.setReplyTimeout(msg.arg1);
						onCountDown(book);
						if(msg.arg1<=0){
							// Each booking has its own handler, so this clears only that booking's
							// pending tick.
							removeMessages(0);
							removeCountDown(book);
						}else{
							Message newMsg=obtainMessage(0, msg.arg1-1000, 0);
							sendMessageDelayed(newMsg,1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception in a tick ends this booking's countdown and drops its
						// listeners.
						removeCountDown(book);
					}
				}
				
			};
			
			// The first message already carries the timeout minus one second and is delivered one
			// second later, so no tick reports the starting value.
			Message msg=timer.obtainMessage(0, (int)(book.getReplyTimeout()-1000), 0);
			timer.sendMessageDelayed(msg, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			removeCountDown(book);
		}
	}
	
	/**
	 * Frees the booking so a later countDown can start a fresh timer with a new listener list.
	 */
	private static void removeCountDown(BookBean book){
		countDowningBook.remove(book);
		ArrayList<CountDownListener> arr=countDownListener.get(book);
		if(arr!=null){
			arr.clear();
			if(arr.isEmpty()){
				countDownListener.remove(book);
			}
		}
	}
	
	/**
	 * The loop variable shadows the static field of the same name; it iterates that booking's
	 * listener list.
	 */
	private static void onCountDown(BookBean book){
		ArrayList<CountDownListener> arr=countDownListener.get(book);
		if(arr!=null){
			for(CountDownListener countDownListener:arr){
				countDownListener.onDown(book);
			}
		}
	}
	
	public static interface CountDownListener{
		public void onDown(BookBean b);
	}

	// 生成执行的TTS语句
		public static String createTTS(BookBean book) {
			// Builds the sentence from three parts: a type prefix, a price part, and the start
			// address. When the booking has a resolvable audio file, nothing follows the start
			// address, because BookVoiceEngin plays that file afterwards. Otherwise the end
			// address and the distance are added. Example: type 1 with price 30 in price mode 1
			// gives "预约打车<date>,总价30元。从<start>…".
			int bookType = getBookType(book);
			String bookDate = getBookDate(book);
			String priceType = getBookPriceType(book);
			StringBuilder buffer = new StringBuilder();
			switch (bookType) {
			case 0:
				buffer.append("附近马上用车，");
				break;
			case 1:
				buffer.append("预约打车" + bookDate + ",");
				break;
			case 2:
				buffer.append("代驾 " + bookDate + ",");
				break;
			case 3:
				buffer.append("接机送机" + bookDate + ",");
				break;
			}

			// A price of -1 gives the "扣表过去" wording; 0 and other negative prices add nothing.
			if (book.getPrice() > 0) {
				buffer.append(priceType).append(book.getPrice()).append("元。");
			} else if(book.getPrice().equals(-1)) {
				buffer.append("扣表过去，");
			}
			buffer.append("从" + book.getStartAddress());

			if (!"".equals(book.getAudioName()) && !"".equals(UtilData.getFile(book.getAudioName())) && book.getAudioName() != null && UtilData.getFile(book.getAudioName()) != null) {

			} else {
				if (book.getEndAddress() != null && !"".equals(book.getEndAddress())) {
					buffer.append("到").append(book.getEndAddress()).append("，");
				}
				// Distance from the app's current longitude and latitude to the booking's start
				// point, with the coordinates truncated to int. "公里" is left off when
				// Util.getDistance returns "未知".
				int yDistance = (int) Util.getDistance(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat, book.getStartLongitude().intValue(), book.getStartLatitude().intValue());
				String ydis = Util.getDistance(yDistance);
				buffer.append("距您").append(ydis);
				if(!"未知".equals(ydis)){
					buffer.append("公里");
				}
				buffer.append("。");
			}
			
			return buffer.toString();

		}

		/**
		 * Price mode 0 uses the dispatch-fee wording, with the paid form when onlinePayment is the
		 * string "true". Mode 1 uses "总价". A price of -1 or any other mode gives "".
		 */
		public static String getBookPriceType(BookBean book) {
			String priceType = "";
			switch (book.getPriceMode()) {
			case 0:
				if (!book.getPrice().equals(-1)) {
					if ("true".equals(book.getOnlinePayment())) {
						priceType = "已付掉度费";
					} else {
						priceType = "掉度费";
					}
				}
				break;
			case 1:
				if (!book.getPrice().equals(-1)) {
					priceType = "总价";
				}
				break;
			}
			return priceType;
		}

		public static String getBookDate(BookBean book) {
			//预约打车的字符串  显示：（几月几日 时间）
			String bookDate;
			// 1*60*10*1000 is 600000 ms, which is ten minutes. Only bookings of type 3 or above
			// that are more than ten minutes away get a date; all others say "马上用车". The split
			// expects the formatter to give a year-month-day part joined by "-", then a space,
			// then the time.
			if (book.getUseTime().getTime() - System.currentTimeMillis() > 1 * 60 * 10 * 1000 && book.getBookType() >= 3) {
				String[] strs = TimeTool.f_no_second.format(book.getUseTime()).split(" ");
				String[] dates = strs[0].split("-");
				Calendar c = Calendar.getInstance();
				int y = c.get(Calendar.YEAR);
				int m = c.get(Calendar.MONTH) + 1;
				int d = c.get(Calendar.DAY_OF_MONTH);
				// The calendar is moved to tomorrow only after today's year, month and day are
				// read. The "%tF" string (yyyy-MM-dd) is then compared as text with the formatted
				// date part.
				c.add(Calendar.DAY_OF_MONTH, 1);
				if (Integer.parseInt(dates[0]) == y && Integer.parseInt(dates[1]) == m && Integer.parseInt(dates[2]) == d) {
					bookDate = "今天" + strs[1];
				} else if (strs[0].equals(String.format("%tF", c))) {
					bookDate = "明天" + strs[1];
				} else {
					bookDate = dates[1] + "-" + dates[2] + " " + strs[1];
				}
			} else {
				bookDate = "马上用车";
			}
			
			return bookDate;
		}

		public static int getBookType(BookBean book) {
			int bookType = 0;// 实时
			// Uses the same ten-minute and type-3 test as getBookDate. Types 3–5 map to 1, type 6
			// maps to 2 and type 7 maps to 3. Type 8 and above keeps the initial 0, as do near or
			// low-type bookings.
			if (book.getUseTime().getTime() - System.currentTimeMillis() > 1 * 60 * 10 * 1000 && book.getBookType() >= 3) {
				//如果 订单类型不小于三 则为预约单  
				//必须在十分钟之外才算预约时间
				if (book.getBookType() < 6) {
					bookType = 1;// 预约
				} else if (book.getBookType() < 7) {
					bookType = 2;// 代驾
				} else if (book.getBookType() < 8) {
					bookType = 3;// 接机
				}
			} else {
				bookType = 0;// 实时
			}
			return bookType;
		}
	
}
