/*
 * Stores one message with title, body, optional link and creation time, plus a read flag; as a
 * CacheBean it is keyed by id.
 */
package cn.com.bravono.taxi.bean;

import java.util.Date;

/**
 * 消息. greenDAO 实体 (主键 id); msgType 1 系统消息, 其它 个人消息;
 * url 为 app://类名 或网页地址
 */
public class MsgBean implements CacheBean {
	private Long id;
	private int msgType;
	private String title;
	private String body;
	private String url;
	private Date createTime;
	/**
	 * Primitive, so a new message starts unread (false).
	 */
	private boolean read;

	public MsgBean() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Either form from the class comment may appear, so callers check the scheme before opening
	 * it.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
