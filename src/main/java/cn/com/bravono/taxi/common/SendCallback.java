/*
 * Receives success or failure reports for a send, keyed by id and msgId.
 */
package cn.com.bravono.taxi.common;

public interface SendCallback {
	void success(Long id,int msgId);
	void fail(Long id,int msgId,Exception e);
	void failevery(Long id,int msgId,Exception e);
}
