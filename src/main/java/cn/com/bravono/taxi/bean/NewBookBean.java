/*
 * Gson fills it from a query row keyed by underscore-prefixed column names. It carries only a
 * subset of BookBean: reply time, passenger name, evaluation texts, taxi evaluation, the replyer
 * fields and the audio host and port have no getter here, so a BookBean built from it gets no
 * values for those.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * proxyAction 查询返回的订单 (列名为键), 由 CompatibleUtils.copy 转成 BookBean:
 * getter 的类型与 BookBean 对应 setter 的参数类型相同
 */
public class NewBookBean implements CacheBean {
	@SerializedName("_ID")
	private Long id;
	@SerializedName("_USE_TIME")
	private Date useTime;
	@SerializedName("_BOOK_STATE")
	private Integer bookState;
	@SerializedName("_BOOK_FLAGS")
	private Long bookFlags;
	@SerializedName("_BOOK_TYPE")
	private Integer bookType;
	@SerializedName("_PRICE_MODE")
	private Integer priceMode;
	@SerializedName("_PRICE")
	private Integer price;
	@SerializedName("_POINTS")
	private Integer points;
	@SerializedName("_FORECAST_DISTANCE")
	private Integer forecastDistance;
	/**
	 * Same micro-degree integers as BookBean, so values copy across without scaling.
	 */
	@SerializedName("_START_LONGITUDE")
	private Integer startLongitude;
	@SerializedName("_START_LATITUDE")
	private Integer startLatitude;
	@SerializedName("_END_LONGITUDE")
	private Integer endLongitude;
	@SerializedName("_END_LATITUDE")
	private Integer endLatitude;
	@SerializedName("_START_ADDRESS")
	private String startAddress;
	@SerializedName("_END_ADDRESS")
	private String endAddress;
	/**
	 * Kept as a String to match the parameter of BookBean's setOnlinePayment.
	 */
	@SerializedName("_ONLINE_PAYMENT")
	private String onlinePayment;
	@SerializedName("_EVALUATE")
	private Integer evaluate;
	@SerializedName("_PASSENGER_ID")
	private Long passengerId;
	@SerializedName("_PASSENGER_PHONE")
	private String passengerPhone;
	@SerializedName("_AUDIO_NAME")
	private String audioName;

	/**
	 * Also satisfies CacheBean, so these rows can be cached by order id before conversion.
	 */
	public Long getId() {
		return id;
	}

	public Date getUseTime() {
		return useTime;
	}

	public Integer getBookState() {
		return bookState;
	}

	public Long getBookFlags() {
		return bookFlags;
	}

	public Integer getBookType() {
		return bookType;
	}

	public Integer getPriceMode() {
		return priceMode;
	}

	public Integer getPrice() {
		return price;
	}

	public Integer getPoints() {
		return points;
	}

	public Integer getForecastDistance() {
		return forecastDistance;
	}

	public Integer getStartLongitude() {
		return startLongitude;
	}

	public Integer getStartLatitude() {
		return startLatitude;
	}

	public Integer getEndLongitude() {
		return endLongitude;
	}

	public Integer getEndLatitude() {
		return endLatitude;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public String getOnlinePayment() {
		return onlinePayment;
	}

	public Integer getEvaluate() {
		return evaluate;
	}

	public Long getPassengerId() {
		return passengerId;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}

	public String getAudioName() {
		return audioName;
	}
}
