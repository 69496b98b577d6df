/*
 * A process-wide publish/subscribe registry mapping each observer to a single action string.
 * Observers register with addObserver, and notifyObservers(action, data) calls update(data) on
 * every observer registered under that exact action. Matching observers are collected while
 * holding the instance lock and called after it is released, so an observer can add or remove
 * registrations from inside update. getInstance must run before any other method, because it also
 * creates the static map.
 */
package cn.com.bravono.taxi.eventbus;

import cn.com.bravono.taxi.util.ETLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventBus2 {

	final static String TAG = "EventBus";
	private static EventBus2 instance;
	/**
	 * The observer is the key, so each observer is bound to at most one action at a time.
	 */
	private  static HashMap<EventObserver, String> observerTypes;

	public static EventBus2 getInstance(){
		synchronized (EventBus2.class) {
			if(instance == null){
				instance = new EventBus2();
				// The map is created together with the instance, only on the first getInstance
				// call.
				observerTypes = new HashMap<EventObserver, String>();
			}			
		}
		return instance;
	}
	
	public void addObserver(String action, EventObserver observer) {
		if (observer == null){
			throw new NullPointerException();
		}else{
			synchronized (this) {
				// Registering the same observer again replaces its earlier action, so it stops
				// receiving the old one.
				observerTypes.put(observer,action);
				ETLog.d(TAG,"addObserver:action=" + action + ",observer:" + observer);
			}
		}
	}

	public int countObservers(String action) {
		synchronized (this) {
			Collection<String> observers = observerTypes.values();
			int count = 0;
			if(observers  != null){
				for (String type : observers) {
					// The action must be non-null, because equals is called on it.
					if (action.equals(type)) {
						count++;
					}
				}
			}

			return count;
		}
	}

	public void deleteObserver(EventObserver observer) {
		synchronized (this) {
			synchronized (this) {
				String action = observerTypes.remove(observer);
				if(action != null)
					ETLog.d(TAG,"deleteObserver:action=" + action);
			}
		}
	}

	public void deleteObservers(String action) {
		synchronized (this) {
			synchronized (this) {
				Iterator<Map.Entry<EventObserver, String>> observers = observerTypes.entrySet().iterator();
				while (observers.hasNext()) {
					Map.Entry<EventObserver, String> ent = observers.next();
					// The iterator's own remove is used, so entries can be dropped during the scan
					// without a concurrent-modification error.
					if (action.equals(ent.getValue())) {
						observers.remove();
						ETLog.d(TAG,"deleteObservers:action=" + ent.getValue() + ",observers:" + ent.getKey());
					}
				}
			}
		}
	}

	public void notifyObservers(String action) {
		notifyObservers(action,null);
	}

	/**
	 * 通知订阅某事件(传入事件类型)的所有对像,参数为 data
	 * @param action
	 * @param data
	 */
	public void notifyObservers(String action, Object data) {
		List<EventObserver> observers = new ArrayList<EventObserver>();
		synchronized (this) {
			Iterator<Map.Entry<EventObserver, String>> obs =  observerTypes.entrySet().iterator();
			while (obs.hasNext()){
				Map.Entry<EventObserver, String> ent = obs.next();
				if (action.equals(ent.getValue())) {
					observers.add(ent.getKey());
				}
			}
		}
		int count = observers.size() ;
		List<EventObserver> arrays = new ArrayList<EventObserver>(count);
		arrays.addAll(observers);
		// Each update is wrapped so an exception from one observer is printed and the rest are
		// still notified.
		for (EventObserver observer : arrays) {
			if (observer != null){
				try{
					observer.update(data);
				}catch(Throwable ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void destory(){		
		// Drops every registration; the singleton instance stays and can be reused.
		observerTypes.clear();
	}
}
