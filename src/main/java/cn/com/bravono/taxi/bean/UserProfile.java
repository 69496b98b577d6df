/*
 * Driver statistics parsed by Gson from underscore-prefixed keys: the money, call, breach and
 * score figures are kept as text, while the online-time figures are Integers that stay null when
 * the key is absent.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 司机统计 (getStatByTaxiId)
 */
public class UserProfile {
	@SerializedName("_YD_MONEY")
	private String ydMoney;
	@SerializedName("_CALL_NUMBER")
	private String callNumber;
	@SerializedName("_BREACH_COUNT")
	private String breachCount;
	@SerializedName("_SCORE")
	private String score;
	@SerializedName("_RMB")
	private String rmb;
	/**
	 * Units differ: minutes today, hours this month, days in total, so 90 minutes equals 1.5
	 * hours.
	 */
	@SerializedName("_ONLINE_MINUTE_OF_TODAY")
	private Integer onLineMinuteOfToDay;
	@SerializedName("_ONLINE_HOURS_OF_MONTH")
	private Integer onlineHoursOfMonth;
	@SerializedName("_ONLINE_DAYS")
	private Integer onlineDays;

	public String getYdMoney() {
		return ydMoney;
	}

	public String getCallNumber() {
		return callNumber;
	}

	public String getBreachCount() {
		return breachCount;
	}

	public String getScore() {
		return score;
	}

	public String getRmb() {
		return rmb;
	}

	public Integer getOnLineMinuteOfToDay() {
		return onLineMinuteOfToDay;
	}

	public Integer getOnlineHoursOfMonth() {
		return onlineHoursOfMonth;
	}

	public Integer getOnlineDays() {
		return onlineDays;
	}
}
