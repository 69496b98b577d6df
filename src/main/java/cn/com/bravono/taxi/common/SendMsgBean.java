/*
 * Pairs an outgoing message id with its raw body, keeping the given array reference.
 */
package cn.com.bravono.taxi.common;

public class SendMsgBean {
	private Integer msgId;
	private byte[] body;

	public SendMsgBean(Integer msgId, byte[] body) {
		this.msgId = msgId;
		this.body = body;
	}

	public Integer getMsgId() {
		return msgId;
	}

	public byte[] getBody() {
		return body;
	}
}
