package cn.com.bravono.taxi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.service.MainService;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

/**
 * Host: what Android does around the app under Robolectric — the dispatch server replacement on
 * this machine's Config ports, starting the activities and services the app asks for, and time
 * passing on the main looper while the app's worker threads run.
 */
public class AppHost {
	public static DispatchServer server;
	public static final long TAXI_ID = 650100123L;
	public static final String CITY_ID = "650100";
	private static List<ComponentController<?, ?>> started = new ArrayList<ComponentController<?, ?>>();

	public static DispatchServer startServer() throws Exception {
		server = new DispatchServer(Config.SERVER_TCP_PORT, Config.SERVER_UDP_PORT, 8080, 80, 123);
		server.start();
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** hidden ActivityThread state LocalActivityManager needs on SDK 35 */
	public static void prepareActivityGroup() throws Exception {
		Class<?> at = Class.forName("android.app.ActivityThread");
		Object thread = at.getMethod("currentActivityThread").invoke(null);
		at.getMethod("getSystemContext").invoke(thread);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		started.add(controller);
		return controller.setup().get();
	}

	/** a driver registered on the server, stored in the session as the register screen stores it */
	public static void loggedIn() throws Exception {
		new UtilData().regist(TAXI_ID, CITY_ID, "乌鲁木齐市", "张师傅", String.valueOf(TAXI_ID), "13912345678",
				"天山出租公司", "新A12345", null, null, 255);
		SessionAdapter session = new SessionAdapter(app());
		session.set("_TAXI_ID", String.valueOf(TAXI_ID));
		session.set("_TAXI_PHONE", "13912345678");
		session.set("_TAXI_COMPANY", "天山出租公司");
		session.set("_TAXI_NAME", "张师傅");
		session.set("_TAXI_NUMBER", "新A12345");
		session.set("_TAXI_DRIVINGPERMIT", String.valueOf(TAXI_ID));
		session.set("_CITY_ID", CITY_ID);
		session.set("_CITY_NAME", "乌鲁木齐市");
		session.close();
		TaxiApp.getInstance().setId(TAXI_ID);
		TaxiState.Driver.id = TAXI_ID;
		TaxiState.Driver.cityId = Integer.valueOf(CITY_ID);
	}

	/** Android ending the process: activities and services destroyed, the app's static state gone */
	public static void finish() {
		for (ComponentController<?, ?> c : started) {
			try {
				if (c instanceof ActivityController) {
					((ActivityController<?>) c).pause().stop().destroy();
				} else {
					((ServiceController<?>) c).destroy();
				}
			} catch (Throwable e) {
				// already finished by the app
			}
		}
		started.clear();
		EventBus.getInstance().destory();
		TaxiState.Driver.id = null;
		TaxiState.Driver.cityId = null;
		TaxiApp.pendingList = new ArrayList<cn.com.bravono.taxi.bean.BookBean>();
		TaxiApp.handledList = new ArrayList<cn.com.bravono.taxi.bean.BookBean>();
		TaxiApp.newOrderList.clear();
		TaxiApp.isStart = false;
	}

	/** waits for the app to start an activity, then starts it as Android would */
	@SuppressWarnings("unchecked")
	public static Activity next() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app()).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(app()).getNextStartedActivity();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** runs the services the app started */
	public static MainService startServices() {
		MainService service = null;
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent);
			started.add(controller);
			service = controller.create().startCommand(0, 1).get();
		}
		return service;
	}

	/** lets the main looper's clock run with real time while worker threads work, until the condition holds */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static void idleFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}
}
