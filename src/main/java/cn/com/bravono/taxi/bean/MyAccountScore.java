package cn.com.bravono.taxi.bean;

/**
 * 积分(信用)账户流水, score 单位: 个
 */
public class MyAccountScore extends MyAccount {
	private int score;

	@Override
	public String getValue() {
		return String.valueOf(score);
	}
}
