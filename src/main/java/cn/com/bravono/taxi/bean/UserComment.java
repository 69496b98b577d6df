/*
 * Holds one passenger evaluation of the driver; every field is marked @Expose, which counts when
 * Gson is set to handle only exposed fields.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 乘客对司机的评价 (getEvaluateList)
 */
public class UserComment {
	@Expose
	@SerializedName("_ID")
	private Long id;
	@Expose
	@SerializedName("_SUGGESTER_ID")
	private Long suggesterId;
	@Expose
	@SerializedName("_EVALUATE")
	private Integer evaluate;
	@Expose
	@SerializedName("_CONTENT")
	private String content;
	@Expose
	@SerializedName("_CREATE_DATE")
	private String createDate;
}
