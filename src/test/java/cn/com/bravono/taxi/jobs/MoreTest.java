/*
 * Exercises the More tab of the main screen and the screens it opens, using Robolectric and the
 * server from AppHost: server menus, fixed web pages, feedback, recommendations, update check and
 * install, promo voice, change account, quit and settings. Each test starts with the server
 * running and ends in end, which finishes activities, clears TaxiState.updating and stops the
 * server. more() logs in and calls tabs(), which prepares the activity group and launches
 * TabGroup. more(TabGroup) then fetches the "more" child and waits until its loading view is GONE,
 * so server menus are in place before a test inspects them. The dialog and toast helpers poll
 * through waitFor instead of asserting at once.
 */
package cn.com.bravono.taxi.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.XinJiangRegisterActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.host.AppHost;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.three.activity.MoreActivity;
import cn.com.bravono.taxi.three.activity.Setting;
import cn.com.bravono.taxi.util.Util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The More tab: server menus, web pages, feedback, recommend, update, promo voice, change account, quit; settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	@After
	public void end() {
		AppHost.finish();
		// TaxiState.updating is static, so without this reset a value set by one test would carry
		// into the next test in the same JVM.
		TaxiState.updating = false; // a new process
		AppHost.stopServer();
	}

	/** the More tab of the main screen of a logged-in driver, once its server menus have loaded */
	private static MoreActivity more() throws Exception {
		// The login has to be in place before the main screen is built.
		AppHost.loggedIn();
		return tabs();
	}

	/**
	 * Builds the main screen without logging in, for tests that have already logged in or started
	 * services themselves.
	 */
	private static MoreActivity tabs() throws Exception {
		AppHost.prepareActivityGroup();
		return more(AppHost.launch(TabGroup.class, new Intent()));
	}

	private static MoreActivity more(TabGroup tabs) throws Exception {
		// The More tab is looked up in TabGroup's LocalActivityManager by the id "more".
		final MoreActivity more = (MoreActivity) tabs.getLocalActivityManager().getActivity("more");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The loading panel turning GONE marks that the server menus have loaded.
				return more.findViewById(R.id.three_custom_panel_loading).getVisibility() == View.GONE;
			}
		});
		return more;
	}

	/** the user presses the first button of the app's dialog on top */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** waits for the app's dialog on top to show the message */
	private static void waitForAlert(final String message) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Requires the dialog to be showing and to carry this exact text, so an older or
				// dismissed dialog does not satisfy the wait.
				return d instanceof AlertDialog && d.isShowing()
						&& message.equals(((TextView) d.findViewById(R.id.alert_message)).getText().toString());
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the most recent toast counts; an earlier toast with the same text does not.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void serverMenusAndWebPages() throws Exception {
		// Two server menus are registered: one naming the Setting class and one naming a web URL.
		AppHost.server.addMenu("设置", 2, Setting.class.getName(), 1);
		AppHost.server.addMenu("活动", 1, "http://127.0.0.1:8080/more/news.html", 2);
		MoreActivity more = more();
		ViewGroup panel = (ViewGroup) more.findViewById(R.id.three_custom_panel);
		// The panel must hold exactly the two server menus, with 活动 first.
		assertEquals(2, panel.getChildCount());
		View first = panel.getChildAt(0);
		assertEquals("活动", ((TextView) first.findViewById(R.id.more_custom_text)).getText().toString());
		first.performClick();
		Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8080/more/news.html", web.getStringExtra("url"));
		// A URL menu opens WebActivity with both its URL and its menu name as the title.
		assertEquals("活动", web.getStringExtra("title"));

		// ids and urls are parallel arrays: the row at index i must open WebActivity with url i.
		int[] ids = { R.id.more_about, R.id.more_cheet, R.id.more_honor, R.id.more_software_info };
		// The software-info page is a bundled asset, not a server page.
		String[] urls = { Config.MORE_ABOUT, Config.MORE_CHEATS, Config.MORE_HONORS, "file:///android_asset/software_info.html" };
		for (int i = 0; i < ids.length; i++) {
			more.findViewById(ids[i]).performClick();
			web = shadowOf(AppHost.app()).getNextStartedActivity();
			assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(urls[i], web.getStringExtra("url"));
		}
	}

	@Test
	public void feedbackNeedsTextAndTheServer() throws Exception {
		more().findViewById(R.id.more_feedback).performClick();
		Activity feedback = AppHost.next();
		EditText info = (EditText) feedback.findViewById(R.id.suggest_info);
		View submit = feedback.findViewById(R.id.suggest_info_subbmit);
		// Submitting with an empty text field gives the "enter content" toast.
		submit.performClick();
		assertEquals("请输入意见内容！", ShadowToast.getTextOfLatestToast());
		info.setText("希望增加夜间模式");
		// With the server stopped, the submit must end with its dialog closed, no new toast and
		// the screen still open.
		AppHost.stopServer();
		submit.performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The latest toast is still the one from the empty submit, so the failed request showed no
		// toast of its own.
		assertEquals("请输入意见内容！", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		// Once the server is back, the same text submits, the thanks toast appears and the screen
		// finishes.
		AppHost.startServer();
		submit.performClick();
		waitForToast("提交成功，感谢您为我们提供意见！");
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void recommendToDriverAndPassenger() throws Exception {
		MoreActivity more = more();
		int[] rows = { R.id.more_recommend_driver, R.id.more_recommend_passenger };
		int[] contents = { R.string.recommend_driver_content, R.string.recommend_passenger_content };
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			Activity screen = AppHost.next();
			EditText mobile = (EditText) screen.findViewById(R.id.recommend_mobile);
			// Ten digits are rejected as a phone number.
			mobile.setText("1391234567");
			screen.findViewById(R.id.recommend_submit).performClick();
			assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
			// Appending i makes eleven digits and a different number each pass: 13912345670, then
			// 13912345671.
			mobile.setText("1391234567" + i);
			screen.findViewById(R.id.recommend_submit).performClick();
			waitForToast(screen.getString(R.string.recommend_success));
			assertTrue(screen.isFinishing());
			// getSentMms().get(i) is the i-th message the server received, so the passes must run
			// in this order. Each entry is the phone number followed by the content string.
			assertArrayEquals(new String[] { "1391234567" + i, screen.getString(contents[i]) },
					AppHost.server.getSentMms().get(i));
		}
	}

	@Test
	public void updateAnswersThenInstalls() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.more_update).performClick();
		// This toast is checked straight after the click, before any server reply.
		assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast());
		// With no update registered, the server answers that this is the latest version.
		waitForAlert("当前已是最新版本");
		// With the server stopped, the check fails and shows the failure alert.
		AppHost.stopServer();
		more.findViewById(R.id.more_update).performClick();
		waitForAlert("检查更新失败，请稍后再试");
		AppHost.startServer();
		// The build's resources.ap_ file supplies bytes for the server to serve; the test only
		// compares those bytes.
		byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		AppHost.server.setUpdate(21, apk);
		more.findViewById(R.id.more_update).performClick();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
		// take it below.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points at must hold exactly the served bytes.
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void promoVoiceIsDownloadedDecodedAndPlayed() throws Exception {
		MoreActivity more = more();
		// The voice row stays hidden on the first build of the main screen.
		assertEquals(View.GONE, more.findViewById(R.id.more_voice).getVisibility());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the promo audio has been downloaded and its path recorded.
				return !UtilData.getSpreadAudio().isEmpty();
			}
		});
		// The stored file must equal the server's welcome.spx byte for byte.
		assertArrayEquals(AppHost.server.getFile("welcome.spx"), Files.readAllBytes(Paths.get(UtilData.getSpreadAudio())));
		more = tabs(); // the next time the main screen is made
		String wav = Util.storePath + "spread.wav";
		// Registers media info for the decoded wav path so the shadow player accepts that data
		// source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(2000, 0));
		more.findViewById(R.id.more_voice).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Playback must have started and the auto-play flag must be cleared.
				return TaxiApp.voice.mplayer.isPlaying() && !UtilData.canAutoPlaySpreadAudio();
			}
		});
		assertEquals(DataSource.toDataSource(wav), shadowOf(TaxiApp.voice.mplayer).getDataSource());
		// The decoded file must begin with the four bytes "RIFF", the WAV container header.
		byte[] riff = Arrays.copyOf(Files.readAllBytes(Paths.get(wav)), 4);
		assertEquals("RIFF", new String(riff, "US-ASCII"));
	}

	@Test
	public void changeAccountLeadsToRegister() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.btn_logout).performClick();
		// Confirms the logout dialog.
		confirm();
		assertTrue(more.getParent().isFinishing());
		// The stored _TAXI_ID must be gone after the account change.
		assertNull(new SessionAdapter(AppHost.app()).get("_TAXI_ID"));
		AlarmManager am = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		// The app schedules an alarm to restart; its PendingIntent's saved intent is replayed on
		// Welcome, which must lead to registration because no driver is stored any more.
		Intent restart = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		AppHost.launch(Welcome.class, restart);
		assertTrue(AppHost.next() instanceof XinJiangRegisterActivity);
	}

	@Test
	public void quitKeepsTheHeartbeat() throws Exception {
		AppHost.loggedIn();
		Intent service = new Intent(AppHost.app(), MainService.class).putExtra("id", AppHost.TAXI_ID)
				.putExtra("cityId", Integer.valueOf(AppHost.CITY_ID));
		// earlier the service was stopped and started again (a change of account)
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1).destroy();
		AppHost.app().startService(service);
		AppHost.startServices();
		MoreActivity more = tabs();
		more.findViewById(R.id.btn_quit).performClick();
		confirm();
		assertTrue(more.getParent().isFinishing());
		// No stopped service may be recorded, so quitting must leave the service running.
		assertNull(shadowOf(AppHost.app()).getNextStoppedService());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				long[] taxi = AppHost.server.getTaxiLocation(AppHost.TAXI_ID);
				// Index 2 of the location record is compared with TaxiState.STATE_OFF; index 3 is
				// a count that must grow with each packet.
				return taxi != null && taxi[2] == TaxiState.STATE_OFF;
			}
		});
		final long packets = AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[3];
		// Advancing 31 seconds and then firing the loop broadcast must produce a new packet, still
		// reporting the off state.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		AppHost.app().sendBroadcast(new Intent("cn.com.bravono.loop")); // the loop's alarm goes off
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[3] > packets;
			}
		});
		assertEquals(TaxiState.STATE_OFF, AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[2]);
	}

	@Test
	public void settingsAreKeptAcrossARestart() throws Exception {
		// The 设置 menu makes three_custom_item open Setting.
		AppHost.server.addMenu("设置", 2, Setting.class.getName(), 1);
		AppHost.loggedIn();
		AppHost.prepareActivityGroup();
		// Launching Welcome for a logged-in driver must lead to TabGroup as the next activity.
		AppHost.launch(Welcome.class, new Intent());
		more((TabGroup) AppHost.next()).findViewById(R.id.three_custom_item).performClick();
		Activity setting = AppHost.next();
		assertTrue(setting instanceof Setting);
		setting.findViewById(R.id.voice_is_player_layout).performClick();
		// One click turns voice playback off.
		assertFalse(TaxiApp.isVoicePlayer);
		setting.findViewById(R.id.selected_sound_layout).performClick();
		// Choosing zhangnan here is checked after the restart as the voice 张南.
		ShadowDialog.getLatestDialog().findViewById(R.id.zhangnan).performClick();
		setting.findViewById(R.id.selected_speed_layout).performClick();
		android.app.AlertDialog speed = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) speed.findViewById(R.id.speed_seekbar)).setProgress(8);
		speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's result update the speed text.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8", ((TextView) setting.findViewById(R.id.selected_speed_text)).getText().toString());
		setting.findViewById(R.id.animation_is_show_layout).performClick();
		assertEquals("修改成功，某些动画需要重启软件生效！", ShadowToast.getTextOfLatestToast());
		setting.findViewById(R.id.weather_layout).performClick();
		setting.findViewById(R.id.weather_city_layout).performClick();
		// The request intent is peeked so it can be handed back with the result; next() then
		// consumes it.
		Intent pick = shadowOf(AppHost.app()).peekNextStartedActivity();
		Activity cities = AppHost.next();
		((EditText) cities.findViewById(R.id.weather_city_edit)).setText("喀什");
		ListView list = (ListView) cities.findViewById(R.id.weather_city_list);
		// populateItems lays out the list's children so that getChildAt(0) exists.
		shadowOf(list).populateItems();
		assertEquals("喀什", ((TextView) list.getChildAt(0).findViewById(R.id.weather_city_name)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(cities.isFinishing());
		// The city screen's result is delivered to Setting by hand, using the saved request
		// intent.
		shadowOf(setting).receiveResult(pick, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("喀什", ((TextView) setting.findViewById(R.id.weather_city_text)).getText().toString());

		SessionAdapter session = new SessionAdapter(AppHost.app());
		assertEquals("1", session.get(Setting._WEATHER_PLAYER));
		assertEquals("0", session.get(Setting._ANIMATION_SWITCH));
		// The stored city number must match the code for the chosen city, 喀什.
		assertEquals("101130901", session.get(Setting._WEATHER_CITY_NUMBER));
		setting.findViewById(R.id.btn_quit).performClick();
		confirm();
		assertTrue(setting.isFinishing());
		// Android starting the app again: a new process, then the application's onCreate
		TaxiApp.isVoicePlayer = true;
		// isVoicePlayer is set back to true first, so finding it false after onCreate shows the
		// value was reloaded from storage.
		TaxiApp.getInstance().onCreate();
		assertFalse(TaxiApp.isVoicePlayer);
		assertEquals("张南", TaxiApp.voice.sound);
		assertEquals("8", TaxiApp.voice.speed);
	}
}
