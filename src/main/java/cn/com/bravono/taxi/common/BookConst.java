package cn.com.bravono.taxi.common;

public class BookConst {
	/** 司机取消订单的原因: 乘客违约 (订单标志位 17) */
	public static final int CANCEL_REASON_PASSENDER_BREACH = 17;
}
