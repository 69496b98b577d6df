/*
 * Settings screen that loads stored preferences from a SessionAdapter key-value store into
 * checkboxes and labels, then writes each change back under the public key constants. onCreate
 * reads every stored string with a fallback default, sets the widgets, and only then attaches the
 * listeners. Voice and speed choices also update TaxiApp.voice and call TTSParam. Tapping a row
 * forwards the tap to its checkbox, so each checkbox listener is the only place that toggle is
 * saved. The session adapter is closed in onStop and replaced in onResume and before a city result
 * is stored.
 */
package cn.com.bravono.taxi.three.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.util.Util;

/**
 * 设置
 * 
 */
public class Setting extends BaseActivity {

	/**
	 * Holds this activity so the anonymous listeners can build dialogs, inflaters, toasts and
	 * intents from it.
	 */
	private Context context;
	private View timekeeping;
	private View voice_player;
	private View weather;
	private View weather_voice;
	private View animation_show;
	private View timekeeping_number;
	private CheckBox animation_switch;
	private CheckBox timekeeping_switch;
	private CheckBox weather_switch;
	private CheckBox voice_player_switch;
	private TextView selected_sound_text;
	private TextView selected_speed_text;
	private TextView timekeeping_number_text;
	private TextView weather_voice_text;
	private TextView weather_city_text;
	private TextView signOutBtn;
	private TextView exitBtn;
	/**
	 * Replaced in onResume and onActivityResult; the listeners read this field each time they run,
	 * so they always use the current adapter.
	 */
	private SessionAdapter session;
	/**
	 * Kept as a field because the speed dialog reads it when it opens to set the seek bar's
	 * starting position; it holds the value loaded and normalised in onCreate.
	 */
	private String select_speed_str;
	// 登录界面设置
	private View welcome;
	// 选择声音
	private View selected_sound;
	// 选择语速
	private View selected_speed;
	// 启动提醒存储的session
	public static final String _TIMEKEEPING = "_timekeeping";
	// 语音播报存储的session
	public static final String _VOICE_PLAYER = "_voice_player";
	// 启动指定播放天气提醒
	public static final String _WEATHER_PLAYER = "_weather_player";
	// 指定播放天气的时间点session
	public static final String _WEATHER_TIME = "_weather_time";
	// 指定播放天气的城市名称
	public static final String _WEATHER_CITY_NAME = "_weather_city_name";
	// 指定播放天气的城市号码
	public static final String _WEATHER_CITY_NUMBER = "_weather_city_number";
	private View weather_city;
	/**
	 * Row that starts the software update check.
	 */
	private View update;
	// 动画是否显示
	public static final String _ANIMATION_SWITCH = "_animation_switch";
	// 选中声音
	public static final String _SELECTED_SOUND = "_selected_sound";
	// 选中语速
	public static final String _SELECTED_SPEED = "_selected_speed";
	// 报时音量设置
	public static final String _TIMEKEEPING_NUMBER = "_timekeeping_number";
	// 设置城市广播页
	public static final int _WEATHER_CITY_RESULT_CODE = 1000001;

