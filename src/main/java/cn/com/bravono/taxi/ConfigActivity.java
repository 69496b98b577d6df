/*
 * Lets a tester edit the server host, TCP port, UDP port and web host. The fields start from the
 * current Config values; save() checks them in that order, flags the first bad field, and only
 * when all pass writes them to the private "config" preferences and closes.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.common.Config;

/**
 * 开发/测试模式的服务器地址设置: 写入 "config" 配置, TaxiApp.initConfig 在下次启动时读取
 */
public class ConfigActivity extends BaseActivity {
	private EditText ipEdit, tcpPortEdit, udpPortEdit, webEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		((TextView) findViewById(R.id.title_name)).setText(R.string.config_title);
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ipEdit = (EditText) findViewById(R.id.config_ip);
		tcpPortEdit = (EditText) findViewById(R.id.config_tcp_port);
		udpPortEdit = (EditText) findViewById(R.id.config_udp_port);
		webEdit = (EditText) findViewById(R.id.config_web);
		// 当前生效的地址
		ipEdit.setText(Config.SERVER_IP);
		tcpPortEdit.setText(String.valueOf(Config.SERVER_TCP_PORT));
		udpPortEdit.setText(String.valueOf(Config.SERVER_UDP_PORT));
		webEdit.setText(Config.WEB_SERVER_IP);

		findViewById(R.id.config_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String ip = ipEdit.getText().toString().trim();
		String tcpPort = tcpPortEdit.getText().toString().trim();
		String udpPort = udpPortEdit.getText().toString().trim();
		String web = webEdit.getText().toString().trim();

		// The first failing check wins: an empty host together with a bad TCP port reports only
		// the host.
		EditText errorView = null;
		int errorMsg = 0;
		if (TextUtils.isEmpty(ip)) {
			errorView = ipEdit;
			errorMsg = R.string.config_error_ip;
		} else if (!isPort(tcpPort)) {
			errorView = tcpPortEdit;
			errorMsg = R.string.config_error_port;
		} else if (!isPort(udpPort)) {
			errorView = udpPortEdit;
			errorMsg = R.string.config_error_port;
		} else if (TextUtils.isEmpty(web)) {
			errorView = webEdit;
			errorMsg = R.string.config_error_ip;
		}
		// Error feedback is a toast, focus, a shake animation and select-all so the user can type
		// over the bad value; nothing is saved.
		if (errorView != null) {
			Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
			errorView.requestFocus();
			errorView.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
			errorView.selectAll();
			return;
		}

		SharedPreferences.Editor editor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
		editor.putString("ip_location", ip);
		editor.putString("tcp_port_location", tcpPort);
		editor.putString("udp_port_location", udpPort);
		editor.putString("ip_web", web);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
		Toast.makeText(self, R.string.config_saved, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Accepts decimal text in 1..65535: "9090" passes, while "0", "70000" and "" fail;
	 * Integer.valueOf throws NumberFormatException on empty or non-numeric text, which maps to
	 * false.
	 */
	private boolean isPort(String value) {
		try {
			int port = Integer.valueOf(value);
			return port > 0 && port <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
