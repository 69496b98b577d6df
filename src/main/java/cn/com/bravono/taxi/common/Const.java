/*
 * Message type codes for the msgId header field: 1 for TCP actions, 101 for location uploads, and
 * the 2xx values for UDP messages such as pushes and book changes.
 */
package cn.com.bravono.taxi.common;

/**
 * 报文类型 (HeadBean.msgId)
 */
public class Const {
	public static final int TCP_ACTION = 1;

	public static final int UDP_LOCATION_UP = 101;// 位置/心跳上报

	public static final int UDP_MESSAGE = 201;// 推送消息
	public static final int UDP_PARAM = 202;// 参数下发
	public static final int UDP_BOOK_STATE_CHANGED = 203;// 订单状态变化
	public static final int UDP_IMMEDIATE_BOOK = 204;
	public static final int UDP_PASSENGER_CANCEL_BOOK = 205;
}
