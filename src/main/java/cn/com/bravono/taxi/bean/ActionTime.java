package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 订单动作时间 (getBookActionTimeList), 按动作顺序
 */
public class ActionTime {
	@SerializedName("_CREATE_TIME")
	private Date createTime;

	public Date getCreateTime() {
		return createTime;
	}
}