	/**
	 * Builds the whole screen; the listeners are attached only after the stored state has been
	 * applied to the checkboxes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		context = this;
		session = new SessionAdapter(context);
		// 设置音量键只控制媒体音量
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The title and back button are shared title-bar views, filled in here for this screen.
		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_setting));

		// 展示返回按钮
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 获取各个_资源
		welcome = findViewById(R.id.welcome_layout);
		selected_sound = findViewById(R.id.selected_sound_layout);
		selected_speed = findViewById(R.id.selected_speed_layout);
		timekeeping = findViewById(R.id.timekeeping_layout);
		voice_player = findViewById(R.id.voice_is_player_layout);
		weather = findViewById(R.id.weather_layout);
		weather_voice = findViewById(R.id.weather_voice_layout);
		animation_show = findViewById(R.id.animation_is_show_layout);
		timekeeping_number = findViewById(R.id.timekeeping_number);
		weather_city = findViewById(R.id.weather_city_layout);
		update=findViewById(R.id.update_layout);

		animation_switch = (CheckBox) findViewById(R.id.animation_switch);
		timekeeping_switch = (CheckBox) findViewById(R.id.timekeeping_switch);
		weather_switch = (CheckBox) findViewById(R.id.weather_switch);
		voice_player_switch = (CheckBox) findViewById(R.id.voice_is_player_switch);
		selected_sound_text = (TextView) findViewById(R.id.selected_sound_text);
		selected_speed_text = (TextView) findViewById(R.id.selected_speed_text);
		timekeeping_number_text = (TextView) findViewById(R.id.timekeeping_number_text);
		weather_voice_text = (TextView) findViewById(R.id.weather_voice_text);
		weather_city_text = (TextView) findViewById(R.id.weather_city_text);
		// 注销登录
		signOutBtn = (TextView) findViewById(R.id.btn_cancled);
		// Sign-out and exit both ask for confirmation first; see confirmSignOut and confirmExit.
		signOutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmSignOut();
			}
		});

		// 退出应用
		exitBtn = (TextView) findViewById(R.id.btn_quit);
		exitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});

		// 判断是否是否启动语音播报
		String voice_player_str = "1";
		// Voice playback defaults to on ("1"). If session.get throws, the default stays; if it
		// returns a non-numeric value, parseInt throws and voice_switch stays 1.
		try {
			voice_player_str = session.get(_VOICE_PLAYER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int voice_switch = 1;
		try {
			voice_switch = Integer.parseInt(voice_player_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only 0 and 1 are stored values; any other number leaves the checkbox as the layout
		// defines it. This runs before the change listener is attached, so it does not write back
		// to the session.
		switch (voice_switch) {
		case 0:
			voice_player_switch.setChecked(false);
			break;

		case 1:
			voice_player_switch.setChecked(true);
			break;

		default:
			break;
		}
		// 判断是否是否启动天气提醒
		String weather_player_str = "0";
		// Weather announcements default to off ("0"), with the same fallback path as voice
		// playback.
		try {
			weather_player_str = session.get(_WEATHER_PLAYER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int weather_switch_value = 0;
		try {
			weather_switch_value = Integer.parseInt(weather_player_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (weather_switch_value) {
		case 0:
			weather_switch.setChecked(false);
			break;

		case 1:
			weather_switch.setChecked(true);
			break;

		default:
			break;
		}

		// 判断是否是否启动报时
		String time_player_str = "0";
		// Time announcements also default to off.
		try {
			time_player_str = session.get(_TIMEKEEPING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int time_switch = 0;
		try {
			time_switch = Integer.parseInt(time_player_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (time_switch) {
		case 0:
			timekeeping_switch.setChecked(false);
			break;

		case 1:
			timekeeping_switch.setChecked(true);
			break;

		default:
			break;
		}

		// 判断是否是否启动动画
		String anim_player_str = "1";
		// Animations default to on, for example a missing key gives anim_switch 1 and a checked
		// box.
		try {
			anim_player_str = session.get(_ANIMATION_SWITCH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int anim_switch = 1;
		try {
			anim_switch = Integer.parseInt(anim_player_str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (anim_switch) {
		case 0:
			animation_switch.setChecked(false);
			break;

		case 1:
			animation_switch.setChecked(true);
			break;

		default:
			break;
		}
		// 显示默认声音

		String select_sound_str = "王静";
		// A failed read is ignored here, and the value is checked again with the blank checks
		// below.
		try {
			select_sound_str = session.get(_SELECTED_SOUND);
		} catch (Exception e) {
		}

		// Speed defaults to "6" and is reset to "6" if the read throws, so the seek bar always has
		// a numeric fallback.
		select_speed_str = "6";
		try {
			select_speed_str = session.get(_SELECTED_SPEED);
		} catch (Exception e) {
			select_speed_str = "6";
		}

		// 显示报时优先
		String timekeeping_number_str = "报时优先";
		try {
			timekeeping_number_str = session.get(_TIMEKEEPING_NUMBER);
		} catch (Exception e) {
		}
		// 启动时播报的天气
		String weather__str = "启动时播报";
		try {
			weather__str = session.get(_WEATHER_TIME);
		} catch (Exception e) {
		}
		// 显示播报天气城市
		String weather_city_str = "默认城市";
		try {
			weather_city_str = session.get(_WEATHER_CITY_NAME);
		} catch (Exception e) {
		}

		// 异常初始设置
		if ("".equals(select_sound_str) || select_sound_str == null || "null".equals(select_sound_str)) {
			// Empty, null and the literal text "null" all count as unset and fall back to the
			// defaults.
			select_sound_str = "王静";
		}
		if ("".equals(select_speed_str) || select_speed_str == null || "null".equals(select_speed_str)) {
			select_speed_str = "6";
		}
		if ("".equals(timekeeping_number_str) || timekeeping_number_str == null || "null".equals(timekeeping_number_str)) {
			timekeeping_number_str = "报时优先";
		}
		if ("".equals(weather_city_str) || weather_city_str == null || "null".equals(weather_city_str)) {
			weather_city_str = "默认城市";
		}
		if ("".equals(weather__str) || weather__str == null || "null".equals(weather__str)) {
			weather__str = "启动时播报";
		}

		// 控件初始设置
		selected_sound_text.setText(select_sound_str);
		// All five labels are filled only after the values above have been normalised.
		selected_speed_text.setText(select_speed_str);
		timekeeping_number_text.setText(timekeeping_number_str);
		weather_voice_text.setText(weather__str);
		weather_city_text.setText(weather_city_str);
		// 选择声音监听
		selected_sound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the three voice rows saves its name, updates the label, sets
				// TaxiApp.voice.sound and calls TTSParam to apply it, then closes the dialog. The
				// dialog is declared final so those handlers can dismiss it.
				final AlertDialog soundDialog = new AlertDialog.Builder(context).setTitle("设置声音").create();
				View soundView = LayoutInflater.from(context).inflate(R.layout.sound_dialog, null);
				View wangjing = soundView.findViewById(R.id.wangjing);
				View xiaokun = soundView.findViewById(R.id.xiaokun);
				View zhangnan = soundView.findViewById(R.id.zhangnan);
				wangjing.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						session.set(_SELECTED_SOUND, "王静");
						selected_sound_text.setText("王静");
						TaxiApp.voice.sound = "王静";
						TaxiApp.voice.TTSParam();
						soundDialog.dismiss();
					}
				});

				xiaokun.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						session.set(_SELECTED_SOUND, "小昆");
						selected_sound_text.setText("小昆");
						TaxiApp.voice.sound = "小昆";
						TaxiApp.voice.TTSParam();
						soundDialog.dismiss();
					}
				});

				zhangnan.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						session.set(_SELECTED_SOUND, "张南");
						selected_sound_text.setText("张南");
						TaxiApp.voice.sound = "张南";
						TaxiApp.voice.TTSParam();
						soundDialog.dismiss();
					}
				});

				// The inflated row view must be attached before show() for the choices to appear.
				soundDialog.setView(soundView);
				soundDialog.show();
			}
		});

		// 选择语速监听
		selected_speed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog speedDialog = new AlertDialog.Builder(context).setTitle("设置语速").create();
				View speedView = LayoutInflater.from(context).inflate(R.layout.speed_dialog, null);

				// 设置语速
				final SeekBar speedSeekBar = (SeekBar) speedView.findViewById(R.id.speed_seekbar);
				final TextView speedValue = (TextView) speedView.findViewById(R.id.speed_value);

				// For example, a stored "6" opens the seek bar at progress 6.
				speedSeekBar.setProgress(Integer.parseInt(select_speed_str));
				speedSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Mirrors the seek bar into the label on every move; the OK button later
						// reads this label, not the seek bar.
						speedValue.setText(speedSeekBar.getProgress() + "");
					}
				});

				// Sets the label once before any move, so pressing OK without touching the bar
				// saves the current value.
				speedValue.setText(speedSeekBar.getProgress() + "");
				speedDialog.setView(speedView);
				// OK copies the label text into the screen label, the session and
				// TaxiApp.voice.speed, then calls TTSParam so the engine picks up the new speed.
				speedDialog.setButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 设置语速控件
						selected_speed_text.setText(speedValue.getText());
						// 将语速存入session
						session.set(_SELECTED_SPEED, speedValue.getText().toString());
						// 语音引擎设置语速
						TaxiApp.voice.speed = speedValue.getText().toString();
						TaxiApp.voice.TTSParam();
					}
				});

				// Cancel only closes the dialog; nothing is saved.
				speedDialog.setButton2("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 取消设置
						speedDialog.dismiss();
					}
				});

				speedDialog.show();

			}
		});

		// 报时监听
		timekeeping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick toggles the checkbox, which fires its change listener and saves the
				// new state.
				timekeeping_switch.performClick();
			}
		});
		// 语音播报监听
		voice_player.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				voice_player_switch.performClick();
			}
		});
		// 天气播报监听
		weather.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				weather_switch.performClick();
			}
		});
		// 天气城市设置监听
		weather_city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the city picker with _WEATHER_CITY_RESULT_CODE as the request code; the
				// choice comes back through onActivityResult.
				Intent intent = new Intent();
				intent.setClass(context, WeatherCitySetting.class);
				startActivityForResult(intent, _WEATHER_CITY_RESULT_CODE);
			}
		});
		//软件更新
		update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {   
					// Reads this package's installed versionCode and passes it to
					// Util.checkUpdate; a NameNotFoundException is only logged, and no check runs.
					PackageManager pm =context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				    Util.checkUpdate(TaxiApp.self, pi.versionCode, true);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}   
			}
		});
		// 动画改变监听
		animation_show.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				animation_switch.performClick();
			}
		});

		// 开启报时监听
		timekeeping_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Stores "1" or "0", the same encoding onCreate parses back into the checkbox.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					session.set(_TIMEKEEPING, "1");
				} else {

					session.set(_TIMEKEEPING, "0");
				}

			}
		});
		// 开启天气播报监听
		weather_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Stores "1" or "0" under _WEATHER_PLAYER, the key onCreate reads with a default
				// of "0".
				if (isChecked) {
					session.set(_WEATHER_PLAYER, "1");
				} else {
					session.set(_WEATHER_PLAYER, "0");
				}
			}
		});

		// 动画改变监听
		animation_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					session.set(_ANIMATION_SWITCH, "1");
				} else {
					session.set(_ANIMATION_SWITCH, "0");
				}

				// Called after the new value is written, so it runs with the updated setting; the
				// toast warns that some animations change only after a restart.
				TabAdapter.getAnimSwitch();
				Toast.makeText(context, "修改成功，某些动画需要重启软件生效！", Toast.LENGTH_LONG).show();

			}
		});
		// 语音播报监听
		voice_player_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					session.set(_VOICE_PLAYER, "1");
					// Keeps the in-memory flag TaxiApp.isVoicePlayer in step with the stored
					// value, so the change takes effect without a reload.
					TaxiApp.isVoicePlayer = true;
				} else {
					session.set(_VOICE_PLAYER, "0");
					TaxiApp.isVoicePlayer = false;
				}
			}
		});

	}

	/**
	 * Runs Util.exitKeepHeartbeat only after the user confirms the prompt.
	 */
	protected void confirmExit() {
		Window.confirm(context, "确定退出?", new Callback<Object>() {

			@Override
			public void handle(Object param) {
				Util.exitKeepHeartbeat();
			}
		});
	}

