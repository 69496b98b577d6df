/*
 * Shows one taxi order on a Baidu map, with markers for the taxi, the passenger's pickup point and
 * the destination, a driving route, a button that cycles the camera through those points, and a
 * live-traffic toggle. onCreate reads the order from the intent and then builds the screen in a
 * fixed order: getView creates the map, controller and search service, initMap adds the overlays,
 * initData places the markers, and planRoute may start an asynchronous driving search. The search
 * result comes back through onGetDrivingRouteResult and is painted by drawRoute. While the camera
 * follows the taxi, a registered broadcast receiver moves the taxi marker as location broadcasts
 * arrive.
 */
package cn.com.bravono.taxi.order.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.R;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.BaiduCustomOverlays;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.MapUtil;
import cn.com.bravono.taxi.util.Util;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 订单地图activity
 */
public class OrderMapActivity extends BaseActivity implements MKSearchListener {
	final String TAG = "OrderDetail";
	private Context context;
	private BookBean book;
	private MapController controller;// 地图控制器
	/**
	 * Modes 0 to 2 match the cases in switchLocationMode. The first switch computes (-1 + 1) % 3 =
	 * 0, so the screen opens on the taxi view.
	 */
	private final int LOCATION_MODE_INIT = -1;
	private final int LOCATION_MODE_TAXI = 0;
	private final int LOCATION_MODE_PASSENDER = 1;
	private final int LOCATION_MODE_END = 2;
	private int locationMode = LOCATION_MODE_INIT;
	/**
	 * Zoom level applied once to the controller in getView.
	 */
	private int zoom = 18;

	private MapView mapView;
	private View mapLocationOpt;
	BaiduCustomOverlays locationOverlay = null;// 自定义图层
	GraphicsOverlay graphicsOverlay = null;// 路线图层
	Drawable taxiDrawble = null;
	Drawable passengerDrawble = null;
	Drawable endDrawble = null;
	MKSearch mSearch;// 路线搜索服务
	RouteOverlay routeOverlay;// 路线覆盖物
	Handler handler = null;
	private Button trafficBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// The handler must exist before getView, because getView posts the delayed first mode
		// switch to it.
		handler = new Handler();
		setContentView(R.layout.order_map);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this;

		// Without an order the activity finishes at once. None of the map setup or receiver
		// registration happens, which is why the lifecycle methods check mapView for null and
		// onDestroy guards the unregister call.
		book = (BookBean) getIntent().getSerializableExtra("order");
		if (book == null) {
			Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Order matters here: initMap needs mapView, initData needs the overlay and drawables
			// from initMap, and planRoute needs the mSearch that getView creates.
			getView();
			initMap();
			initData();
			// The cast applies to the getDistance result before the integer division by 1000. A
			// result of 199999 gives 199 and plans a route, while 200000 gives 200 and skips it.
			int dis = (int)Util.getDistance(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat,
					book.getStartLongitude().intValue(), book.getStartLatitude().intValue())/1000;
			if (dis < 200) {
				planRoute();
			}
			
			// The static flag limits offline-map setup to the first order screen opened in the
			// process.
			if (!TaxiState.offlineNotify) {
				MapUtil.initOfflineMap(self, controller, handler);
				TaxiState.offlineNotify = true;			
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.com.bravono.magi.system.location");
			// Registering with a permission means only senders holding that permission can deliver
			// location broadcasts here.
			registerReceiver(broadcastReceiver, intentFilter,
					"cn.com.bravono.taxi.permission.book", null);
		}
	}

	/**
	 * 地图初始化
	 */
	private void initMap() {
		// 显示图层
		taxiDrawble = getResources().getDrawable(R.drawable.map_taxi_overlay);
		passengerDrawble = getResources().getDrawable(
				R.drawable.map_passenger_overlay);
		endDrawble = getResources().getDrawable(R.drawable.map_end_overlay);
		// The taxi drawable is only the overlay's default marker; each item added later sets its
		// own marker.
		locationOverlay = new BaiduCustomOverlays(taxiDrawble);
		mapView.getOverlays().add(locationOverlay);// 选点图层
		graphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(graphicsOverlay);// 路线图层
		mapView.setLongClickable(true);
	}

	/**
	 * 规划路线
	 */
	private void planRoute() {
		// In state 5 the route runs from the app's current location to the pickup point; in any
		// other state it runs from pickup to destination. A zero in any coordinate skips the
		// search, and a skipped search leaves no route on the map.
		if (book.getBookState() == 5) {
			if (TaxiApp.getInstance().lat != 0
					&& TaxiApp.getInstance().lng != 0
					&& book.getStartLatitude() != 0
					&& book.getStartLongitude() != 0) {
				MKPlanNode stNode = new MKPlanNode();
				stNode.pt = new GeoPoint(TaxiApp.getInstance().lat,
						TaxiApp.getInstance().lng);
				MKPlanNode enNode = new MKPlanNode();
				enNode.pt = new GeoPoint(book.getStartLatitude(), book
						.getStartLongitude());
				mSearch.drivingSearch(null, stNode, null, enNode);
			}
		} else {
			if (book.getEndLatitude() != 0 && book.getEndLongitude() != 0
					&& book.getStartLatitude() != 0
					&& book.getStartLongitude() != 0) {
				MKPlanNode stNode = new MKPlanNode();
				stNode.pt = new GeoPoint(book.getStartLatitude(), book
						.getStartLongitude());
				MKPlanNode enNode = new MKPlanNode();

				enNode.pt = new GeoPoint(book.getEndLatitude(), book
						.getEndLongitude());
				mSearch.drivingSearch(null, stNode, null, enNode);
			}
		}
	}

