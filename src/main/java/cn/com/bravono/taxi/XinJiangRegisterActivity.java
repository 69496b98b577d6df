/*
 * Runs the driver sign-up screen and its steps. It prefills fields from the SIM line number, from
 * a JSON file on external storage, or from values kept in the session. It sets the city from one
 * Baidu location fix, or from a city-switch broadcast. It sends an SMS check code, then blocks a
 * resend for about a minute. On submit it checks the fields and passes them to UtilData.regist.
 * The expected code is kept in the code field and compared with the typed code on submit. Typed
 * values live in session "reg_" keys from onStop to onStart, and onDestroy removes them.
 */
package cn.com.bravono.taxi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.CitySelectActivity;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.ETEditText;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.MapUtil;
import cn.com.bravono.taxi.util.Util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * The activity is its own Baidu location listener; initLocation registers it, and
 * onReceiveLocation unregisters it after the first non-null fix.
 */
public class XinJiangRegisterActivity extends BaseActivity  implements
		BDLocationListener {
	private ETEditText mobileEditText, nameEditText, codeEditText,
			permitEditText, licenceEditText, companyEditText;

	private TextView cityNameTextView;
	private TextView tvLogin;
	private TextView submitButton;
	private Button sendSmsButton;
	private View cityButton;

	private SessionAdapter session;

	/**
	 * Alias of this, so anonymous listeners can pass the activity as a Context without writing
	 * XinJiangRegisterActivity.this.
	 */
	private XinJiangRegisterActivity self = this;
	private HeadView headView;

	/**
	 * A cityId of "-1" means no usable city; registe rejects it, together with the two placeholder
	 * labels below.
	 */
	private String cityName, cityId;

	UtilData utilData ;

	private CitySwitchReceiver citySwitchReceiver;

	/**
	 * Expected check code, empty until an SMS is requested or readFile fills it; registe compares
	 * the typed code with it exactly.
	 */
	private String code = "";
	/**
	 * Placeholder labels written into cityName while locating or after a failed lookup; registe
	 * treats either one as "no city chosen".
	 */
	final String DEFAULT_CITY_LABLE1 = "定位中...";
	final String DEFAULT_CITY_LABLE2 = "定位失败，请选择";
	/**
	 * File name under the external storage root; readFile reads it, and a successful registration
	 * deletes it.
	 */
	final String driverInfoFile = "system_driver";

	/**
	 * Handles the "cn.com.bravono.taxi.cityswitch" broadcast registered in registReceiver; any
	 * sender with that action can set the city through the _CITY_NAME and _CITY_ID extras.
	 */
	private class CitySwitchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setCity(intent.getStringExtra("_CITY_NAME"),
					intent.getStringExtra("_CITY_ID"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionAdapter(self);
		utilData = new UtilData();
		setContentView(R.layout.xinjiang_register);
		initHead();

		// 获取手机号码
		mobileEditText = (ETEditText) findViewById(R.id.register_mobile);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may be null or carry a prefix; text before the first "1" is dropped, so
		// "+8613812345678" becomes "13812345678", and the field is filled only if that matches
		// REGEX_MOBILE.
		String mobile = tm.getLine1Number();
		if (null != mobile) {
			int index = mobile.indexOf("1");
			if (index >= 0) {
				mobile = mobile.substring(index);
				if (mobile.matches(Util.REGEX_MOBILE)) {
					mobileEditText.setText(mobile);
				}
			}
		}
		licenceEditText = (ETEditText) findViewById(R.id.register_licence);
		companyEditText = (ETEditText) findViewById(R.id.register_company);

		nameEditText = (ETEditText) findViewById(R.id.register_name);

		permitEditText = (ETEditText) findViewById(R.id.register_permit);
		tvLogin = (TextView) findViewById(R.id.go_login);
		tvLogin.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(self, XinJiangLoginActivity.class);
				// Request code 0 is the one onActivityResult checks for the login result.
				startActivityForResult(intent, 0);
			}
		});

		cityNameTextView = (TextView) findViewById(R.id.register_city_name);
		cityNameTextView.setFocusable(true);
		cityNameTextView.setFocusableInTouchMode(true);
		// setCity writes both cityNameTextView and licenceEditText, so both must be found before
		// this call.
		setCity(DEFAULT_CITY_LABLE1, "-1");
		licenceEditText.setText(session.getCarLicense(cityName));

		cityButton = findViewById(R.id.register_city);
		cityButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(self, CitySelectActivity.class);
				startActivity(intent);
			}
		});

		sendSmsButton = (Button) findViewById(R.id.register_sendmsg);
		sendSmsButton
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View button) {
						final String mobile = mobileEditText.getText()
								.toString();
						if (!mobile.matches(Util.REGEX_MOBILE)) {
							Toast.makeText(XinJiangRegisterActivity.this,
									"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
						} else {
							// The code is made locally from the mobile number and kept in the code
							// field, so registe can check the typed code without a server round
							// trip.
							code = Util.genericCheckCode(mobile);
							String content = getString(R.string.app_name)
									+ "注册验证码：" + code;
							
							// The SMS goes out from the phone only outside dev config; sendMms is
							// called in every case, and its callback ignores the result.
							if (!Config.isDev()) {
								utilData.sendMmsFromPhone(mobile, content);
							}
							utilData.sendMms(mobile, content,
									new LoadCallback<Boolean>() {
										@Override
										public void onStart() {
										}

										@Override
										public void handle(Boolean b) {
										}
									});

							Toast.makeText(self, "正在获取验证码，请注意查收短信",
									Toast.LENGTH_SHORT).show();
							Log.v("MY", "...........");
							sendSmsButton.setEnabled(false);
							sendSmsButton
									.setBackgroundResource(R.drawable.icon013);

							// Countdown: doInBackground publishes 60 down to 0, one second apart,
							// so the label runs "(60s)" to "(0s)" over about 61 seconds; an
							// interrupt breaks the loop early, and onPostExecute turns the button
							// back on either way.
							new AsyncTask<Object, Integer, Object>() {
								@Override
								protected void onProgressUpdate(
										Integer... values) {
									sendSmsButton.setText("重发 (" + values[0]
											+ "s)");
								}

								@Override
								protected void onPostExecute(Object result) {
									sendSmsButton.setEnabled(true);
									sendSmsButton.setText("重新获取");
									sendSmsButton
											.setBackgroundResource(R.drawable.icon011);
								}

								@Override
								protected Object doInBackground(
										Object... params) {
									for (int i = 60; i >= 0; i--) {
										try {
											publishProgress(i);
											Thread.sleep(1000);
										} catch (Throwable e) {
											e.printStackTrace();
											break;
										}
									}
									return null;
								}
							}.execute();
						}
					}
				});

		codeEditText = (ETEditText) findViewById(R.id.register_code);
		codeEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The editor action arrives for both key down and key up, and with a null
						// event from IME actions; only null or down calls registe, so one Enter
						// submits once.
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {// 回车键按下和抬起各来一次
							registe();
						}
						return true;
					}
				});

		submitButton = (TextView) findViewById(R.id.register_submit);
		submitButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				registe();
			}

		});

		registReceiver();
		// The location fix starts only if no saved driver file could be loaded; a loaded file
		// already supplies the city.
		if (!readFile()) {
			initLocation();
		}
	}

	private void initHead() {
		headView=(HeadView)findViewById(R.id.headView);
		headView.setTitle(getString(R.string.regist));
		headView.getLeftBut().setVisibility(View.GONE);
		// Long-pressing the header opens ConfigActivity, but only in dev or test config.
		if (Config.isDev() || Config.isTest()) {
			headView
					.setOnLongClickListener(new android.view.View.OnLongClickListener() {
						public boolean onLongClick(final View paramView) {
							showIpConfirm();
							return true;
						}
					});
		}
	}

	/**
	 * Switching city sets both the init value and the text of the licence field from
	 * session.getCarLicense for the new name, so any licence the user typed is replaced.
	 */
	private void setCity(String name, String id) {
		cityName = name;
		cityId = id;
		cityNameTextView.setText(cityName);
		licenceEditText.setInitValue(session.getCarLicense(cityName));
		licenceEditText.setText(session.getCarLicense(cityName));
	}

	/**
	 * Returns true only if the file exists and all seven keys parse; a missing key makes get(...)
	 * return null, and the exception returns false so location starts, though fields set before
	 * the failure keep their values.
	 */
	private boolean readFile() {
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + driverInfoFile);
		if (!file.exists()) {
			return false;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[512];
			StringBuilder sb = new StringBuilder();
			while (true) {
				int len = in.read(buffer);
				if (len == -1) {
					break;
				}
				sb.append(new String(buffer, 0, len, "utf-8"));
			}
			JsonObject json = new JsonParser().parse(sb.toString())
					.getAsJsonObject();

			setCity(json.get("cityName").getAsString(), json.get("cityId")
					.getAsString());

			mobileEditText.setText(json.get("mobile").getAsString());
			licenceEditText.setText(json.get("licence").getAsString());
			permitEditText.setText(json.get("permit").getAsString());
			companyEditText.setText(json.get("company").getAsString());
			nameEditText.setText(json.get("name").getAsString());

			// Regenerates the code from the saved mobile number and types it in, so a prefilled
			// form passes the code check without an SMS.
			code = Util.genericCheckCode(json.get("mobile").getAsString());
			codeEditText.setText(code);

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private LocationClient locationClient = null;

	private void registReceiver() {
		citySwitchReceiver = new CitySwitchReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"cn.com.bravono.taxi.cityswitch");
		registerReceiver(citySwitchReceiver, intentFilter);
	}

	private void initLocation() {
		locationClient = new LocationClient(self); // 注册监听函数
		locationClient.registerLocationListener(self);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// A scan span of 0 asks for a single fix rather than periodic updates.
		option.setScanSpan(0);
		locationClient.setLocOption(option);
		locationClient.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved here and restored in onStart only into empty fields, so text still on screen wins
		// over saved values.
		session.set("reg_code", code + "");
		session.set("reg_mobile", mobileEditText.getText().toString());
		session.set("reg_name", nameEditText.getText().toString());
		session.set("reg_licence", licenceEditText.getText().toString());
		session.set("reg_company", companyEditText.getText().toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (TextUtils.isEmpty(mobileEditText.getText())) {
			mobileEditText.setText(session.get("reg_mobile"));
		}
		if (TextUtils.isEmpty(nameEditText.getText())) {
			nameEditText.setText(session.get("reg_name"));
		}
		if (TextUtils.isEmpty(licenceEditText.getText())) {
			licenceEditText.setText(session.get("reg_licence"));
		}
		if (TextUtils.isEmpty(companyEditText.getText())) {
			companyEditText.setText(session.get("reg_company"));
		}

	}

	/**
	 * Submit is disabled first to block a double submit; each failing branch turns it back on. The
	 * checks run in order, and only the first failure is reported.
	 */
	protected void registe() {
		final String phone = mobileEditText.getText().toString();
		final String name = nameEditText.getText().toString();
		final String drivingPermit = permitEditText.getText().toString();
		final String taxiNumber = licenceEditText.getText().toString();
		final String company = companyEditText.getText().toString();
		String inputCode = codeEditText.getText().toString();

		submitButton.setEnabled(false);
		String errorMsg = null;
		View errorView = null;

		if (TextUtils.isEmpty(cityId) || cityId.equals("-1")
				|| TextUtils.isEmpty(cityName)
				|| cityName.equals(DEFAULT_CITY_LABLE1)
				|| cityName.equals(DEFAULT_CITY_LABLE2)) {
			errorView = cityNameTextView;
			errorMsg = "请选择城市";
		} else if (!phone.matches(Util.REGEX_MOBILE)) {
			errorView = mobileEditText;
			errorMsg = "请输入正确的手机号码";
		} else if (!taxiNumber.matches(Util.REGEX_TAXI_NUM)) {
			errorView = licenceEditText;
			errorMsg = "请输入正确的车牌号码";
		} else if (!drivingPermit.matches("\\d{1,18}")) {
			errorView = permitEditText;
			errorMsg = "请输入正确的准驾号";
		} else if (!company.matches(Util.REGEX_COMPANY)) {
			errorView = companyEditText;
			errorMsg = "请输入正确的公司名称";
		} else if (name == null || name.equals("")) {
			errorView = nameEditText;
			errorMsg = "请输入正确的姓名";
		} else if (TextUtils.isEmpty(inputCode) || !code.equals(inputCode)) {
			codeEditText.setText("");
			errorView = codeEditText;
			errorMsg = "请输入正确的验证码";
		}

		if (errorView != null) {
			submitButton.setEnabled(true);
			Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
			errorView.requestFocus();
			errorView.startAnimation(AnimationUtils.loadAnimation(self,
					R.anim.shake));
			// cityNameTextView is a plain TextView, so text is selected only for input fields.
			if (errorView instanceof EditText) {
				((EditText) errorView).selectAll();
			}
			return;
		}

		final ProgressDialog progressDialog = new ProgressDialog(self);
		progressDialog.setTitle("请稍后");
		progressDialog.setMessage("注册中...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		// The permit goes in both as a parsed long and as a string; the plate is upper-cased with
		// Locale.CHINA, so "ab1234" becomes "AB1234".
		utilData.regist(Long.valueOf(drivingPermit), cityId, cityName, name,
				drivingPermit, phone, company,
				taxiNumber.toUpperCase(Locale.CHINA), null, null,255,
				new LoadCallback<Long>() {
					@Override
					public void handle(Long id) {
						// _TAXI_ID stores the permit string, while the server's returned id goes
						// to TaxiApp and TaxiState.Driver.
						session.set("_TAXI_ID", drivingPermit);
						session.set("_TAXI_PHONE", phone);
						session.set("_TAXI_COMPANY", company);
						session.set("_TAXI_NAME", name);
						session.set("_TAXI_NUMBER", taxiNumber.toUpperCase(Locale.CHINA));
						session.set("_TAXI_DRIVINGPERMIT", drivingPermit);
						session.set("_CITY_ID", cityId);
						session.set("_CITY_NAME", cityName);
						Intent intent = new Intent(XinJiangRegisterActivity.this, Welcome.class);
						startActivity(intent);
						TaxiApp.getInstance().setId(id);
						TaxiState.Driver.id = id;
						// cityId is numeric here, because validation already ruled out empty and
						// "-1" ids, which come only from setCity.
						TaxiState.Driver.cityId = Integer.valueOf(cityId);

						finish();
						// The saved driver file is removed after success, so the next launch does
						// not prefill the form from it.
						File file = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/" + driverInfoFile);
						if (file.exists()) {
							file.delete();
						}
					}

					@Override
					public void error(Throwable e, int retry) {
						super.error(e, retry);
						if (e instanceof ETException){
							Toast.makeText(self, e.getMessage(), Toast.LENGTH_LONG)
									.show();
						} else
							Toast.makeText(self, "注册失败，可能是网络问题",
									Toast.LENGTH_LONG).show();
					}

					@Override
					public void onStart() {
						progressDialog.show();
					}

					@Override
					public void complete() {
						submitButton.setEnabled(true);
						progressDialog.cancel();
					}
				});
	}

	/**
	 * Back always opens a confirmation and returns true, so the key is used up even if the user
	 * declines; other keys take the normal path.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Window.confirm(self, "确定要退出注册吗？", new Callback<Object>() {
				@Override
				public void handle(Object arg0) {
					finish();
				}
			});
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A null location is ignored, and the listener stays registered for a later fix.
		if (location != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.stop();

			// Degrees become integer microdegrees for GeoPoint, truncated by the cast, so 87.6168
			// becomes 87616800.
			final int longitude = (int) (location.getLongitude() * 1E6); // 转为微度坐标
			final int latitude = (int) (location.getLatitude() * 1E6);

			MapUtil.getCityByLocation(0, 1L, new GeoPoint(latitude, longitude),
					new Callback<Object>() {
						@Override
						public void handle(Object object) {
							boolean isError = false;
							try {
								if (object == null) {
									isError = true;
								}
								// The result is expected as an Object[] holding the city name at
								// index 1; its first two characters are the session lookup key. A
								// null result, a bad cast, an empty name or an unknown key all
								// reach error, which shows the "choose a city" label with id "-1".
								Object[] citys = (Object[]) object;
								final String retCity = (String) citys[1];
								if (!TextUtils.isEmpty(retCity)) {
									String simpleStr = retCity.substring(0, 2);
									String tmpCityId = session
											.getCityIdBySimple(simpleStr);
									if (tmpCityId != null) {
										setCity(retCity, tmpCityId);
									} else {
										isError = true;
									}
								} else {
									isError = true;
								}

								if (isError) {
									throw new Exception();
								}
							} catch (Exception e) {
								error(e);
							}
						}

						@Override
						public void error(Throwable t) {
							super.error(t);
							setCity(DEFAULT_CITY_LABLE2, "-1");
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		// Stops location and unregisters the receiver before the session closes; it also clears
		// the reg_ keys, so saved input lasts only as long as this activity.
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.stop();
		}
		if (citySwitchReceiver != null) {
			unregisterReceiver(citySwitchReceiver);
			citySwitchReceiver = null;
		}

		if (session != null){
			session.delete("reg_code");
			session.delete("reg_mobile");
			session.delete("reg_name");
			session.delete("reg_licence");
			session.delete("reg_company");
			session.close();
			session = null;
		}
		super.onDestroy();
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
	}

	protected void showIpConfirm() {
		self.startActivity(new Intent(self, ConfigActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On the login result, RESULT_CODE_NO_USER copies the "mobile" extra into the permit
		// field, and RESULT_CODE_OK opens Welcome and closes registration.
		if (requestCode == 0) {
			if (resultCode == XinJiangLoginActivity.RESULT_CODE_NO_USER) {
				//---登录获取手机号码
				if (data !=null){
					permitEditText.setText(data.getStringExtra("mobile"));
				}
			} else if (resultCode == XinJiangLoginActivity.RESULT_CODE_OK) {
				Intent intent = new Intent(XinJiangRegisterActivity.this, Welcome.class);
				startActivity(intent);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