	/**
	 * Signs out, then finishes this screen, but only after the user confirms.
	 */
	protected void confirmSignOut() {
		Window.confirm(context, "确定注销?", new Callback<Object>() {
			@Override
			public void handle(Object param) {
				Util.signOut();
				finish();
			}
		});
	}

	/**
	 * Releases the session when the screen leaves view; any later write must go through a new
	 * adapter.
	 */
	@Override
	protected void onStop() {
		session.close();
		super.onStop();
	}

	/**
	 * Runs after onCreate as well, so the adapter made there is closed and replaced at once. After
	 * onStop it supplies the open adapter the listeners need.
	 */
	@Override
	protected void onResume() {

		session.close();
		session = new SessionAdapter(context);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must equal 1000001, so the picker has to return that value as its result
		// code. Any other result, such as a cancelled picker, is ignored.
		if (requestCode == resultCode && resultCode == _WEATHER_CITY_RESULT_CODE) {

			// onActivityResult runs before onResume, while the adapter is still closed from
			// onStop, so a fresh one is opened before writing.
			session.close();
			session = new SessionAdapter(context);

			// The picker returns the extras "name" and "number". The name is shown and both are
			// stored for the weather feature.
			String cityName = data.getStringExtra("name");
			String cityNumber = data.getStringExtra("number");

			weather_city_text.setText(cityName);
			session.set(_WEATHER_CITY_NAME, cityName);
			session.set(_WEATHER_CITY_NUMBER, cityNumber);
		}
		// Passed to the superclass for every result, handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
