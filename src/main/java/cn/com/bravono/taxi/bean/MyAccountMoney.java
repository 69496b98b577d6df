package cn.com.bravono.taxi.bean;

/**
 * 金钱账户流水, money 单位: 元
 */
public class MyAccountMoney extends MyAccount {
	private double money;

	@Override
	public String getValue() {
		return String.format("%.2f", money);
	}
}
