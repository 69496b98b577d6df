/*
 * Runs registered callbacks periodically from a single shared instance. A repeating AlarmManager
 * alarm broadcasts ACTION, and the receiver registered in start() answers each broadcast by
 * calling performHandle. performHandle walks listenerMap on a background thread and runs each
 * callback whose start delay or own interval has passed. Callers get the instance, register
 * listeners, then call start(). switchState only changes the alarm period after start(), and
 * stop() cancels the alarm and unregisters the receiver.
 */
package cn.com.bravono.taxi.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import cn.com.bravono.taxi.TaxiState;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoopService {
	private static LoopService instance;
	private final String TAG="LoopService";
	final String ACTION="cn.com.bravono.loop";
	/**
	 * The alarm period in milliseconds while the state is on. It is also the tick used by start(),
	 * so no callback runs more often than this.
	 */
	final int INTERVAL_STATE_ON = 10*1000;  // 10 seconds
	/**
	 * 180000 ms (three minutes) between ticks while the state is off.
	 */
	final int INTERVAL_STATE_OFF = 180*1000;

	private Application app;
	/**
	 * Callbacks keyed by caller key. It is a ConcurrentHashMap, so registering or removing from
	 * other threads while performHandle iterates raises no ConcurrentModificationException.
	 */
	private Map<String,LoopCallback<?>> listenerMap;
	private AlarmManager am;
	private PendingIntent operation;
	private LoopReceiver LoopReceiver;
	private boolean started=false;
	
	private LoopService(Application app){
		this.app=app;
		listenerMap=new ConcurrentHashMap<String,LoopCallback<?>>();
		LoopReceiver=new LoopReceiver();
		am=(AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * Locking on the class makes first creation happen once. The app argument is ignored on every
	 * later call.
	 */
	public static LoopService getInstance(Application app){
		synchronized(LoopService.class){
			if(instance==null){
				instance=new LoopService(app);
			}
			return instance;
		}
	}
	
	public void registListener(String key,LoopCallback<?> callback){
		listenerMap.put(key, callback);
	}
	
	/**
	 * @param key 唯一标识,如果相同的key后面的Listener会覆盖前面的listener
	 * @param startTime 延迟执行任务,例如延迟10秒，递增 10*1000*n
	 */
	public void registListener(String key,LoopCallback<?> callback,long startTime){
		// Sets lastActive startTime ms into the future. While the callback reports isFirst,
		// performHandle needs now - lastActive > 0. For example, at now = 1000 with startTime
		// 20000, lastActive becomes 21000 and ticks before 21000 skip it.
		long nowTime=SystemClock.elapsedRealtime();
		callback.setLastActive(nowTime+startTime);		
		registListener(key,callback);
	}
	
	/**
	 * @param key 唯一标识
	 */
	public void unRegistListener(String key){
		// Marking the removed callback canceled makes a pass that already took its entry skip it.
		LoopCallback<?> callback=listenerMap.remove(key);
		if (callback!=null) {
			callback.setCanceled(true);
		}
	}
	
	public synchronized void start(){
		// The started flag keeps repeated start() calls from registering a second receiver or
		// alarm.
		if(!started){
			IntentFilter loop = new IntentFilter(ACTION);
			LoopReceiver=new LoopReceiver();
			app.registerReceiver(LoopReceiver, loop);
			startLoop(INTERVAL_STATE_ON);
			started=true;
		}
	}
	
	private void startLoop(int intervalTime){
		Intent intent = new Intent(ACTION);
		// 获取可在manager运行的intent(带指令)包装成定时器
		operation = PendingIntent.getBroadcast(app, 0, intent, 0);
		// The first trigger is now, so a tick fires at once. Inexact repeating lets the system
		// batch alarms, so periods are approximate. ELAPSED_REALTIME_WAKEUP wakes the device.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), intervalTime, operation);	
	}
	
	/**
	 * 把state传进来，以切换开启关闭
	 * @param state  TaxiState.STATE_ON 或 TaxiState.STATE_OFF
	 */
	public void switchState(int state){
		Log.d(TAG,"switchState:"+state);
		// Before start() or after stop() nothing changes. Any state other than STATE_ON or
		// STATE_OFF is ignored.
		if(started){
			if (am != null && operation != null) {
				if (state == TaxiState.STATE_ON) {
					am.cancel(operation);
					startLoop(INTERVAL_STATE_ON);
				} else if (state == TaxiState.STATE_OFF) {
					am.cancel(operation);
					startLoop(INTERVAL_STATE_OFF);
				}
			}
		}
	}
	
	/**
	 * Leaves the instance reusable; a later start() makes a new receiver and alarm.
	 */
	public synchronized void stop(){
		if(operation!=null){
			am.cancel(operation);
			operation=null;
		}
		if(LoopReceiver!=null){
			app.unregisterReceiver(LoopReceiver);
			LoopReceiver=null;
		}
		started=false;
	}
	
	private class LoopReceiver extends BroadcastReceiver{		
		@Override
		public void onReceive(Context context, Intent intent) {
			performHandle();
		}
	}
	
	public void performHandle(){
		
		// onReceive runs on the main thread, so the callbacks run on a new thread for each tick.
		new Thread(){
			public void run(){
				try{
					
					Iterator<Map.Entry<String, LoopCallback<?>>> itr=listenerMap.entrySet().iterator();
					while(itr.hasNext()){
						final Map.Entry<String, LoopCallback<?>> entryset=itr.next();
						final String key=entryset.getKey();
						final LoopCallback<?> callback=entryset.getValue();
						if(callback==null){
							Log.d(TAG,"handle:"+key+",callback is null,continue");
							continue;
						}
						if(callback.isCanceled()){
							Log.d(TAG,"handle:"+key+",already canceled,continue");
							continue;
						}
						boolean enabla=false;
						try{
							final long now=SystemClock.elapsedRealtime();
							long diff=now-callback.getLastActive();
							if(callback.isFirst()){
								enabla= diff>0;
							}else{
								// After the first run a callback needs a full interval since its
								// last run. With interval 30000 and lastActive 100000, a tick at
								// 125000 skips it and a tick at 135000 runs it.
								enabla=diff>=callback.getInterval();
							}
							if(enabla){
								if(callback.isNewThread()){
									new Thread(){
										public void run(){
											callback.handle(null);
											// lastActive gets the tick time, taken before handle,
											// and is set only after handle returns.
											callback.setLastActive(now);
											callback.setFirst(false);
											Log.d(TAG,"handle:"+key);
										}
									}.start();
								}else{
									callback.handle(null);
									callback.setLastActive(now);
									callback.setFirst(false);
									Log.d(TAG,"handle:"+key);
								}
							}
						}catch(Throwable e){
							e.printStackTrace();
							callback.error(e);
						}finally{
							// complete() runs for every entry that is not canceled, whether or not
							// it was due. In the new-thread case it can run before handle
							// finishes.
							callback.complete();
						}
					}
					
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}.start();
	}
}
