/*
 * Abstract callback for one async load: only handle must be written, the other hooks default to
 * doing nothing, and error(e, code) drops the code and forwards to error(e).
 */
package cn.com.bravono.taxi.common;

/**
 * 异步加载回调: onStart → handle|error → complete
 */
public abstract class LoadCallback<T> {

	public void onStart() {
	}

	public abstract void handle(T param);

	public void error(Throwable e) {
	}

	public void error(Throwable e, int code) {
		error(e);
	}

	public void complete() {
	}
}
