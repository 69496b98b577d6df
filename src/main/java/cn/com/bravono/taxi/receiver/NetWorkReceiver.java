/*
 * Warns the user with a long toast when a custom network-state broadcast reports a lost
 * connection.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 网络广播监听
 */
public class NetWorkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("cn.com.bravono.magi.system.network.state".equals(action)) {
			// A missing extra also reads as false, so it triggers the toast too.
			boolean state = intent.getBooleanExtra("netWorkState", false);
			if (!state) {
				Toast.makeText(context, "网络连接失败，请检查网络", Toast.LENGTH_LONG).show();
			}
		}
	}
}
