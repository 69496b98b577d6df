package cn.com.bravono.taxi.bean;

/**
 * 易达币(点券)账户流水, point 单位: 枚
 */
public class MyAccountPoint extends MyAccount {
	private int point;

	@Override
	public String getValue() {
		return String.valueOf(point);
	}
}
