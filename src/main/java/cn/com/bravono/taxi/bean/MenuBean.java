/*
 * Holds a menu entry parsed by Gson from underscore-prefixed server keys, with local extras for
 * drawing and handling it. The transient fields are skipped by Gson, so the icon resource, the
 * internal flag and the callback are set in code and never come from or go to JSON.
 */
package cn.com.bravono.taxi.bean;

import android.app.Activity;

import cn.com.bravono.taxi.common.Callback;

import com.google.gson.annotations.SerializedName;

/**
 * 菜单项. actionType: 1 网页(action 为 url), 2 Activity(action 为类名), 3 回调
 */
public class MenuBean implements CacheBean {
	@SerializedName("_ID")
	private Long id;
	@SerializedName("_NAME")
	private String name;
	@SerializedName("_SEQ")
	private int seq;
	@SerializedName("_ACTION_TYPE")
	private int actionType;
	@SerializedName("_ACTION")
	private String action;
	@SerializedName("_STATE")
	private int state;

	// 以下只在本地使用
	private transient int imgRes;
	private transient boolean internal;
	/**
	 * Callback run with the current Activity for entries whose actionType is 3.
	 */
	private transient Callback<Activity> callback;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getState() {
		return state;
	}

	/**
	 * 0 when no icon resource was set.
	 */
	public int getImgRes() {
		return imgRes;
	}

	public void setImgRes(int imgRes) {
		this.imgRes = imgRes;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public Callback<Activity> getCallback() {
		return callback;
	}
}
