/*
 * Turns an epoch-millisecond timestamp into a short relative label for lists: "just now", minutes
 * ago, today, yesterday or the day before with HH:mm, a date, or a year-style date. The words and
 * the date and year patterns come from the app's string resources. getListTime keeps a Calendar
 * and its formatters in static fields that persist between calls. Several helpers compare
 * calendars by day of the year only.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.app.TaxiApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeTool{

	public static SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat f_no_second = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat f_time_zh_cn = new SimpleDateFormat("HH时mm分ss秒");
	
	
	/**
	 * Worked values: one minute is 60,000 ms, an hour 3,600,000 ms and a day 86,400,000 ms.
	 */
	private static int MILL_MIN = 1 * 60 * 1000 ;
	private static int MILL_HOUR = 60 * MILL_MIN;
	private static int MILL_DAY = 24 * MILL_HOUR;
	
	/**
	 * These strings are resolved once, when the class is first initialized, so a later change of
	 * locale does not change them.
	 */
	private static String JUST_NOW = TaxiApp.getInstance().getString(R.string.justnow);
	private static String MIN = TaxiApp.getInstance().getString(R.string.min);
	private static String HOUR = TaxiApp.getInstance().getString(R.string.hour);
	private static String DAY = TaxiApp.getInstance().getString(R.string.day);
	private static String MONTH = TaxiApp.getInstance().getString(R.string.month);
	private static String YEAR = TaxiApp.getInstance().getString(R.string.year);
	private static String YESTER_DAY = TaxiApp.getInstance().getString(R.string.yesterday);
	private static String THE_DAY_BEFORE_YESTER_DAY = TaxiApp.getInstance().getString(R.string.the_day_before_yesterday);
	private static String TODAY = TaxiApp.getInstance().getString(R.string.today);
	
	private static String DATE_FORMAT = TaxiApp.getInstance().getString(R.string.date_format);
	private static String YEAR_FORMAT = TaxiApp.getInstance().getString(R.string.year_format);

	private static Calendar msgCalendar = null;
	private static SimpleDateFormat dayFormat = null;
	private static SimpleDateFormat dateFormat = null;
	private static SimpleDateFormat yearFormat = null;
	
	
	/**
	 * Picks a tier by elapsed time. For example, a message 90 s old gives calSeconds 90 and
	 * calMins 1, so it returns "1" followed by MIN. A timestamp in the future gives a negative
	 * difference, which is below 60 and returns JUST_NOW.
	 */
	public static String getListTime(long time){
		
		long now = System.currentTimeMillis();
		long msg = time;
		
		//计算当前消息与当前时间的小时差
		//计算当前消息与当前时间的天数差
		Calendar nowCalendar = Calendar.getInstance();
		if(msgCalendar == null){
			msgCalendar = Calendar.getInstance();
		}
		// The shared calendar is overwritten on every call, so its value from the previous call is
		// never used.
		msgCalendar.setTimeInMillis(time);
		
		// Integer division truncates, so 59.9 s becomes 59 and still counts as just now.
		long calSeconds = (now - msg) / 1000;
		
		if (calSeconds < 60)
		{
		    return JUST_NOW;
		}
		
		long calMins = calSeconds / 60;
		if (calMins < 60)
		{
		    return calMins + MIN;
		}
		long calHours = calMins / 60;
		// Under 24 hours is not enough to mean today, since 23 hours ago may fall on the previous
		// calendar day; hence the day-of-year check as well.
		if (calHours < 24 && isSameDay(nowCalendar,msgCalendar)){
			//同一天，显示时间即可
			if(dayFormat == null){
				dayFormat = new SimpleDateFormat("HH:mm");
			}
			String result = dayFormat.format(msgCalendar.getTime());
			return TODAY + " " + result;
		}
		// calDay is truncated from whole hours, so 47 hours gives 1 day.
		long calDay = calHours / 24;
		if( calDay < 31 ){
			if(isYesterDay(nowCalendar, msgCalendar)){
				if(dayFormat == null){
					dayFormat = new SimpleDateFormat("HH:mm");
				}
				String result = dayFormat.format(msgCalendar.getTime());
				return new StringBuilder(YESTER_DAY).append(" ").append(result).toString();
				
			}else if(isTheDayBeforeYesterDay(nowCalendar,msgCalendar)){
				if(dayFormat == null){
					dayFormat = new SimpleDateFormat("HH:mm");
				}
				String result = dayFormat.format(msgCalendar.getTime());
				return new StringBuilder(THE_DAY_BEFORE_YESTER_DAY).append(" ").append(result).toString();
			}else{
				if(dateFormat == null){
					dateFormat = new SimpleDateFormat(DATE_FORMAT);
				}
				String result = dateFormat.format(msgCalendar.getTime());
				return new StringBuilder(result).toString();
			}
		}else if( (calDay/31) < 12 ){
			//一年以内，按日期格式显示
			if(dateFormat == null){
				dateFormat = new SimpleDateFormat(DATE_FORMAT);
			}
			String result = dateFormat.format(msgCalendar.getTime());
			return new StringBuilder().append(result).toString();
		}else{
			//超过一年，按年份格式显示
			if(yearFormat == null){
				yearFormat = new SimpleDateFormat(YEAR_FORMAT);
			}
			String result = yearFormat.format(msgCalendar.getTime());
			return new StringBuilder().append(result).toString();
			
		}
	}
	
	/**
	 * Hour 12 satisfies both halves, so a 12:xx time matches either half of the day.
	 */
	private static boolean isSameHalfDay(Calendar now, Calendar msg){
		
		int nowHour = now.get(Calendar.HOUR_OF_DAY);
		int msgHOur = msg.get(Calendar.HOUR_OF_DAY);
		return ((msgHOur <= 12) & (nowHour <= 12)) | ((msgHOur >= 12) & (nowHour >= 12));
		
	}
	/**
	 * Only DAY_OF_YEAR is compared; the year is not.
	 */
	private static boolean isSameDay(Calendar now, Calendar msg){
		int nowDay = now.get(Calendar.DAY_OF_YEAR);
		int msgDay = msg.get(Calendar.DAY_OF_YEAR);
		
		return (nowDay == msgDay);
	}
	/**
	 * Works on a clone so the caller's calendar is untouched; adding one day rolls across a year
	 * end, so Dec 31 becomes day 1.
	 */
	private static boolean isYesterDay(Calendar now , Calendar msg){
		Calendar day = (Calendar) msg.clone();
		day.add(Calendar.DAY_OF_YEAR, 1);
		
		return isSameDay(now, day);
	}
	/**
	 * Same approach as isYesterDay, but shifted forward by two days.
	 */
	private static boolean isTheDayBeforeYesterDay(Calendar now,Calendar msg){
		Calendar day = (Calendar) msg.clone();
		day.add(Calendar.DAY_OF_YEAR, 2);
		
		return isSameDay(now, day);
	}
}
