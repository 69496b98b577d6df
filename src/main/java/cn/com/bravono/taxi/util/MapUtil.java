/*
 * Entry points for map work: starting background threads for reverse geocoding and city lookup,
 * and setting up offline maps. initOfflineMap starts a thread that moves map data files and then
 * posts scanOffLineMap to the UI handler. scanOffLineMap creates the shared offline map, registers
 * a listener that broadcasts download progress, and starts a download for the session's city when
 * none is installed. downloadOfflineMap depends on mOffline, which scanOffLineMap sets, so it must
 * not be called before a scan.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Callback;

import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MapUtil {

    /**
     * Formats numbers to two decimal places, so 0.5 becomes "0.50".
     */
    public static final DecimalFormat percentFormate = new DecimalFormat("0.00");
    /**
     * Shared by scanOffLineMap, its listener and downloadOfflineMap. It is replaced by a new
     * instance on every scan call.
     */
    private static MKOfflineMap mOffline;
    
    /**
     * Maps each city name passed to downloadOfflineMap to the offline map city id whose download
     * was started.
     */
    public static HashMap<String,Integer> cityIdName = new HashMap<String,Integer>(); 

    public static void reverseGeocode(int sessionId, Long id, GeoPoint point, Callback<Object> callback) {
        ReverseGeocodeTask task = new ReverseGeocodeTask(point, id, callback, sessionId);
        task.start();
    }

    /**
     * The id argument is not forwarded, because CityLookupTask always sends a fixed id.
     */
    public static void getCityByLocation(int sessionId, Long id, GeoPoint point, Callback<Object> callback) {
        CityLookupTask task = new CityLookupTask(point, callback, sessionId);
        task.start();
    }

    public static double[] coordinateFromBaiduToGaode(double lat, double lng) {
        double[] latlng = { lat, lng };
        return latlng;
    }

    public static double[] coordinateFromGaodeToBaidu(double lat, double lng) {
        double[] latlng = { lat, lng };
        return latlng;
    }

    public static void initOfflineMap(Context ctx, MapController controller, Handler uiHandler) {
        OfflineMapInitTask offlineMapInitTask = new OfflineMapInitTask(uiHandler, ctx, controller);
        offlineMapInitTask.start();
    }

    public static void scanOffLineMap(final Context ctx, MapController controller) {
        mOffline = new MKOfflineMap();
        mOffline.init(controller, new MKOfflineMapListener() {

            @Override
            public void onGetOfflineMapState(int type, int state) {
                switch (type) {
                // For download updates, state is the city id used to fetch update info. The
                // broadcast carries the city name under "title" and the percentage under
                // "progress".
                case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
                    MKOLUpdateElement update = mOffline.getUpdateInfo(state);
                    if (update != null) {
                        Log.d("MapUtil", String.format("download:%s : %d%%", update.cityName, update.ratio));
                        Intent downloadIntent = new Intent("co.com.bravono.cn.offlinemap.download");
                        downloadIntent.putExtra("title",update.cityName);
                        downloadIntent.putExtra("progress",update.ratio);
                        ctx.sendBroadcast(downloadIntent);
                        // When a download reaches 100 percent, a toast reports one installed map
                        // and scan runs again.
                        if(update.ratio == 100){
                            Toast.makeText(ctx, "成功安装1个离线地图", Toast.LENGTH_LONG).show();
                            mOffline.scan();
                        }
                    }
                }
                    break;
                case MKOfflineMap.TYPE_NEW_OFFLINE:
                    System.out.println("OFFLINE_TYPE_NEW_OFFLINE");
                    // For new offline packages, state holds the count found, and the toast appears
                    // only when that count is positive.
                    if(state > 0){
                        Toast.makeText(ctx, "成功安装"+state+"个离线地图", Toast.LENGTH_LONG).show();
                    }
                    break;
                case MKOfflineMap.TYPE_VER_UPDATE: {
                    mOffline.getUpdateInfo(state);
                }
                    break;
                }
            }
        });
        mOffline.scan();
        
        // true once an offline map of the current city is fully installed
        boolean installed = false;
        // The session city name must be non-null and at least two characters long, because
        // substring(0, 2) throws otherwise.
        String cityName = TaxiApp.self.session.get("_CITY_NAME");
        ArrayList<MKOLUpdateElement> list = mOffline.getAllUpdateInfo();
        if(list != null){
            for(MKOLUpdateElement em:list){
                // Only the first two characters are compared, so a session city of "Hangzhou"
                // matches any entry whose name contains "Ha".
                if(em.cityName.contains(cityName.substring(0, 2))){
                    // Only entries with status 4 mark the city as installed. Any other status
                    // leaves installed false, which leads to a download.
                    if(em.status == 4){
                        installed = true;
                    }
                }
            }
        }
        if(!installed){
            downloadOfflineMap(cityName);
        }
    }
    
    public static void downloadOfflineMap(String cityName){
        ArrayList<MKOLSearchRecord> arr = mOffline.searchCity(cityName);
        // A download starts only when the search returns exactly one match; zero or several
        // matches start nothing. The city id is recorded in cityIdName before the download starts.
        if (arr != null && arr.size() == 1) {
            MapUtil.cityIdName.put(cityName, arr.get(0).cityID);
            mOffline.start(arr.get(0).cityID);
        }
    }
}
