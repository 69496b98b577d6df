/*
 * Asks the server for an address at a map point on a background thread by sending a
 * getAddressByLocation JSON action through TcpClient with the caller's id. The reply string, or
 * the caught exception, is posted to the main looper. A completion runnable is then posted from
 * finally, so the callback sees handle or error, then complete.
 */
package cn.com.bravono.taxi.util;

import android.os.Handler;
import android.os.Looper;

import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.TcpClient;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import org.json.JSONObject;

class ReverseGeocodeTask extends Thread {

    private final GeoPoint point;
    private final Long id;
    private final Callback callback;
    private final int sessionId;

    ReverseGeocodeTask(GeoPoint point, Long id, Callback callback, int sessionId) {
        this.point = point;
        this.id = id;
        this.callback = callback;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        JSONObject actionJson = new JSONObject();
        try {
            actionJson.put("action", "geoCodingAction");
            actionJson.put("method", "getAddressByLocation");
            // Latitude and longitude are sent as integer microdegrees, so 31.23 degrees is sent as
            // 31230000.
            actionJson.put("lat", point.getLatitudeE6());
            actionJson.put("lng", point.getLongitudeE6());
            // Unlike the city lookup, this passes the caller's id through to the request.
            String result = TcpClient.sendActionString(id, actionJson);
            new Handler(Looper.getMainLooper()).post(new ReverseGeocodeSuccessRunnable(callback, sessionId, result));
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new ReverseGeocodeErrorRunnable(callback, e));
        } finally {
            new Handler(Looper.getMainLooper()).post(new ReverseGeocodeCompleteRunnable(callback));
        }
    }
}
