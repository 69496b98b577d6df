/*
 * Reuses the recommend-driver screen and sending flow, overriding only the title and message text
 * resources.
 */
package cn.com.bravono.taxi.three.activity;

import cn.com.bravono.taxi.R;

/**
 * 更多 → 推荐乘客: 同推荐司机, 短信内容面向乘客
 */
public class RemPassengerActiviy extends RemTaxiActiviy {

	@Override
	protected int getTitleRes() {
		return R.string.recommend_passenger;
	}

	@Override
	protected int getContentRes() {
		return R.string.recommend_passenger_content;
	}
}
