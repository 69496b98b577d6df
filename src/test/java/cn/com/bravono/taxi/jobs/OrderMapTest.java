package cn.com.bravono.taxi.jobs;

import static cn.com.bravono.taxi.host.AppHost.*;
import static cn.com.bravono.taxi.jobs.OrderDetailTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.custom.BaiduCustomOverlays;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.host.AppHost;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.order.activity.OrderMapActivity;
import cn.com.bravono.taxi.service.MainService;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 订单地图: 出租车/乘客/终点标记, 路线 (200 公里内), 实时交通, 出租车实时位置, 离线地图 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderMapTest {

	@Before
	public void login() throws Exception {
		startServer();
		loggedIn();
		// Granted before MainService starts, so the app's location permission check passes when it
		// asks for GPS positions.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app().startService(new Intent(app(), MainService.class).putExtra("id", TAXI_ID).putExtra("cityId", 650100));
		startServices();
		at(43.81, 87.61);
		// The app keeps latitude as an integer in millionths of a degree, so 43.81 shows up as
		// 43810000; the wait confirms the simulated position reached TaxiApp.self before any test
		// runs.
		waitFor(() -> TaxiApp.self.lat == 43810000);
	}

	@After
	public void end() {
		AppHost.finish();
		stopServer();
		// TaxiState flags are static and outlive a test, so they are reset here to keep one test's
		// traffic or offline setting out of the next.
		TaxiState.offlineNotify = false;
		TaxiState.traffic = false;
	}

	/** where the phone's GPS puts the taxi */
	private static void at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the position to the GPS listeners registered with the shadow
		// LocationManager, which is how a move reaches the running app.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	private static OrderMapActivity map(String... kv) throws Exception {
		// With no pairs the order takes the server's defaults, which showsMarkersAndRoute expects
		// at 43.80, 87.60 for the passenger and 43.78, 87.62 for the end.
		long id = order(kv);
		// Assigned to this taxi first, so the detail screen opens on an accepted order.
		server.takeOrder(id, TAXI_ID);
		OrderDetail d = open(OrderDetail.class, handled(id));
		((HeadView) d.findViewById(R.id.headView)).getRightBut().performClick();
		// The click starts the map screen; any other activity here fails the cast with
		// ClassCastException.
		return (OrderMapActivity) next();
	}

	private static MapView view(OrderMapActivity m) {
		return (MapView) m.findViewById(R.id.list_item_detail_map);
	}

	private static <T extends Overlay> T overlay(OrderMapActivity m, Class<T> cls) {
		// Returns the first overlay of the requested class, or null when the map holds none; tests
		// use the null to show a route was not drawn.
		for (Overlay o : view(m).getOverlays()) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		return null;
	}

	private static GeoPoint marker(OrderMapActivity m, String title) {
		// If the markers overlay is missing or no item has that title, this throws
		// NullPointerException instead of returning a point.
		return overlay(m, BaiduCustomOverlays.class).getItemByTitle(title).getPoint();
	}

	/** first in order: the offline map engine keeps what it downloaded for the whole process */
	@Test
	public void downloadsOfflineMapOnFirstOpen() throws Exception {
		File sdk = Environment.getExternalStorageDirectory();
		// Puts a city data file under BaiduMap; the wait below expects the same file to appear
		// under BaiduMapSDK once the map has opened.
		new File(sdk, "BaiduMap/vmp/h").mkdirs();
		new File(sdk, "BaiduMap/vmp/h/wulumuqi_1.dat_svc").createNewFile();
		map();
		waitFor(() -> new File(sdk, "BaiduMapSDK/vmp/h/wulumuqi_1.dat_svc").exists());
		// Passes when a download broadcast reports progress 100; the first such intent decides,
		// and its title must be the city name.
		waitFor(() -> {
			for (Intent i : shadowOf(app()).getBroadcastIntents()) {
				if ("co.com.bravono.cn.offlinemap.download".equals(i.getAction()) && i.getIntExtra("progress", 0) == 100) {
					return "乌鲁木齐市".equals(i.getStringExtra("title"));
				}
			}
			return false;
		});
		assertTrue(ShadowToast.showedToast("成功安装1个离线地图"));
	}

	@Test
	public void showsMarkersAndRoute() throws Exception {
		OrderMapActivity m = map();
		// GeoPoint takes millionths of a degree: passenger and end come from the order's defaults,
		// the taxi from the position set in login().
		assertEquals(new GeoPoint(43800000, 87600000), marker(m, "passenger"));
		assertEquals(new GeoPoint(43780000, 87620000), marker(m, "end"));
		assertEquals(new GeoPoint(43810000, 87610000), marker(m, "taxi"));
		// The route appears later than the markers, so it is awaited rather than asserted at once.
		waitFor(() -> overlay(m, RouteOverlay.class) != null);

		// a passenger over 200 km away: no route; nor a destination to show
		OrderMapActivity far = map("startLat", "39470000", "startLng", "75990000", "endLat", "0", "endLng", "0");
		// There is nothing to wait for, so the test idles 1.5 s to give a route time to appear
		// before asserting that none did.
		idleFor(1500);
		assertNull(overlay(far, RouteOverlay.class));
		assertNull(overlay(far, BaiduCustomOverlays.class).getItemByTitle("end"));
		far.findViewById(R.id.list_item_detail_map_opt).performClick();
		far.findViewById(R.id.list_item_detail_map_opt).performClick();
		// The toast for the unknown end address is expected after the second click on the option
		// button.
		assertEquals("终点地址未知", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followsTheTaxiAndTogglesTraffic() throws Exception {
		OrderMapActivity m = map();
		// Lets the screen run 1.2 s before the taxi moves, so the move arrives as a live update.
		idleFor(1200);
		at(43.82, 87.63);
		// The taxi marker must follow the new position: 43.82, 87.63 becomes 43820000, 87630000.
		waitFor(() -> marker(m, "taxi").equals(new GeoPoint(43820000, 87630000)));

		m.findViewById(R.id.list_item_detail_traffic).performClick();
		// Turning traffic on first asks about heavy data use; TaxiState.traffic is set only once
		// that dialog is confirmed, while turning it off below needs no dialog.
		ok(dialogSaying("实时交通功能将会消耗大量流量，是否确认打开？"));
		assertTrue(TaxiState.traffic);
		m.findViewById(R.id.list_item_detail_traffic).performClick();
		assertFalse(TaxiState.traffic);
	}
}
