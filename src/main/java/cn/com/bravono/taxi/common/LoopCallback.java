/*
 * Base for repeating tasks: each instance carries a fixed period plus the mutable first-run,
 * last-run and cancel state that the loop reads and updates between runs.
 */
package cn.com.bravono.taxi.common;

/**
 * LoopService 的定时任务: 首次在 lastActive 之后执行, 之后每 interval 毫秒执行一次
 */
public abstract class LoopCallback<T> {
	private final long interval;
	/**
	 * These fields are volatile because they are set and read from different threads, so a cancel
	 * or timestamp written on one thread is seen by the loop without locking.
	 */
	private volatile long lastActive;
	private volatile boolean first = true;
	private volatile boolean canceled;

	public LoopCallback(long ms) {
		this.interval = ms;
	}

	public abstract void handle(T param);

	public void error(Throwable e) {
	}

	public void complete() {
	}

	public long getInterval() {
		return interval;
	}

	public long getLastActive() {
		return lastActive;
	}

	public void setLastActive(long lastActive) {
		this.lastActive = lastActive;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	/** 在循环线程里执行 */
	public boolean isNewThread() {
		return false;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
