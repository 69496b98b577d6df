/*
 * Drives the app in Robolectric from its launcher against a server that AppHost starts once for
 * the class and stops after all tests, with AppHost.finish after each test. Each test first sets
 * the state it needs (a logged-in user, session values, the activity group). It then takes the
 * first screen from AppHost.launcher and each screen that screen opens from AppHost.next. Finally
 * it checks which activities appear, the tab pager's pages and how Config's server settings
 * change.
 */
package cn.com.bravono.taxi.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import cn.com.bravono.taxi.ConfigActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.XinJiangRegisterActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.four.activity.MeActivity;
import cn.com.bravono.taxi.host.AppHost;
import cn.com.bravono.taxi.three.activity.MoreActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@BeforeClass
	public static void server() throws Exception {
		AppHost.startServer();
	}

	@AfterClass
	public static void stop() {
		AppHost.stopServer();
	}

	@After
	public void end() {
		AppHost.finish();
	}

	@Test
	public void freshInstallReachesRegister() throws Exception {
		assertTrue(AppHost.launcher() instanceof Welcome);
		// With nothing stored, the welcome screen moves straight on to registration.
		assertTrue(AppHost.next() instanceof XinJiangRegisterActivity);
		// the city table for the weather copied from the assets
		SQLiteDatabase citys = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("citys.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// openDatabase throws when the file cannot be opened, so getting to this close is the
		// whole check; no row is read.
		citys.close();
	}

	@Test
	public void driverReachesTabGroup() throws Exception {
		// Both preparations come before launcher, so the welcome screen finds a logged-in user and
		// goes to the tabs.
		AppHost.loggedIn();
		AppHost.prepareActivityGroup();
		AppHost.launcher();
		TabGroup tabs = (TabGroup) AppHost.next();
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		tabs.findViewById(R.id.tab4).performClick();
		// tab4 selects page index 3, the last of the four pages, because pages count from 0.
		assertEquals(3, pager.getCurrentItem());
		Activity me = tabs.getLocalActivityManager().getActivity("me");
		Activity more = tabs.getLocalActivityManager().getActivity("more");
		assertTrue(me instanceof MeActivity && more instanceof MoreActivity);
		// Each embedded activity's decor view is a direct child of the pager, so every tab page is
		// a whole activity window.
		assertSame(pager, me.getWindow().getDecorView().getParent());
		assertSame(pager, more.getWindow().getDecorView().getParent());
	}

	@Test
	public void driverWithoutCityLeavesTheSplash() throws Exception {
		// an older version's driver: TaxiApp carries its _MOBILE over to _TAXI_ID, no city stored
		SessionAdapter session = new SessionAdapter(AppHost.app());
		session.set("_TAXI_ID", "650100123");
		session.close();
		// The session is written after the app object already exists, so the same id is also set
		// on the running instance.
		TaxiApp.getInstance().setId(650100123L);
		AppHost.prepareActivityGroup();
		AppHost.launcher();
		// Even with no city stored, the splash screen moves on to the tabs.
		assertTrue(AppHost.next() instanceof TabGroup);
	}

	@Test
	public void serverAddressSettingTakesEffectAtNextStart() throws Exception {
		AppHost.launcher();
		// A long click on the header of the screen after the launcher opens the server settings.
		AppHost.next().findViewById(R.id.headView).performLongClick();
		ConfigActivity config = (ConfigActivity) AppHost.next();
		assertEquals(Config.SERVER_IP, ((TextView) config.findViewById(R.id.config_ip)).getText().toString());
		((TextView) config.findViewById(R.id.config_tcp_port)).setText("70000");
		// 70000 is outside the 0 to 65535 port range, so the save is refused with the
		// config_error_port toast and the screen stays open.
		config.findViewById(R.id.config_save).performClick();
		assertEquals(config.getString(R.string.config_error_port), ShadowToast.getTextOfLatestToast());
		((TextView) config.findViewById(R.id.config_ip)).setText("localhost");
		((TextView) config.findViewById(R.id.config_tcp_port)).setText("9190");
		((TextView) config.findViewById(R.id.config_udp_port)).setText("9191");
		((TextView) config.findViewById(R.id.config_web)).setText("localhost:8180");
		config.findViewById(R.id.config_save).performClick();
		assertTrue(config.isFinishing());
		// Saving finishes the screen but leaves the running settings alone; they still hold the
		// earlier address.
		assertEquals("127.0.0.1", Config.SERVER_IP);
		try {
			TaxiApp.getInstance().onCreate(); // the next start
			assertEquals("localhost", Config.SERVER_IP);
			assertEquals(9190, Config.SERVER_TCP_PORT);
			assertEquals(9191, Config.SERVER_UDP_PORT);
			assertEquals("http://localhost:8180", Config.HTTP_SERVER_IP);
		} finally {
			// These static fields are shared by every test in the JVM, so they are reset even when
			// an assert fails. recreate comes last, after all the fields are set.
			Config.SERVER_IP = "127.0.0.1";
			Config.SERVER_TCP_PORT = 9090;
			Config.SERVER_UDP_PORT = 9091;
			Config.WEB_SERVER_IP = "127.0.0.1:8080";
			Config.recreate();
		}
	}
}
