/*
 * Holds the outcome of a call: an error code, a message, the returned data and any caught
 * throwable.
 */
package cn.com.bravono.taxi.common;

public class Result<T> {
	/**
	 * Starts at -1, so ok() stays false until a caller explicitly sets 0.
	 */
	private int error = -1;
	private String errorMsg;
	private T data;
	private Throwable throwable;

	public boolean ok() {
		return error == 0;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
}
