/*
 * Checks MainService's repeating loop over pending orders, which runs on an alarm. loopAfter
 * advances the shadow clock, then fires every scheduled alarm whose intent carries the loop
 * action. sent() waits for a broadcast with a given action. The test books one order expiring a
 * second later and one 30 minutes out, runs the loop, and expects a timeout broadcast naming only
 * the first. It then shifts the default time zone so the date changes and expects a state-change
 * broadcast on the next run.
 */
package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static cn.com.bravono.taxi.jobs.OrdersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.host.ShadowWorkerSleep;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** MainService's minute loop over the pending orders; a class of its own: the loop runs once per app process. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkerSleep.class)
public class OrderTimeoutTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@AfterClass
	public static void down() {
		stopServer();
	}

	@After
	public void end() {
		finish();
	}

	/** time passes, then the loop's repeating alarm goes off */
	static void loopAfter(long ms) {
		// The clock moves first, so the loop sees the later time when its alarm fires.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if ("cn.com.bravono.loop".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(a);
			}
		}
	}

	static Intent sent(final String action) throws Exception {
		// A one-slot array, because the lambda cannot assign a local; the last matching broadcast
		// seen wins, and the wait ends once any is found.
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i : shadowOf(app()).getBroadcastIntents()) {
				if (action.equals(i.getAction())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void theMinuteSweepDropsExpiredOrdersAndTellsOfADayChange() throws Exception {
		TabGroup main = onDuty();
		long expired = order("startAddress", "过期单", "useTime", "" + (System.currentTimeMillis() + 1000));
		order("startAddress", "未过期单", "inMinutes", "30");
		ListView list = (ListView) main.findViewById(R.id.one_single_listview);
		waitFor(() -> "2".equals(tab1()));
		// Real time passes the first order's use time, which was one second after booking.
		Thread.sleep(1200);
		TimeZone zone = TimeZone.getDefault();
		try {
			// The default time zone is global to the JVM, hence the restore in finally.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			loopAfter(31000); // the first run, 30 s after the service started
			assertArrayEquals(new long[] { expired }, sent("cn.com.bravono.taxi.book.timeout").getLongArrayExtra("ids"));
			waitFor(() -> "1".equals(tab1()) && list.getAdapter().getCount() == 1);
			assertEquals("未过期单", text(list, 0));
			// 26 hours east: the date moves on by the next run
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
			loopAfter(60000);
			sent("cn.com.bravono.taxi.book.state_change");
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
