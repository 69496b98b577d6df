/*
 * Screen that takes a mobile number and sends it a recommendation text through UtilData.sendMms.
 * onCreate wires the title bar, the content text and the submit button. send validates the number,
 * then runs the request with a progress dialog and a disabled button until the callback's complete
 * restores them. Subclasses change only the title and content resources, which both the screen and
 * the sent text read.
 */
package cn.com.bravono.taxi.three.activity;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.Util;

/**
 * 更多 → 推荐司机: 向对方手机发送推荐短信
 */
public class RemTaxiActiviy extends BaseActivity {
	private EditText mobileEditText;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		((TextView) findViewById(R.id.title_name)).setText(getTitleRes());
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.recommend_content)).setText(getContentRes());
		mobileEditText = (EditText) findViewById(R.id.recommend_mobile);
		submitButton = (Button) findViewById(R.id.recommend_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * Title shown in the bar; RemPassengerActiviy overrides it.
	 */
	protected int getTitleRes() {
		return R.string.recommend_driver;
	}

	/** 推荐短信的内容 */
	protected int getContentRes() {
		return R.string.recommend_driver_content;
	}

	private void send() {
		final String phone = mobileEditText.getText().toString().trim();
		// An invalid number stops here with a toast, a shake and the text selected so it can be
		// retyped; nothing is sent.
		if (!phone.matches(Util.REGEX_MOBILE)) {
			Toast.makeText(self, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			mobileEditText.requestFocus();
			mobileEditText.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
			mobileEditText.selectAll();
			return;
		}

		// The text sent is the same string resource shown on screen, so overriding getContentRes
		// changes both.
		final String content = getString(getContentRes());
		final ProgressDialog progressDialog = new ProgressDialog(self);
		progressDialog.setMessage(getString(R.string.recommend_sending));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		// Disabled before sending so repeated taps cannot start a second send; complete re-enables
		// it.
		submitButton.setEnabled(false);
		new UtilData().sendMms(phone, content, new LoadCallback<Boolean>() {
			@Override
			public void onStart() {
				progressDialog.show();
			}

			@Override
			public void handle(Boolean result) {
				// A null result counts as failure, the same as false; only success closes the
				// screen.
				if (result != null && result) {
					Toast.makeText(self, R.string.recommend_success, Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(self, R.string.recommend_fail, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void error(Throwable e) {
				super.error(e);
				Toast.makeText(self, R.string.recommend_fail, Toast.LENGTH_LONG).show();
			}

			@Override
			public void complete() {
				submitButton.setEnabled(true);
				progressDialog.cancel();
			}
		});
	}
}
