/*
 * Builds the "more" screen: a fixed set of rows that open web pages, activities or confirmation
 * dialogs, plus a panel of menu rows fetched at runtime. onCreate wires the fixed rows to the
 * shared onClick, and the voice row is shown only when the spread-audio file exists on disk.
 * getRemoteMenu inflates one row per MenuBean, stores the bean in the row's tag and routes its
 * clicks through onClick to handleCustomClick, which acts on the bean's action type. Most fixed
 * rows also record a numeric behaviour code.
 */
package cn.com.bravono.taxi.three.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.datas.MenuData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.io.File;
import java.util.List;

/**
 * 用于显示应用的设置信息
 *		
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.three);

		initView();
		initData();
	}

	private void initData() {

		getRemoteMenu();
	}

	private void initView() {

		findViewById(R.id.more_software_info).setOnClickListener(this);
		findViewById(R.id.more_about).setOnClickListener(this);
		findViewById(R.id.more_cheet).setOnClickListener(this);
		findViewById(R.id.more_feedback).setOnClickListener(this);
		findViewById(R.id.more_honor).setOnClickListener(this);
		findViewById(R.id.more_recommend_driver).setOnClickListener(this);
		findViewById(R.id.more_recommend_passenger).setOnClickListener(this);
		findViewById(R.id.more_update).setOnClickListener(this);
		findViewById(R.id.more_voice).setOnClickListener(this);
		findViewById(R.id.btn_quit).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);

		
		// 语音推送的样式处理
		String audio = UtilData.getSpreadAudio();
		if (!TextUtils.isEmpty(audio) && new File(audio).exists()) {
			findViewById(R.id.more_voice).setVisibility(View.VISIBLE);
			findViewById(R.id.more_voice_line).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.more_voice).setVisibility(View.GONE);
			findViewById(R.id.more_voice_line).setVisibility(View.GONE);
			// With the voice row hidden, the driver-recommendation row takes the top-rounded
			// background in its place.
			findViewById(R.id.more_recommend_driver).setBackgroundResource(R.drawable.corner_top_bg);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.more_about) {
			BehaviorUtil.putAction(10001);
			Intent intent = new Intent(self, WebActivity.class);
			intent.putExtra("url", Config.MORE_ABOUT);
			intent.putExtra("title", getString(R.string.menu_about));
			startActivity(intent);
		} else if (v.getId() == R.id.more_cheet) {
			BehaviorUtil.putAction(10002);
			Intent intent = new Intent(self, WebActivity.class);
			intent.putExtra("url", Config.MORE_CHEATS);
			intent.putExtra("title", getString(R.string.menu_cheat));
			startActivity(intent);
		} else if (v.getId() == R.id.more_feedback) {
			BehaviorUtil.putAction(10003);
			Intent intent = new Intent(self, Feedback.class);
			startActivity(intent);
		} else if (v.getId() == R.id.more_honor) {
			BehaviorUtil.putAction(10004);
			Intent intent = new Intent(self, WebActivity.class);
			intent.putExtra("url", Config.MORE_HONORS);
			intent.putExtra("title", getString(R.string.menu_honor));
			startActivity(intent);
		} else if (v.getId() == R.id.more_recommend_driver) {
			BehaviorUtil.putAction(10005);
			Intent intent = new Intent(self, RemTaxiActiviy.class);
			startActivity(intent);
		} else if (v.getId() == R.id.more_recommend_passenger) {
			BehaviorUtil.putAction(10006);
			Intent intent = new Intent(self, RemPassengerActiviy.class);
			startActivity(intent);
		} else if (v.getId() == R.id.more_update) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				// Records the installed version code and name, joined by a comma, before asking
				// for an update check.
				BehaviorUtil.putAction(10007, pi.versionCode + "," + pi.versionName);
				Util.checkUpdate(TaxiApp.self, pi.versionCode, true);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.more_voice) {
			BehaviorUtil.putAction(10008);
			// Playback runs off the UI thread because it may wait, polling once a second, until
			// VoicePlayer.isPlayer turns false. Throwable is caught so a failure only prints a
			// trace.
			new Thread() {
				@Override
				public void run() {
					try {
						String wavPath = UtilData.getSpreadAudioDecode();
						if (!TextUtils.isEmpty(wavPath) && new File(wavPath).exists()) {
							while (VoicePlayer.isPlayer) {
								SystemClock.sleep(1000);
							}
							TaxiApp.voice.mp3Player(wavPath);
							// Called only after a decoded file was found and handed to the player;
							// if the file is missing nothing is played and this is skipped.
							UtilData.makeSpreadAudioAuto(false);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (v.getId() == R.id.three_custom_item) {
			// Every runtime menu row shares this id; the MenuBean stored as its tag in
			// getRemoteMenu picks the action.
			handleCustomClick((MenuBean)v.getTag());
		} else if (v.getId() == R.id.btn_logout) {
			Window.confirm(self, "您确定要更换帐号吗?", new Callback<Object>() {
				@Override
				public void handle(Object param) {
					// The behaviour code is logged only after the user confirms; cancelling does
					// nothing.
					BehaviorUtil.putAction(10009);
					Util.signOut();
				}
			});
		} else if (v.getId() == R.id.btn_quit) {
			Window.confirm(self, "您确定要退出应用吗?", new Callback<Object>() {
				@Override
				public void handle(Object param) {
					BehaviorUtil.putAction(10010);
					Util.exitKeepHeartbeat();
				}
			});
		} else if (v.getId()==R.id.more_software_info) {
			Intent intent  = new Intent(self,WebActivity.class);
			// A page bundled in the APK's assets, opened in the same WebActivity as the remote
			// pages.
			String uri = "file:///android_asset/software_info.html";
			intent.putExtra("url", uri);
			intent.putExtra("title", getString(R.string.menu_software_info));
			startActivity(intent);
		}
	}

	private void getRemoteMenu() {

		// Filled asynchronously below. It is shown only when at least one menu item arrives and
		// hidden on any error.
		final ViewGroup customPanel = (ViewGroup) findViewById(R.id.three_custom_panel);

		new MenuData().getMenuList(new LoadCallback<List<MenuBean>>() {
			@Override
			public void handle(List<MenuBean> param) {
				try {
					// A null list makes size() throw as well, so both null and empty end up in
					// error(), which hides the panel.
					if (param.size() <= 0) {
						throw new ETException("没有动态菜单");
					}
					customPanel.setVisibility(View.VISIBLE);

					for (int i = 0; i < param.size(); i++) {
						MenuBean menuBean = param.get(i);
						View child = LayoutInflater.from(self).inflate(R.layout.three_listitem_custom, null);
						child.setTag(menuBean);
						child.setOnClickListener(MoreActivity.this);
						TextView tv = (TextView) child.findViewById(R.id.more_custom_text);
						// Rounded corners follow each row's position: one item gets corner_bg;
						// with three items the rows get top, middle and bottom backgrounds.
						if (param.size() == 1) {
							tv.setBackgroundResource(R.drawable.corner_bg);
						} else if (i == 0) {
							tv.setBackgroundResource(R.drawable.corner_top_bg);
						} else if (i == (param.size() - 1)) {
							tv.setBackgroundResource(R.drawable.corner_bottom_bg);
						} else {
							tv.setBackgroundResource(R.drawable.corner_middle_bg);
						}
						tv.setText(menuBean.getName());

						// 如果是最后一个菜单，不显示线
						if (i == (param.size() - 1)) {
							child.findViewById(R.id.more_custom_line).setVisibility(View.GONE);
						}
						customPanel.addView(child);
					}

				} catch (Throwable e) {
					// Any failure while building rows goes to the same error path, which hides the
					// whole panel, including rows already added.
					error(e);
				}
			}

			@Override
			public void error(Throwable e) {
				super.error(e);
				customPanel.setVisibility(View.GONE);
			}

			public void complete() {
				// The loading indicator is hidden in complete, so it is cleared after both the
				// success and the error paths.
				findViewById(R.id.three_custom_panel_loading).setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Action types other than 1, 2 or 3 do nothing. Type 2 with a null action is skipped.
	 * Exceptions such as a missing activity class are caught and printed, so a bad menu entry
	 * cannot crash the screen.
	 */
	protected void handleCustomClick(MenuBean menu) {
		try {
			// 1: web page, 2: activity class name, 3: local callback
			switch (menu.getActionType()) {
			case 1:
				Intent intent = new Intent(self,WebActivity.class);
				intent.putExtra("url",menu.getAction());
				intent.putExtra("title",menu.getName());
				startActivity(intent);
				break;
			case 2:
				String action = menu.getAction();
				if(action!=null){
					intent = new Intent();
					intent.setComponent(new ComponentName(self,action));
					startActivity(intent);
				}
				break;
			case 3:
				if(menu.getCallback()!=null){
					// The callback receives this activity as its argument.
					menu.getCallback().handle(self);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
