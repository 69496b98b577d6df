package cn.com.bravono.taxi.jobs;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.XinJiangRegisterActivity;
import cn.com.bravono.taxi.four.activity.MeActivity;
import cn.com.bravono.taxi.three.activity.MoreActivity;
import cn.com.bravono.taxi.host.AppHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
		ShadowLog.stream = System.out;
		AppHost.launcher();
		Activity next = AppHost.next();
		assertTrue(next instanceof XinJiangRegisterActivity);
		assertTrue(SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("citys.db").getPath(), null, SQLiteDatabase.OPEN_READONLY).isOpen());
	}

	@Test
	public void driverReachesTabGroup() throws Exception {
		ShadowLog.stream = System.out;
		AppHost.loggedIn();
		AppHost.prepareActivityGroup();
		AppHost.launcher();
		TabGroup tabs = (TabGroup) AppHost.next();
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertTrue(tabs.getLocalActivityManager().getActivity("me") instanceof MeActivity);
		assertTrue(tabs.getLocalActivityManager().getActivity("more") instanceof MoreActivity);
		tabs.findViewById(R.id.tab4).performClick();
		assertEquals(3, pager.getCurrentItem());
	}
}
