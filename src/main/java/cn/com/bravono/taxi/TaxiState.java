/*
 * Holds the driver's on/off working state and a few app-wide flags as static fields. switchState
 * applies a state change everywhere at once: it persists the state to default shared preferences,
 * updates the service notification and the loop service, sends a heartbeat, and starts or stops
 * location tracking. When the driver goes off duty it also registers a repeating heartbeat
 * listener, and going back on duty removes it. loadStateFromLocal only reads the saved value back
 * into the field.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.LoopCallback;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.service.MainService;

public class TaxiState {
	
	public static boolean updating = false ;
	
	public static final int STATE_ON = 0 ;
	public static final int STATE_OFF = 1 ;
	
	/**
	 * Stays STATE_ON until loadStateFromLocal reads the saved value; switchState overwrites it on
	 * every change.
	 */
	public static int state = STATE_ON ;
	
	
	public static boolean offlineNotify = false ; 
	
	public static boolean traffic = false ; 
	
	public static boolean network = false ;
	
	/**
	 * Identity of the logged-in driver, filled by the login screen's saveUser; switchState passes
	 * cityId to the location service when going on duty.
	 */
	public static class Driver {
		public static Long id ;
		public static Integer cityId ; 
	}
	
	public static void loadStateFromLocal(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TaxiApp.getInstance());
		// Falls back to STATE_ON when no working_state value has been saved yet.
		state = sp.getInt("working_state", STATE_ON);
	}
	
	public static void saveStateToLocal(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TaxiApp.getInstance());
		SharedPreferences.Editor editor = sp.edit();
		// commit() writes synchronously, so the new state is stored before switchState goes on to
		// notify the other components.
		editor.putInt("working_state", state).commit();
	}
	
	/**
	 * Synchronized on the class so two concurrent switches cannot interleave their persist, notify
	 * and listener steps.
	 */
	public static synchronized void switchState(Context context, final int newState){
		state = newState ;
		saveStateToLocal(newState);
		
		MainService.switchNotification(newState);
		
		LoopService.getInstance(TaxiApp.getInstance()).switchState(newState);
		
		UtilData.sendHeartBeat(newState);
		
		if(newState == STATE_ON){
			if( MainService.locationService != null ){
				MainService.locationService.start( TaxiState.Driver.cityId );
			}
			// Going on duty removes the loop_heartbeat listener that the STATE_OFF branch
			// registered.
			LoopService.getInstance(TaxiApp.getInstance()).unRegistListener( "loop_heartbeat" ) ; 
			
		}else if( newState == STATE_OFF ){
			if( MainService.locationService != null ){
				MainService.locationService.stop() ; 
			}
			
			
			// While off duty, heartbeats carrying the captured newState keep being sent through
			// LoopService. The callback gets 3 * 60 * 1000 = 180000 ms and the registration gets
			// 30 * 1000 = 30000 ms.
			LoopService.getInstance(TaxiApp.getInstance()).registListener( "loop_heartbeat", new LoopCallback<Object>(3 * 60 * 1000) {
				
				@Override
				public void handle(Object data) {
					
					UtilData.sendHeartBeat( newState );
					
				}
			}, 30 * 1000 ) ; 
			
		}
		
	}

}
