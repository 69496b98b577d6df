/*
 * Checked exception that copies its message into errorMsg; errorCode starts at 0.
 */
package cn.com.bravono.taxi.common;

public class ETException extends Exception {
	private static final long serialVersionUID = 1L;

	public int errorCode;
	public String errorMsg;

	public ETException(String msg) {
		super(msg);
		this.errorMsg = msg;
	}
}
