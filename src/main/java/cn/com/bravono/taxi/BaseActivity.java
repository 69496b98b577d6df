/*
 * Closes the activity whenever the shared EventBus fires Events.KEY_FINISH; subclasses also get
 * self, so inner listeners can use the activity as a Context.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.os.Bundle;

import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.eventbus.Events;

public class BaseActivity extends Activity {
	protected Activity self = this;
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
		// Unregistered before super.onDestroy so the bus stops holding this observer.
		EventBus.getInstance().deleteObserver(Events.KEY_FINISH, finishObserver);
		super.onDestroy();
	}
}
