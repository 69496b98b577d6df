/*
 * Sets up the process at launch and keeps shared state in static fields: the pending and handled
 * order lists, the BookData store, the voice player and the cache service. onCreate sets self
 * first, because initState and the helpers that follow take it as their context. It then restores
 * the driver id and city from the session, and starts MainService only when both are known. Map
 * and cache resources are released in onTerminate. The cache accessors delegate to
 * LocalPreferences, which exists only after onCreate.
 */
package cn.com.bravono.taxi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import cn.com.bravono.taxi.CrashHandler;
import cn.com.bravono.taxi.LocalPreferences;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.notify.CancelLogicObserver;
import cn.com.bravono.taxi.notify.HandleLogicObserver;
import cn.com.bravono.taxi.notify.SchedulingLogicObserver;
import cn.com.bravono.taxi.receiver.PromptReceiner;
import cn.com.bravono.taxi.service.CacheService;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import com.baidu.mapapi.BMapManager;

import java.util.ArrayList;
import java.util.List;

public class TaxiApp extends Application {
	public static final int GET_ORDER_COUNT = 2;

	private Long id;
	public static CacheService cacheService;
	/**
	 * Integer coordinates that TabAdapter passes to the distance-sorted pending query.
	 */
	public int lng;
	public int lat;
	public static TaxiApp self;
	public static VoicePlayer voice;

	public static boolean oritationPort = true;

	public static List<BookBean> pendingList = new ArrayList<BookBean>();// 待选择列表
	public static List<BookBean> handledList = new ArrayList<BookBean>();// 已选择列表
	public static List<BookBean> newOrderList = new ArrayList<BookBean>();// 新订单列表
	/**
	 * Shared store that builds the sorted order lists assigned to the static list fields.
	 */
	public static BookData bds = new BookData();

	public boolean m_bKeyRight = true;
	public static boolean isVoicePlayer = true; // 系统是否播放声音
	public static int pendingUnreadSize = 0; // 待选订单未读条数
	public static int handledUnreadSize = 0; // 进行中未读条数

	public SessionAdapter session;
	public BMapManager mBMapManager = null;
	public static boolean isStart = false;
	public static int powerCount = 0;
	public static boolean handledHasNewApk;
	private LocalPreferences preferences;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void onCreate() {
		super.onCreate();

		Log.d("App", "App onCreate_start...");
		self = this;
		// Server addresses can be overridden from preferences only in dev or test builds.
		if (Config.isDev() || Config.isTest()) {
			initConfig();
		}

		// prepare states
		initState();
		CrashHandler.getInstance().init(self);
		// Without mounted external storage, files go to the app's internal files directory.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断sdcard是否存在
			Util.storePath = getFilesDir().getAbsolutePath() + "/";
		}
		session = new SessionAdapter(self);
		// Voice stays on unless the stored value is exactly "0"; an unset value leaves it on.
		isVoicePlayer = !"0".equals(session.get("_voice_player"));
		preferences = LocalPreferences.getInstance(this);

		String idStr = session.get("_MOBILE");
		// A stored mobile number overwrites _TAXI_ID, so it takes priority over any earlier id.
		if (idStr != null) {
			session.set("_TAXI_ID", idStr);
		}
		idStr = session.get("_TAXI_ID");
		if (idStr != null) {
			// Long.valueOf throws if the stored id is not numeric, which would stop onCreate.
			setId(Long.valueOf(idStr));
			TaxiState.Driver.id = Long.valueOf(idStr);
		}
		String cityStr = session.get("_CITY_ID");
		if (cityStr != null) {
			TaxiState.Driver.cityId = Integer.valueOf(cityStr);
		}

		// The service receives both values as extras, so it starts only when both exist.
		if (TaxiState.Driver.id != null && TaxiState.Driver.cityId != null) {
			Intent in = new Intent(this, MainService.class);
			in.putExtra("id", TaxiState.Driver.id);
			in.putExtra("cityId", TaxiState.Driver.cityId);
			startService(in);
		}

		voice = new VoicePlayer(getApplicationContext(), session);
		registerReceiver(new PromptReceiner(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); // 只发给注册的接收者

		// orientation
		String ori = session.get("screen_orientation");
		// Only "h" selects landscape; any other or missing value keeps portrait.
		if ("h".equals(ori)) {
			oritationPort = false;
		} else {
			oritationPort = true;
		}

		// init map engine
		initEngineManager(self);

		// Launch the cache service
		cacheService = new CacheService();
		cacheService.start(1000);

		// register a bus for events
		addObservers();
	}

	/**
	 * Each observer is registered under its own order-state-change event name.
	 */
	private void addObservers() {
		// 订单状态变化BUS
		EventBus eb = EventBus.getInstance();
		eb.addObserver("book_state_change_SCHEDULING_LOGIC", new SchedulingLogicObserver());
		eb.addObserver("book_state_change_CANCEL_LOGIC", new CancelLogicObserver());
		eb.addObserver("book_state_change_HANDLE_LOGIC", new HandleLogicObserver());
	}

	private void initState() {
		TaxiState.loadStateFromLocal();//从本地载入状态

		TaxiState.network = Util.checkNet(self);
	}

	/**
	 * Each setting falls back to the current Config value as a string, so a missing key keeps the
	 * default. A non-numeric stored port makes Integer.valueOf throw.
	 */
	private void initConfig() {
		SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
		Config.SERVER_IP = prefs.getString("ip_location", Config.SERVER_IP + "");
		Config.SERVER_TCP_PORT = Integer.valueOf(prefs.getString("tcp_port_location", Config.SERVER_TCP_PORT + ""));
		Config.SERVER_UDP_PORT = Integer.valueOf(prefs.getString("udp_port_location", Config.SERVER_UDP_PORT + ""));
		Config.WEB_SERVER_IP = prefs.getString("ip_web", Config.WEB_SERVER_IP + "");
		Config.recreate();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static TaxiApp getInstance() {
		return self;
	}

	public void initEngineManager(Context context) {
		// The manager is created once and reused if this method is called again.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		// An init failure shows a toast, and start-up continues.
		if (!mBMapManager.init(Config.BAIDU_KEY, null)) {
			Toast.makeText(TaxiApp.this, "BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Fields are set to null after release, so a later null check sees them as gone.
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		if (cacheService != null) {
			cacheService.stop();
			cacheService = null;
		}
	}

	public void saveCacheString(String key, String value) {
		preferences.saveCacheString(key, value);
	}

	public String getCacheString(String key) {
		return preferences.getCacheString(key);
	}

	public int getCacheInt(String key) {
		return preferences.getCacheInt(key);
	}

	public void saveCahceInt(String key, int value) {
		preferences.saveCahceInt(key, value);
	}

	public long getCacheLong(String key) {
		return preferences.getCacheLong(key);
	}

	public void saveCahceLong(String key, long value) {
		preferences.saveCahceLong(key, value);
	}

}
