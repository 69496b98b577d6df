/*
 * Takes location fixes from the Baidu location client, uploads a throttled binary position report
 * over UDP, and broadcasts fixes with positive coordinates while storing them on TaxiApp.self. The
 * constructor builds and configures the client. start(cityId) records the city sent in each report
 * and begins updates, and stop() ends them.
 */
package cn.com.bravono.taxi.service;

import android.content.Intent;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocationService implements BDLocationListener {

    private int cityId;

    /**
     * Time of the last UDP upload; starting at 0 makes the first fix upload at once.
     */
    private long preSysTime = 0L;

    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    LocationClient locationClient;

    private MainService mainService;

    public LocationService(MainService mainService) {
        this.mainService = mainService;
        locationClient = new LocationClient(mainService);
        locationClient.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");

        // Asks for a fix every 5000 ms.
        option.setScanSpan(5 * 1000);
        option.disableCache(false);
        locationClient.setLocOption(option);
    }

    public void start(int cityId) {
        this.cityId = cityId;
        locationClient.start();
        locationClient.requestLocation();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        try {
            // Scales degrees to integer millionths, e.g. 39.915 becomes 39915000.
            int lat = (int) (location.getLatitude() * 1E6);
            int lng = (int) (location.getLongitude() * 1E6);
            long sysTime = Calendar.getInstance().getTimeInMillis();

            // Uploads at most once per 10 s, so with 5 s fixes roughly every other fix is sent.
            if ((sysTime - preSysTime) > 10000) {
                preSysTime = sysTime;

                // The payload is longitude, latitude, 255, TaxiState.state and cityId, in that
                // order, each written through SocketUtil.toHH.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                bout.write(SocketUtil.toHH(lng));
                bout.write(SocketUtil.toHH(lat));
                bout.write(SocketUtil.toHH(255));
                bout.write(SocketUtil.toHH(TaxiState.state));
                bout.write(SocketUtil.toHH(cityId));
                MainService.udpChannelService.sendMessage(new SendMsgBean(Const.UDP_LOCATION_UP, bout.toByteArray()));
            }

            // Upload happens above regardless of this check; only fixes with both coordinates
            // above zero are broadcast and stored.
            if (lat > 0 && lng > 0) {
                Intent intent = new Intent("cn.com.bravono.magi.system.location");
                intent.putExtra("time", sysTime);

                intent.putExtra("type", location.getLocType());
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lng);
                intent.putExtra("radius", location.getRadius());

                intent.putExtra("direction", location.getDerect());
                intent.putExtra("speed", location.getSpeed());
                intent.putExtra("satellite", location.getSatelliteNumber());
                TaxiApp.self.lat = lat;
                TaxiApp.self.lng = lng;
                // Only receivers holding this permission get the broadcast.
                mainService.sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceivePoi(BDLocation poiLocation) {

    }

    public void stop() {
        if (locationClient != null) {
            locationClient.stop();
        }
    }
}
