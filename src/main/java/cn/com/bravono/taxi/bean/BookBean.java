/*
 * Holds one order as received from the server, plus driver-side state kept only on the device.
 * Data arrives either directly or through CompatibleUtils.copy from NewBookBean, and the bean
 * travels between screens as a Serializable intent extra, as BookAlarmActivity does with "book"
 * and "order". Boxed fields stay null when the server omits them, so readers must check before
 * unboxing.
 */
package cn.com.bravono.taxi.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 订单. greenDAO 实体 (主键 id), 服务器 JSON 的键即字段名
 */
public class BookBean implements Serializable, CacheBean {
	/**
	 * Fixed version id: a serialized bean only reads back when both sides carry the same value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returned by getId as the CacheBean key.
	 */
	private Long id; // 订单号
	private Date useTime; // 用车时间
	private Date replyTime; // 接单时间
	private Integer bookState; // 1 调度中, 4 取消, 5 已接, 6 终止中, 7 完成, 8 失败, 9 争议
	/**
	 * Long, so the flag set can use bits above 31.
	 */
	private Long bookFlags; // 动作标志位 (BookUtil.getAction)
	private Integer bookType; // -1 即时, 3~5 预约, 6 代驾, 7 接送机
	private Integer priceMode; // 0 加价, 1 总价
	private Integer price; // 元, -1 扣表
	private Integer points; // 易达币
	private Integer forecastDistance; // 米
	/**
	 * Coordinates are degrees times one million: 116.397128 degrees is stored as 116397128, which
	 * fits an Integer.
	 */
	private Integer startLongitude; // E6
	private Integer startLatitude;
	private Integer endLongitude;
	private Integer endLatitude;
	private String startAddress;
	private String endAddress;
	/**
	 * A String, not a boolean: compare it with "true" instead of unboxing.
	 */
	private String onlinePayment; // "true" 已在线支付
	private Integer evaluate; // 乘客评价 10/100/150
	private String evaluateContent;
	private Integer taxiEvaluate; // 司机评价 10/100/150
	private String taxiEvaluateContent;
	private Long passengerId;
	private String passengerName;
	private String passengerPhone;
	private Long replyerId;
	private String replyerName;
	private String replyerPhone;
	private Integer replyerType; // 1 出租车
	private String audioName; // 语音文件名 (Util.storePath 下)
	private String audioIp; // 语音服务器, 为空则用 Config.SERVER_IP
	/**
	 * Primitive, so it is 0 when unset rather than null.
	 */
	private int audioPort;

	// 以下只在本地使用
	private long replyTimeout; // 接单倒计时(毫秒)
	/**
	 * The local fields are not transient, so they are serialized along with the server fields when
	 * the bean goes into an intent.
	 */
	private boolean read;
	private boolean newOrder;
	private boolean highLight;
	private int speakCount; // 已播报次数
	private int count;

	/**
	 * Public no-argument constructor kept for the greenDAO entity mapping.
	 */
	public BookBean() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * BookAlarmActivity formats this with the date_format string and shows an empty string when it
	 * is null.
	 */
	public Date getUseTime() {
		return useTime;
	}

	public void setUseTime(Date useTime) {
		this.useTime = useTime;
	}

	public Date getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(Date replyTime) {
		this.replyTime = replyTime;
	}

	/**
	 * Null when unknown; compare with equals, or unbox only after a null check, since the codes
	 * listed on the field are Integers.
	 */
	public Integer getBookState() {
		return bookState;
	}

	public void setBookState(Integer bookState) {
		this.bookState = bookState;
	}

	/**
	 * Boxed, so it may be null; test it before applying bit masks.
	 */
	public Long getBookFlags() {
		return bookFlags;
	}

	public void setBookFlags(Long bookFlags) {
		this.bookFlags = bookFlags;
	}

	public Integer getBookType() {
		return bookType;
	}

	public void setBookType(Integer bookType) {
		this.bookType = bookType;
	}

