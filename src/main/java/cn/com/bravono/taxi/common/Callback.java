/*
 * Result hook; only handle must be overridden, error and complete default to no-ops.
 */
package cn.com.bravono.taxi.common;

public abstract class Callback<T> {

	public abstract void handle(T param);

	public void error(Throwable e) {
	}

	public void complete() {
	}
}
