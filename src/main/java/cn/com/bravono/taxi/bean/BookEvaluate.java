/*
 * Holds one evaluation returned for an order; Gson fills the fields from underscore-prefixed keys,
 * and the class offers only getters.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 订单评价 (getSuggestByBookId)
 */
public class BookEvaluate {
	@SerializedName("_CREATE_DATE")
	private Date createDate;
	@SerializedName("_SUGGESTER_ID")
	private Long suggesterId;
	@SerializedName("_CONTENT")
	private String content;

	public Date getCreateDate() {
		return createDate;
	}

	public Long getSuggesterId() {
		return suggesterId;
	}

	public String getContent() {
		return content;
	}
}
