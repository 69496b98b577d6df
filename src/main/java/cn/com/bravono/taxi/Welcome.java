/*
 * Launch screen that decides where the app goes next. If the app has already started it goes
 * straight to TabGroup; otherwise it records behaviour and version info, creates a shortcut once,
 * plays a welcome voice and makes sure the bundled city database exists. initData either resumes a
 * known driver or falls back to downloadCity. Resuming means switching on duty, the weather
 * announcement, spread audio, loading the order lists and starting MainService. downloadCity
 * refreshes the city list and then lets jumpMobile choose between registration and the main
 * screen. The handler-posted Runnables updateThread and weatherThread carry out the delayed
 * navigation and voice playback.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.WeatherCityBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.Cities;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.HttpConnection;
import cn.com.bravono.taxi.util.PlatformDiff;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoicePlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Welcome extends BaseActivity {
	/**
	 * Version of the bundled city list: downloadCity reloads R.raw.city when the stored
	 * _CITY_LIST_VERSION is missing or lower, and FileSaveTask stores this value after saving.
	 */
	final int nowVersion = 4;
	
	private Handler handler = new Handler();
	private SessionAdapter session;
	private Context context;
	private int count = 0;
	
	private ImageView logo ;
	
	private Long taxi_id;
	private String city;
	private String cityWeather;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome);
		
		// isStart is set true by updateThread, so relaunching after the main screen has opened
		// skips all startup work.
		if (TaxiApp.isStart) {
			Intent intent = new Intent();
			intent.setClass( Welcome.this, TabGroup.class);
			startActivity(intent);
			finish();
			
		}else{
			BehaviorUtil.upload(true);//上传行为
			
			try {
				
				PackageManager pkg = this.getPackageManager();
				PackageInfo info = pkg.getPackageInfo( this.getPackageName(), 0);
				
				BehaviorUtil.putUserInfo(TaxiState.Driver.id,PlatformDiff.getTypeString(), info.versionName);
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			context = this;
			logo = (ImageView) findViewById(R.id.logo);
			logo.setBackgroundResource( PlatformDiff.getWelcome() );
			session = new SessionAdapter(context);
			
			// The flag is kept as a string, so the shortcut is created only while the stored value
			// is still the default "false", and the flag is then set to "true".
			if(session.get("create_shortcut", "false").equals("false")){
				Util. createShortCut(self, session);
				session.set("create_shortcut", "true");
			}
			
			System.out.println( "进入出租车系统" );
			Log.e("welcome", "进入出租车系统");
			
			
			if(TaxiApp.isVoicePlayer){
				TaxiApp.voice.player( PlatformDiff.getWelComeVoice() );
			}
			
			// Runs before the citys.db check below, so on a first install the database file is
			// copied only after initData returns.
			initData();
			
			if(checkDataBase() == false){
				copyDataBase();
			}
			
			// In test and release builds the screen-off timeout is set to 60000 ms. The getInt
			// call throws SettingNotFoundException when the setting is absent, which skips the
			// write.
			if(Config.isTest() || Config.isRelease()){
				try {
					Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
					Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	
	private void initData(){
		try {
			city = session.get("_CITY_ID");
			taxi_id = TaxiApp.getInstance().getId();
			
			// Resuming needs a stored city id that is not blank and not the text "null", plus a
			// non-null taxi id; otherwise the city list and registration path runs.
			if(city != null && !"".equals(city.trim()) && !"null".equals(city.trim())
					&& !"".equals(taxi_id) && taxi_id != null && !"null".equals(taxi_id)){
				// Resuming a known driver always puts them on duty, which saves STATE_ON and
				// restarts location tracking.
				TaxiState.switchState(self, TaxiState.STATE_ON ); 
				initWeather();
				
				boolean flag = UtilData.canAutoPlaySpreadAudio();
				System.out.println("spread:auto:" + flag);
				if(flag){
					// Polls once a second until neither VoicePlayer nor the media player is busy,
					// so the spread audio does not cut into the welcome voice, then marks auto
					// play as done.
					new Thread() {
						@Override
						public void run() {
							String wavPath = UtilData.getSpreadAudioDecode();
							if(!TextUtils.isEmpty(wavPath) && new File(wavPath).exists()){
								//等待当前语音播放结束
								while(VoicePlayer.isPlayer || TaxiApp.voice.mplayer.isPlaying()){
									SystemClock.sleep(1000);
								}
								System.out.println("spread:play");
								TaxiApp.voice.mp3Player(wavPath);
								UtilData.makeSpreadAudioAuto(false);
							}
						}
					}.start();
				}
				
				// Order lists load off the UI thread. Navigation to TabGroup is posted 500 ms
				// later whether loading succeeded or failed; a failure only shows a toast.
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							TaxiApp.handledList = TaxiApp.bds.reloadHandledListRemote(taxi_id);
							TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
							ETLog.d("Welcome", "pppp:" + TaxiApp.pendingList);
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Welcome.this, "加载订单列表失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
						handler.postDelayed(updateThread, 500);
					}
				}.start();
				
				Intent in = new Intent(this, MainService.class);
				taxi_id = TaxiApp.getInstance().getId();
				in.putExtra("id", taxi_id);
				// Integer.valueOf throws NumberFormatException for a non-numeric city such as
				// "abc", and the outer catch then runs downloadCity().
				in.putExtra("cityId", Integer.valueOf(city));
				startService(in);
				
			}else{
				downloadCity();
			}
		} catch (Exception e) {
			// Any exception in the resume path falls back to the city-list and registration path.
			e.printStackTrace();
			downloadCity();
		}
	}
	
	/**
	 * 跳转到主界面
	 */
	Runnable updateThread ;
	{
		// Marks the app as started so a later Welcome goes directly to TabGroup, then opens the
		// main screen and closes this one.
		updateThread = new Runnable() {

			public void run() {
				TaxiApp.isStart = true;
				Intent intent = new Intent();
				intent.setClass( Welcome.this, TabGroup.class);
				startActivity(intent);
				finish();
		    }
		};  
	}
	
	
	/**
	 * Probes whether citys.db can be opened read-only: an SQLiteException leaves checkDB null and
	 * yields false, and a handle that did open is closed at once.
	 */
	public boolean checkDataBase() {  
        SQLiteDatabase checkDB = null;  
        try {  
            checkDB = SQLiteDatabase.openDatabase(this.context.getDatabasePath("citys.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);  
        } catch (SQLiteException e) {  
            //database does't exist  
        }  
        if (checkDB != null) {  
            checkDB.close();  
        }  
        return checkDB == null ? false : true;  
    }  
    
    /**
     * Copies the citys.db asset into the app's database path in 8192-byte chunks. On an
     * IOException the partial file is deleted, so checkDataBase fails on the next launch and the
     * copy is retried.
     */
    public void copyDataBase() {  
        String databaseFilenames = context.getDatabasePath("citys.db").getPath();  
        FileOutputStream os = null;  
        try {  
            os = new FileOutputStream(databaseFilenames);//得到数据库文件的写入流  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        }  
        InputStream is = null;  
        try {  
            is = this.context.getResources().getAssets().open("citys.db"); //得到数据库文件的数据流  
   
            byte[] buffer = new byte[8192];  
            int count = 0;  
   
            while ((count = is.read(buffer)) > 0) {  
                os.write(buffer, 0, count);  
                os.flush();  
            }  
        } catch (IOException e) {  
            e.printStackTrace();
            new File(databaseFilenames).delete();// 复制不完整的库下次重新复制
        }   
        try {  
            is.close();  
            os.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  
	
	/**
	 * Parses R.raw.city off the UI thread into Cities.City entries and saves them together with
	 * the current list version. onPostExecute then continues with jumpMobile on the UI thread.
	 */
	class FileSaveTask extends AsyncTask<String, String,String>{
		Context context;
		int i = 0;
		String line_str;
		String result;
		FileSaveTask(Context context){
			this.context = context;
		}
		
		@SuppressWarnings("deprecation")
		protected String doInBackground(String... params) {
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.city))); 
			List<Cities.City> list = new ArrayList<Cities.City>(12);
			String[] infos;
			try {
				while ((line_str = bufferedreader.readLine()) != null) {
					this.publishProgress("加载中...");
					
					// Each non-empty line has seven comma-separated fields: id, province, name,
					// lat, lng, simple name and type. For example, "1,P,N,10,20,S,0" gives id 1,
					// lat 10, lng 20 and type 0.
					if(!line_str.equals("")){
						Cities.City city = new Cities.City();
						infos = line_str.split(",");
						city.id = Integer.valueOf(infos[0]);
						city.provice = infos[1];
						city.name = infos[2];
						city.lat = Integer.valueOf(infos[3]);
						city.lng = Integer.valueOf(infos[4]);
						city.cityNameSimple = infos[5];
						city.type = Integer.valueOf(infos[6]);
						list.add(city);
					}
					
				}
				//保存
				if(session != null){
					session.saveCityList(list);
					// The version is written only after the list is saved, so a load that throws
					// leaves the old version in place and is repeated on the next launch.
					session.set("_CITY_LIST_VERSION", String.valueOf(nowVersion));
				}
				
				this.publishProgress("加载完成...");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					bufferedreader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// line_str is null once the read loop ends, and onPostExecute does not use the result.
			return line_str;
		}
		 
        protected void onPostExecute(String result) {  
            super.onPostExecute(result);
            jumpMobile();
        }  
        
        protected void onPreExecute() {  
        	super.onPreExecute();
        }  
        
        @Override  
        protected void onProgressUpdate(String... values) {  
        	super.onProgressUpdate(values[0]);
        }  
	}
	
	
	private void downloadCity(){
		String version = session.get("_CITY_LIST_VERSION");
		// Example: a stored version "3" gives 3 < 4 and the list is reloaded, while "4" goes
		// straight to jumpMobile.
		if(version == null || (Integer.parseInt(version) < nowVersion)){
			FileSaveTask saveCityTask = new FileSaveTask(this);
			saveCityTask.execute("saveCity");
		}else{
			jumpMobile();
		}
	}
	
	private void jumpMobile(){
		// _TAXI_ID is written by the login screen's saveUser. If it is missing no login was saved
		// and the driver is sent to registration; otherwise updateThread opens the main screen.
		String mobile = session.get("_TAXI_ID");
		if(mobile == null ){
			startActivity(new Intent(this, XinJiangRegisterActivity.class));
			finish();
		} else {
			handler.post(updateThread);
		}
	}
	
	
	private void initWeather(){
		// A missing or non-numeric _weather_player value leaves playVoice at 0, so weather is
		// announced only for a positive setting and only before the app has started.
		int playVoice = 0 ;
		try {
			playVoice = Integer.parseInt( session.get("_weather_player") ) ;
		} catch (Exception e) {
		}
		
		//检查天气播报
		if(playVoice > 0 && !TaxiApp.isStart){
			String number = null ; 
			try {
				number = session.get("_weather_city_number");
				// A missing or empty stored weather city number is routed into the catch. There
				// the number is derived from the _SIMPLE entry of the current city's info through
				// Util.getCityIdByCityName.
				if( number == null || "".equals(number) ){
					throw new Exception() ; 
				}
			} catch (Exception  e) {
				HashMap<String, String> citysInfo = session.getCityInfo(city);
				Set<String> keySet = citysInfo.keySet();
				String cityName = null ;
				for (String key : keySet) {
					if("_SIMPLE".equals(key)){
						cityName = citysInfo.get(key);
					}
				}
				
				WeatherCityBean city = Util.getCityIdByCityName(context,cityName);
				number = city.getNumber() ;
			}
			
			
			// The weatherinfo object is joined into one sentence of date, weekday, city, weather,
			// temperature and an index field. weatherThread is then scheduled 2000 ms later, and
			// any JSON error silently drops the announcement.
			new HttpConnection().get("http://m.weather.com.cn/data/" + number + ".html", new HttpConnection.CallbackListener() {
				
				@Override
				public void callBack(String result) {
					try {
						JSONObject jsonObjs = new JSONObject(result).getJSONObject("weatherinfo");
						StringBuffer sb = new StringBuffer();
						sb.append(jsonObjs.getString("date_y")).append("，").append(jsonObjs.getString("week")).append("，");
						sb.append(jsonObjs.getString("city")).append("，");
						sb.append(jsonObjs.getString("weather1")).append("，");
						sb.append("气温：").append(jsonObjs.getString("temp1")).append("，");
						sb.append(jsonObjs.getString("index48_d"));
						cityWeather = sb.toString();
						handler.postDelayed(weatherThread, 2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * 天气播报
	 */
	Runnable weatherThread ;
	{
		// Retries every 500 ms until no voice is playing, then speaks cityWeather and sets
		// VoicePlayer.isPlayer. When voice playback is disabled it stops without rescheduling.
		weatherThread = new Runnable() {

			public void run() {
				if(TaxiApp.isVoicePlayer){
					if(!VoicePlayer.isPlayer && !TaxiApp.voice.mplayer.isPlaying()){
						TaxiApp.voice.player(cityWeather);
						VoicePlayer.isPlayer = true;
						handler.removeCallbacks(weatherThread);
					}else{
						handler.postDelayed(weatherThread, 500);
					}
				}
		    }
		};  
	}
	
	@Override
	protected void onDestroy() {
		// The session is closed and nulled here, and FileSaveTask checks session for null before
		// saving because the task can finish after the activity is destroyed.
		if(session != null){
			//回收资源
			session.close();
			session = null;
		}
		super.onDestroy();
	}
	
	
}