	/**
	 * 获取界面控件
	 */
	private void getView() {
		mapView = (MapView) findViewById(R.id.list_item_detail_map);
		mapView.setBuiltInZoomControls(true);
		controller = mapView.getController();
		controller.setZoom(zoom);
		controller.enableClick(true);
		// 启动搜索服务
		mSearch = new MKSearch();
		// Registers this activity as the listener, so every search result arrives in the onGet
		// callbacks below. This requires the application's map manager to be initialised already.
		mSearch.init(TaxiApp.self.mBMapManager, this);
		// 地图切换
		mapLocationOpt = findViewById(R.id.list_item_detail_map_opt);
		mapLocationOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLocationMode();
				// Logs the mode after the switch, so the value recorded is the new one.
				BehaviorUtil.putAction("6001", locationMode);
			}
		});

		// 延迟后执行地图初始化事件
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switchLocationMode();
			}
		}, 1000);
		
		// 实时交通
		trafficBtn = (Button) findViewById(R.id.list_item_detail_traffic);
		// Restores the traffic setting last stored in TaxiState; mapView is already set, so it
		// takes effect.
		setTraffic(TaxiState.traffic);
		trafficBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmTraffic();
				BehaviorUtil.putAction("6002", TaxiState.traffic);
			}
		});
	}

	/**
	 * 切换地图位置
	 */
	private void switchLocationMode() {
		// Cycles 0 to 1 to 2 and back to 0.
		locationMode = (locationMode + 1) % 3;
		GeoPoint point = null;
		int resId = 0;
		switch (locationMode) {
		case LOCATION_MODE_TAXI:
			// 车辆位置
			point = new GeoPoint(TaxiApp.self.lat, TaxiApp.self.lng);
			resId = R.drawable.map_taxi;
			break;
		case LOCATION_MODE_PASSENDER:
			// 乘客位置
			point = new GeoPoint(book.getStartLatitude(), book
					.getStartLongitude());
			resId = R.drawable.map_passenger;
			break;
		case LOCATION_MODE_END:
			// 目的地位置
			point = new GeoPoint(book.getEndLatitude(), book.getEndLongitude());
			resId = R.drawable.map_end;
			break;
		}
		// Both E6 values must be positive before the camera moves, so an order with no destination
		// (0, 0) leaves the map where it is. Only the destination mode warns the user. The button
		// image changes in every case.
		if (point != null && point.getLatitudeE6() > 0
				&& point.getLongitudeE6() > 0) {
			// 移动到所选位置
			controller.animateTo(point);
		} else if (locationMode == LOCATION_MODE_END) {
			Toast.makeText(self, "终点地址未知", Toast.LENGTH_SHORT).show();
		}
		mapLocationOpt.setBackgroundResource(resId);
	}

	/**
	 * 确认实时交通
	 */
	protected void confirmTraffic() {
		// Turning traffic on waits for the user to confirm in a dialog and only then runs the
		// callback. Turning it off happens at once.
		if (!TaxiState.traffic) {
			Window.confirm(self, "实时交通功能将会消耗大量流量，是否确认打开？",
					new Callback<Object>() {
						@Override
						public void handle(Object param) {
							setTraffic(true);
						}
					});
		} else {
			setTraffic(false);
		}
	}

	/**
	 * Keeps the map, the shared TaxiState flag and the button background in step. It does nothing
	 * before mapView exists.
	 */
	private void setTraffic(boolean state) {
		if (mapView != null) {
			mapView.setTraffic(state);
			TaxiState.traffic = state;
			if (state) {
				trafficBtn.setBackgroundResource(R.drawable.traffic_bg_on);
			} else {
				trafficBtn.setBackgroundResource(R.drawable.traffic_bg_off);
			}
		}
	}

	private void initData() {
		// The pickup marker needs only one positive coordinate, while the destination and taxi
		// markers need both. Only the taxi point recentres the map.
		if (book.getStartLatitude() > 0 || book.getStartLongitude() > 0) {
			// 显示乘客位置
			GeoPoint pPoint = new GeoPoint(book.getStartLatitude(),
					book.getStartLongitude());
			addLocationOverLay(pPoint, passengerDrawble, "passenger");

		}

		if (book.getEndLatitude() > 0 && book.getEndLongitude() > 0) {
			// 显示目的地位置
			GeoPoint pPoint = new GeoPoint(book.getEndLatitude(), book
					.getEndLongitude());
			addLocationOverLay(pPoint, endDrawble, "end");
		}

		if (TaxiApp.self.lat > 0 && TaxiApp.self.lng > 0) {
			// 显示出租车位置
			GeoPoint tPoint = new GeoPoint(TaxiApp.self.lat, TaxiApp.self.lng);
			addLocationOverLay(tPoint, taxiDrawble, "taxi");
			// 显示到屏幕中点
			controller.setCenter(tPoint);
		}
	}

	@Override
	protected void onPause() {
		// The map view is told about each pause and resume. The null checks cover the early-finish
		// path when no order was passed.
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mapView != null) {
			mapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onDestroy() {
		// Map and search resources are released before super.onDestroy. Unregistering throws if
		// the receiver was never registered, as on the early-finish path, so the exception is
		// caught.
		if (mapView != null) {
			mapView.destroy();
		}
		if (mSearch != null) {
			mSearch.destory();
		}
		super.onDestroy();
		// 卸载广播接收器
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按键响应，从启动入口进入时按下返回键回到欢迎界面
	 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Applies only when the screen was launched with isStart set to "true". Back then opens
		// the welcome screen, finishes this one and reports the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& "true".equalsIgnoreCase(getIntent().getStringExtra("isStart"))) {
			// 回到主界面
			Intent intent = new Intent();
			intent.setClass(context, Welcome.class);
			startActivity(intent);
			finish();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 画路线
	 * 
	 * @param route
	 */
	private void drawRoute(MKRoute route) {
		// Keeps a single route overlay: the existing one is removed, refilled and added again, so
		// a new result replaces the old route instead of adding a second one.
		if (routeOverlay != null) {
			mapView.getOverlays().remove(routeOverlay);
			routeOverlay.setData(route);
			mapView.getOverlays().add(routeOverlay);
		} else {
			routeOverlay = new RouteOverlay(this, mapView);
			routeOverlay.setData(route);
			mapView.getOverlays().add(routeOverlay);
		}
		mapView.refresh();
	}

	/**
	 * 在地图上显示点
	 * 
	 * @param point
	 * @param drawable
	 * @param title
	 */
	private void addLocationOverLay(GeoPoint point, Drawable drawable,
			String title) {
		// The title doubles as the snippet and is the key the receiver later passes to
		// getItemByTitle("taxi").
		OverlayItem item = new OverlayItem(point, title, title);
		item.setMarker(drawable);
		locationOverlay.addItem(item);
	}

	/*
	 * 广播接收器
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Only the taxi-follow mode reacts, so in the pickup or destination views location
				// updates change neither the marker nor the camera. Missing extras default to 0,
				// giving a point at (0, 0).
				if (intent.getAction().equals("cn.com.bravono.magi.system.location")) {
					// 车辆定位信息
					if (locationMode == LOCATION_MODE_TAXI) {
						Long time = intent.getLongExtra("time", 0);
						int lat = intent.getIntExtra("latitude", 0);
						int lng = intent.getIntExtra("longitude", 0);
						int satellite = intent.getIntExtra("satellite", 0);
						float radius = intent.getFloatExtra("radius", 0);
						float direction = intent.getFloatExtra("direction", 0);
						float speed = intent.getFloatExtra("speed", 0);
						GeoPoint tPoint = new GeoPoint(lat, lng);
						OverlayItem lastT = locationOverlay
								.getItemByTitle("taxi");
						// The first fix adds the taxi marker; later fixes move it only when the
						// point differs, which avoids needless refreshes. The camera follows in
						// every case.
						if (lastT == null) {
							addLocationOverLay(tPoint, taxiDrawble, "taxi");
							mapView.refresh();
						} else {
							if (!tPoint.equals(lastT.getPoint())) {
								locationOverlay.setPostionByTitle("taxi",
										taxiDrawble, tPoint.getLatitudeE6(),
										tPoint.getLongitudeE6());
								mapView.refresh();
							}
						}
						controller.animateTo(tPoint);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The callbacks that only print a marker belong to searches this screen never starts.
	 */
	@Override
	public void onGetAddrResult(MKAddrInfo arg0, int arg1) {
		System.out.println(">>>>>>0");

	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		System.out.println(">>>>>>1");
	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		System.out.println(">>>>>>2");
		// Draws the first route of the first plan. If the result has no plan or route, the
		// exception is caught and printed, and the map keeps whatever route it had.
		if (result != null) {
			try {
				drawRoute(result.getPlan(0).getRoute(0));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetPoiDetailSearchResult(int index, int error) {
		System.out.println(">>>>>>3");
	}

	@Override
	public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
		System.out.println(">>>>>>4");

	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		System.out.println(">>>>>>5");

	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		System.out.println(">>>>>>6");
		// planRoute starts only driving searches; this branch draws a transit result the same way
		// if one arrives.
		if (result != null) {
			try {
				drawRoute(result.getPlan(0).getRoute(0));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
		System.out.println(">>>>>>7");

	}
}
