/*
 * Same finish hook as BaseActivity, for an ActivityGroup host: the observer is added in onCreate
 * and removed in onDestroy, so any Events.KEY_FINISH post closes the group while it is alive.
 */
package cn.com.bravono.taxi;

import android.app.ActivityGroup;
import android.os.Bundle;

import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.eventbus.Events;

/**
 * ActivityGroup is deprecated in the platform; the annotation silences that warning.
 */
@SuppressWarnings("deprecation")
public class BaseActivityGroup extends ActivityGroup {
	// 退出应用、更换帐号 (Util.exit / exitKeepHeartbeat) 时关闭页面
	private EventObserver finishObserver = new EventObserver() {
		public void update(Object data) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getInstance().addObserver(Events.KEY_FINISH, finishObserver);
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().deleteObserver(Events.KEY_FINISH, finishObserver);
		super.onDestroy();
	}
}
