/*
 * Keeps a process-wide registry of observer lists keyed by event string. Callers register with
 * addObserver and are removed with deleteObserver or deleteObservers. notifyObservers copies the
 * key's list under the instance lock, then calls update with the data on each observer.
 * getInstance creates both the instance and the static map on first use.
 */
package cn.com.bravono.taxi.eventbus;

import cn.com.bravono.taxi.util.ETLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventBus {

	final static String TAG = "EventBus";
	private static EventBus instance;
	private  static HashMap<String, List<EventObserver>> observerTypes;

	/**
	 * Lazy creation under the class lock, so concurrent first calls still build only one instance
	 * and one map.
	 */
	public static EventBus getInstance(){
		synchronized (EventBus.class) {
			if(instance == null){
				instance = new EventBus();
				observerTypes = new HashMap<String, List<EventObserver>>();
			}			
		}
		return instance;
	}
	
	/**
	 * 增加此key,如果此对像已经添加,则只添加一次
	 * @param key
	 * @param observer
	 */
	public void addObserver(String key, EventObserver observer) {
		if (observer == null){
			throw new NullPointerException();
		}else{
			synchronized (this) {
				List<EventObserver> observers = observerTypes.get(key);
				if(observers == null){
					observers = new ArrayList<EventObserver>();
					observerTypes.put(key, observers);
				}
				// contains uses equals, so a repeated registration is ignored and the observer
				// gets one update per notify.
				if(!observers.contains(observer)){
					ETLog.d(TAG,"addObserver:key=" + key + ",observer:" + observer);
					observers.add(observer);
				}
			}
		}
	}

	public int countObservers(String key) {
		List<EventObserver> observers = observerTypes.get(key);
		if(observers  != null){
			return observers.size();
		}else{
			return 0;
		}
	}

	public synchronized void deleteObserver(String key, EventObserver observer) {
		List<EventObserver> obs = observerTypes.get(key);
		if(obs != null){
			EventObserver del = null;
			for (EventObserver eventObserver : obs) {
				// Matches by identity, unlike addObserver's contains, which uses equals.
				if(eventObserver == observer){
					del = eventObserver;
					break;
				}
			}
			ETLog.d(TAG,"deleteObserver:key=" + key + ",observer:" + observer);
			obs.remove(del);
		}
	}

	public synchronized void deleteObservers(String key) {
		// Removing the key means a later addObserver starts a fresh list for it.
		List<EventObserver> observers = observerTypes.remove(key);
		ETLog.d(TAG,"deleteObservers:key=" + key + ",observers:" + observers);
		if (observers != null){
			observers.clear();
		}
	}

	public void notifyObservers(String key) {
		List<EventObserver> observers = observerTypes.get(key);
		if (observers != null){
			// Sends null as the data; a key with no list gets no call at all.
			notifyObservers(key,null);
		}
	}

	/**
	 * 通知订阅某事件(传入事件类型)的所有对像,参数为 data
	 * @param key
	 * @param data
	 */
	public void notifyObservers(String key, Object data) {	
		List<EventObserver> observers = observerTypes.get(key);
		if (observers == null) {
			return;
		}
		List<EventObserver> arrays;
		// Updates run on a copy made under the lock, so an observer can add or remove observers
		// inside update without breaking the loop below.
		synchronized (this) {
			int count = observers.size() ;
			arrays = new ArrayList<EventObserver>(count);
			arrays.addAll(observers);
		}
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
		observerTypes.clear();
	}
}
