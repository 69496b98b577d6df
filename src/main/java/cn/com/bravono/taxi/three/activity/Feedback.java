/*
 * Shows a feedback screen with the installed app version and passes the text the user types to
 * TaxiData.suggestApp. onCreate sets the title and wires two buttons. Back finishes the activity.
 * Submit records action 9001 through BehaviorUtil and submits only text that is not blank. While
 * the Callable runs through AsyncUtil.goAsync, a progress dialog is shown; the callback's handle
 * shows a thank-you toast and closes the screen, and complete dismisses the dialog.
 */
package cn.com.bravono.taxi.three.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;

import java.util.concurrent.Callable;

/**
 * 
 *         <P>
 *         功能说明：：意见反馈
 *         </P>
 */
public class Feedback extends BaseActivity {

	private Handler handler = new Handler();
	/**
	 * Holds this activity, set in onCreate, so the anonymous listeners can build the dialog and
	 * toasts.
	 */
	private Context context;
	private TextView versionName;
	private Button submit;
	private EditText info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		context = this;
		// Volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		TextView name = (TextView) this.findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_feedback));
		Button back = (Button) this.findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		versionName = (TextView) findViewById(R.id.suggest_app_info_version);
		submit = (Button) findViewById(R.id.suggest_info_subbmit);
		info = (EditText) findViewById(R.id.suggest_info);
		// 获取版本号
		PackageManager manager = context.getPackageManager();
		try {
			// If the package lookup throws, the version label keeps whatever text the layout gives
			// it.
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			versionName.setText("Ver." + packageInfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction(9001);
				final String body = info.getText().toString();
				// Text made only of spaces trims to "", so input such as "   " shows the prompt
				// toast instead of submitting.
				if (body.length() > 0 && !("".equals(body.trim()))
						&& body != null) {
					// Declared final so the callback's complete can dismiss this same dialog.
					final ProgressDialog dialog = ProgressDialog.show(context,
							"", "正在提交数据");
					AsyncUtil.goAsync(new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							return new TaxiData().suggestApp(body);
						}
					}, new LoadCallback<Boolean>() {

						@Override
						public void handle(Boolean result) {
							Toast.makeText(self, "提交成功，感谢您为我们提供意见！",
									Toast.LENGTH_LONG).show();
							finish();
						}

						@Override
						public void complete() {
							dialog.dismiss();

						}
					});
				} else {
					Toast.makeText(context, "请输入意见内容！", Toast.LENGTH_LONG)
							.show();
				}

			}
		});

	}

}
