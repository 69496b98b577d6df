/*
 * Runs the taxi app under Robolectric against AppHost's dispatch-server replacement and checks
 * work done off screen: the weather read aloud at start, the behaviour log upload, throttled
 * location reports, the battery, boot and network receivers, the clock-skew prompt, the crash log
 * and the binary patch routine. Each test gets a fresh server in server(), and end() finishes
 * activities, stops the server and resets TaxiApp.isStart, so start-up state does not carry into
 * the next test. A default uncaught-exception handler set once before any test plays Android's
 * part, and the crash test checks that crashes still reach it.
 */
package cn.com.bravono.taxi.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.host.AppHost;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.three.activity.Feedback;
import cn.com.bravono.taxi.three.activity.Setting;
import cn.com.bravono.taxi.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Start-up weather, behaviour log, location and clock checks, receivers, crash log, native patch. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/** Android's own handler of uncaught exceptions, there before the app starts */
	static final Throwable[] killed = new Throwable[1];
	/**
	 * Records the last uncaught Throwable in killed[0] instead of ending the process, so a test
	 * can see that a crash was handed on.
	 */
	static final Thread.UncaughtExceptionHandler RUNTIME = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread t, Throwable e) {
			killed[0] = e;
		}
	};

	@BeforeClass
	public static void runtime() {
		// Installed before any test starts the app, so it is the default in place whenever the app
		// first looks for one.
		Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
	}

	@Before
	public void server() throws Exception {
		AppHost.startServer();
	}

	@After
	public void end() {
		AppHost.finish();
		AppHost.stopServer();
		TaxiApp.isStart = false; // a new process
		// Reinstalls RUNTIME because a test that started the app may have replaced the default
		// handler, and the next test must begin from the same handler.
		Thread.setDefaultUncaughtExceptionHandler(RUNTIME);
	}

	/**
	 * Carries the taxi id as a long and the city id boxed as an Integer, so the service reads the
	 * same extra types as when Welcome starts it.
	 */
	private static Intent serviceAsWelcomeStartsIt() {
		return new Intent(AppHost.app(), MainService.class).putExtra("id", AppHost.TAXI_ID)
				.putExtra("cityId", Integer.valueOf(AppHost.CITY_ID));
	}

	/**
	 * Peeks rather than takes, so the started intent stays queued for the caller to read or drop.
	 */
	private static void waitForActivity() throws Exception {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
			}
		});
	}

	@Test
	public void weatherIsSpokenAtStart() throws Exception {
		AppHost.launch(Welcome.class, new Intent()); // a new install: the city list and citys.db
		waitForActivity();
		shadowOf(AppHost.app()).getNextStartedActivity(); // the register screen
		AppHost.loggedIn();
		// Switches the weather announcement on; the session stores the setting as the string "1".
		new SessionAdapter(AppHost.app()).set(Setting._WEATHER_PLAYER, "1");
		Map<String, String> weather = new HashMap<String, String>();
		weather.put("city", "乌鲁木齐");
		weather.put("weather1", "晴转多云");
		weather.put("temp1", "3℃~-5℃");
		weather.put("index48_d", "天气寒冷，注意保暖。");
		AppHost.server.setWeather("101130101", weather);
		// spoken collects each phrase handed to speech; the second one must end with the city,
		// weather, 气温 and advice joined by full-width commas, and only that suffix is checked.
		final List<String> spoken = AppHost.spoken();
		AppHost.launch(Welcome.class, new Intent());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spoken.size() == 2;
			}
		});
		assertTrue(spoken.get(1), spoken.get(1).endsWith("，乌鲁木齐，晴转多云，气温：3℃~-5℃，天气寒冷，注意保暖。"));
	}

	@Test
	public void behaviourLogIsUploadedAtStart() throws Exception {
		Activity feedback = AppHost.launch(Feedback.class, new Intent());
		feedback.findViewById(R.id.suggest_info_subbmit).performClick(); // action 9001
		// The log sits in the app's private files directory; waiting for it shows the click was
		// written before Welcome triggers the upload.
		final File log = AppHost.app().getFileStreamPath("behavior.log");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return log.exists();
			}
		});
		AppHost.launch(Welcome.class, new Intent());
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Done only when the server holds an uploaded behaviour log and the local file no
				// longer mentions 9001, so the entry was both sent and cleared locally.
				return AppHost.server.getFileNames().contains(uploaded()) && !new String(Files.readAllBytes(log.toPath()),
						StandardCharsets.UTF_8).contains("9001");
			}
		});
		assertTrue(new String(AppHost.server.getFile(uploaded()), StandardCharsets.UTF_8).contains("\"menuId\":9001"));
	}

	/**
	 * Name of the first file under logs/ ending in behavior.log, or null while none has arrived,
	 * which keeps the poll above false.
	 */
	private static String uploaded() {
		for (String name : AppHost.server.getFileNames()) {
			if (name.startsWith("logs/") && name.endsWith("behavior.log")) {
				return name;
			}
		}
		return null;
	}

	@Test
	public void locationIsSentAtMostEveryTenSeconds() throws Exception {
		AppHost.loggedIn();
		final LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// The first fix is set before the service starts, so the first report can carry it.
		shadowOf(manager).simulateLocation(location(43.825592, 87.616848));
		AppHost.app().startService(serviceAsWelcomeStartsIt());
		AppHost.startServices();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				long[] taxi = AppHost.server.getTaxiLocation(AppHost.TAXI_ID);
				// The server keeps coordinates as degrees times one million, longitude at index 0
				// and latitude at index 1: 87.616848 is stored as 87616848.
				return taxi != null && taxi[0] == 87616848;
			}
		});
		long first = System.currentTimeMillis();
		assertEquals(43825592, AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[1]);
		shadowOf(manager).simulateLocation(location(43.8, 87.6));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[0] == 87600000;
			}
		});
		// The second fix may only reach the server at least 10 s of real time after the first;
		// index 3 of the record is expected to read 2 after the second report.
		assertTrue(System.currentTimeMillis() - first >= 10000);
		assertEquals(2, AppHost.server.getTaxiLocation(AppHost.TAXI_ID)[3]);
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void batteryBootAndNetworkReceivers() throws Exception {
		final List<String> spoken = AppHost.spoken();
		// Sent sticky, so a receiver registered later still sees the full-battery state.
		AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_FULL));
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spoken.contains("已经充电完成，可以断开电源了") && spoken.contains("正在为手机充电");
			}
		});
		spoken.clear();
		// Another full-battery change, this time with a temperature; the 500 ms idle gives any
		// repeated announcement time to be queued.
		AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra("status", BatteryManager.BATTERY_STATUS_FULL).putExtra("temperature", 300));
		AppHost.idleFor(500);
		assertFalse(spoken.contains("已经充电完成，可以断开电源了")); // said once, not at each battery change

		// Before login, boot must bring up Welcome; after loggedIn the same broadcast must instead
		// start the service with the taxi id and load set to true.
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the receiver on the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Welcome.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
		AppHost.loggedIn();
		AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent boot = shadowOf(AppHost.app()).peekNextStartedService();
		assertEquals(AppHost.TAXI_ID, boot.getLongExtra("id", 0));
		assertTrue(boot.getBooleanExtra("load", false));
		AppHost.startServices();

		final boolean[] changed = new boolean[1];
		EventBus.getInstance().addObserver("net_change", new EventObserver() {
			public void update(Object data) {
				changed[0] = true;
			}
		});
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is made a disconnected mobile one before the broadcast, so the
		// receiver must post net_change, clear TaxiState.network and show the failure toast.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);
		assertFalse(TaxiState.network);
		assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clockOffByTenMinutesAsksToSetTheTime() throws Exception {
		// Server clock 11 minutes ahead, just over the ten minutes the test name refers to, so the
		// service's time check must raise the alert.
		AppHost.server.setClockOffset(11 * 60000L);
		AppHost.loggedIn();
		AppHost.app().startService(serviceAsWelcomeStartsIt());
		AppHost.startServices();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && d.isShowing();
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("信息提示", ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
		// The positive button is a layout, and its label is the button_layout_text child inside
		// it.
		TextView set = (TextView) dialog.getButton(DialogInterface.BUTTON_POSITIVE).findViewById(R.id.button_layout_text);
		assertEquals("设置", set.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(AppHost.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void crashIsLoggedThenHandedOn() throws Exception {
		final IllegalStateException crash = new IllegalStateException("崩溃测试");
		// Thrown on another thread so it goes to the default uncaught handler instead of failing
		// the test thread; join makes killed[0] and the crash file ready to read.
		Thread worker = new Thread() {
			public void run() {
				throw crash;
			}
		};
		worker.start();
		worker.join();
		assertSame(crash, killed[0]);
		// Crash files are named crash_ and kept in Util.storePath; every match is concatenated
		// because there may be more than one.
		File[] logs = new File(Util.storePath).listFiles();
		String text = "";
		for (File f : logs) {
			if (f.getName().startsWith("crash_")) {
				text += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
		}
		assertTrue(text, text.contains("java.lang.IllegalStateException: 崩溃测试"));
	}

	@Test
	public void nativePatchRebuildsTheNewFileAndRefusesACorruptPatch() throws Exception {
		File dir = AppHost.app().getCacheDir();
		// Fixed seeds give the same files on every run: the target keeps old's first 50000 bytes
		// at 0 and its last 50000 at 60000, with 10000 new bytes between them.
		byte[] old = new byte[100000];
		new Random(7).nextBytes(old);
		byte[] target = new byte[110000]; // the old one with a new part in the middle
		new Random(8).nextBytes(target);
		System.arraycopy(old, 0, target, 0, 50000);
		System.arraycopy(old, 50000, target, 60000, 50000);
		File oldFile = new File(dir, "old.apk"), newFile = new File(dir, "new.apk"), patch = new File(dir, "apk.patch");
		Files.write(oldFile.toPath(), old);
		Files.write(newFile.toPath(), target);
		// Needs the bsdiff tool on the PATH; inheritIO shows its output, and exit code 0 means the
		// patch was written.
		Process bsdiff = new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath()).inheritIO().start();
		assertEquals(0, bsdiff.waitFor());
		// Deleted so the patch routine has to write new.apk itself.
		newFile.delete();
		// patch is private and static, so it is called by reflection with the old, new and patch
		// paths; 0 means success.
		Method method = Util.class.getDeclaredMethod("patch", String.class, String.class, String.class);
		method.setAccessible(true);
		assertEquals(0, method.invoke(null, oldFile.getPath(), newFile.getPath(), patch.getPath()));
		assertArrayEquals(target, Files.readAllBytes(newFile.toPath()));
		byte[] corrupt = Files.readAllBytes(patch.toPath());
		// Flipping bits in one byte in the middle must make the patch routine return nonzero.
		corrupt[corrupt.length / 2] ^= 0x55;
		Files.write(patch.toPath(), corrupt);
		assertNotEquals(0, method.invoke(null, oldFile.getPath(), newFile.getPath(), patch.getPath()));
	}
}