	public Integer getPriceMode() {
		return priceMode;
	}

	public void setPriceMode(Integer priceMode) {
		this.priceMode = priceMode;
	}

	/**
	 * A whole number of yuan; -1 is the special value noted on the field, so check for it before
	 * summing or formatting.
	 */
	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public Integer getForecastDistance() {
		return forecastDistance;
	}

	public void setForecastDistance(Integer forecastDistance) {
		this.forecastDistance = forecastDistance;
	}

	public Integer getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(Integer startLongitude) {
		this.startLongitude = startLongitude;
	}

	public Integer getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(Integer startLatitude) {
		this.startLatitude = startLatitude;
	}

	public Integer getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(Integer endLongitude) {
		this.endLongitude = endLongitude;
	}

	public Integer getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(Integer endLatitude) {
		this.endLatitude = endLatitude;
	}

	/**
	 * BookAlarmActivity treats null as an empty address.
	 */
	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	/**
	 * A null or empty end address hides the end row in BookAlarmActivity.
	 */
	public String getEndAddress() {
		return endAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public String getOnlinePayment() {
		return onlinePayment;
	}

	public void setOnlinePayment(String onlinePayment) {
		this.onlinePayment = onlinePayment;
	}

	public Integer getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(Integer evaluate) {
		this.evaluate = evaluate;
	}

	public String getEvaluateContent() {
		return evaluateContent;
	}

	public void setEvaluateContent(String evaluateContent) {
		this.evaluateContent = evaluateContent;
	}

	public Integer getTaxiEvaluate() {
		return taxiEvaluate;
	}

	public void setTaxiEvaluate(Integer taxiEvaluate) {
		this.taxiEvaluate = taxiEvaluate;
	}

	public String getTaxiEvaluateContent() {
		return taxiEvaluateContent;
	}

	public void setTaxiEvaluateContent(String taxiEvaluateContent) {
		this.taxiEvaluateContent = taxiEvaluateContent;
	}

	public Long getPassengerId() {
		return passengerId;
	}

	public void setPassengerId(Long passengerId) {
		this.passengerId = passengerId;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	/**
	 * Null or empty hides the phone row in BookAlarmActivity.
	 */
	public String getPassengerPhone() {
		return passengerPhone;
	}

	public void setPassengerPhone(String passengerPhone) {
		this.passengerPhone = passengerPhone;
	}

	public Long getReplyerId() {
		return replyerId;
	}

	public void setReplyerId(Long replyerId) {
		this.replyerId = replyerId;
	}

	public String getReplyerName() {
		return replyerName;
	}

	public void setReplyerName(String replyerName) {
		this.replyerName = replyerName;
	}

	public String getReplyerPhone() {
		return replyerPhone;
	}

	public void setReplyerPhone(String replyerPhone) {
		this.replyerPhone = replyerPhone;
	}

	public Integer getReplyerType() {
		return replyerType;
	}

	public void setReplyerType(Integer replyerType) {
		this.replyerType = replyerType;
	}

	public String getAudioName() {
		return audioName;
	}

	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}

	public String getAudioIp() {
		return audioIp;
	}

	public void setAudioIp(String audioIp) {
		this.audioIp = audioIp;
	}

	public int getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}

	/**
	 * Milliseconds: a value of 30000 is a 30 second countdown.
	 */
	public long getReplyTimeout() {
		return replyTimeout;
	}

	public void setReplyTimeout(long replyTimeout) {
		this.replyTimeout = replyTimeout;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isNewOrder() {
		return newOrder;
	}

	public void setNewOrder(boolean newOrder) {
		this.newOrder = newOrder;
	}

	public boolean isHighLight() {
		return highLight;
	}

	public void setHighLight(boolean highLight) {
		this.highLight = highLight;
	}

	public int getSpeakCount() {
		return speakCount;
	}

	public void setSpeakCount(int speakCount) {
		this.speakCount = speakCount;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
