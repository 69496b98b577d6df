/*
 * Speaks battery and power notices, but only when voice playback is enabled and no call is in
 * progress. A full battery is announced once each time the status changes to full, tracked by the
 * static flag. Low battery is announced only while TaxiApp.powerCount is 0, which it then
 * increments. Plugging the charger in or out is announced every time.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.util.Util;

/**
 * 广播接收电池是否充满电
 *
 */
public class PromptReceiner extends BroadcastReceiver {
	/** 上次收到的电池状态是否已充满, 充满的提示只播一次 */
	private static boolean full = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		boolean result =Util.isCalling(context);
		if(TaxiApp.isVoicePlayer&&!result){
			if (intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) // 监视电池电量改变
	        {
	            int status = intent.getIntExtra("status", -1);
	            switch (status)
	            {
	            case BatteryManager.BATTERY_STATUS_CHARGING:
	                break;
	            case BatteryManager.BATTERY_STATUS_FULL:
	            	if (!full) {
	            		TaxiApp.voice.player("已经充电完成，可以断开电源了");
	            	}
	                break;
	            }
	            // Updated after the switch for every status, so any status other than full re-arms
	            // the full-charge notice.
	            full = status == BatteryManager.BATTERY_STATUS_FULL;
	        } else if (intentAction.equals(Intent.ACTION_BATTERY_LOW)) // 电量低
	        {
	        	if(TaxiApp.powerCount==0){
	        		TaxiApp.voice.player("电池就快用完了，赶快给我充电吧");
			    	   TaxiApp.powerCount+=1;
	        	}
	        	
	        }else if (intentAction.equals(Intent.ACTION_POWER_CONNECTED)) // 外部电源已连接
	        {
	        	TaxiApp.voice.player("正在为手机充电");
	        }else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) // 外部电源断开
	        {
	        	TaxiApp.voice.player("电源已断开");
	        }
		}
	}
}
