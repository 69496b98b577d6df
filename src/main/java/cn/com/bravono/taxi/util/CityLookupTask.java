/*
 * Looks up a city name for a map point on its own thread by sending a getCityByLocation JSON
 * action to the server through TcpClient, then reports back on the main looper. A success or error
 * runnable is posted first, and a completion runnable is posted from finally. Because all of them
 * go to the same looper, the callback sees handle or error, then complete.
 */
package cn.com.bravono.taxi.util;

import android.os.Handler;
import android.os.Looper;

import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.TcpClient;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONObject;

class CityLookupTask extends Thread {

    private final GeoPoint point;
    private final Callback callback;
    private final int sessionId;

    CityLookupTask(GeoPoint point, Callback callback, int sessionId) {
        this.point = point;
        this.callback = callback;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        JSONObject actionJson = new JSONObject();
        try {
            actionJson.put("action", "geoCodingAction");
            actionJson.put("method", "getCityByLocation");
            // Coordinates are sent as integer microdegrees from the E6 getters, so 39.9 degrees is
            // sent as 39900000.
            actionJson.put("lat", point.getLatitudeE6());
            actionJson.put("lng", point.getLongitudeE6());
            // The request id is fixed at 1 here, while reverse geocoding passes through the
            // caller's id.
            String city = TcpClient.sendActionString(1L, actionJson);
            new Handler(Looper.getMainLooper()).post(new CityLookupSuccessRunnable(callback, sessionId, city));
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new CityLookupErrorRunnable(callback, e));
        } finally {
            new Handler(Looper.getMainLooper()).post(new CityLookupCompleteRunnable(callback));
        }
    }

}
