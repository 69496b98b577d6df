package cn.com.bravono.taxi.bean;

import java.util.Date;

/**
 * 账户流水 (findAcctLog 的 logs), 按账户类型由子类给出变动值
 */
public abstract class MyAccount {
	private Date date;
	private String desc;

	public Date getDate() {
		return date;
	}

	public String getDesc() {
		return desc;
	}

	/** 变动值, 直接显示 */
	public abstract String getValue();
}
