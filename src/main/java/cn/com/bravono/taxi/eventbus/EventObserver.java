/*
 * Callback that EventBus invokes with the data published under a subscribed key.
 */
package cn.com.bravono.taxi.eventbus;

public interface EventObserver {	
	void update(Object data);
}
