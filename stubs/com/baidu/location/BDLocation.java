// Stand-in for the Baidu location SDK's BDLocation: a position built from an Android Location (none known: type 0, at 0,0).
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

    private static final int TYPE_GPS = 1;
    private static final int TYPE_NONE = 0;
    private static final int TYPE_NETWORK = 2;

    private final Location location;

    BDLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public int getLocType() {
        if (location == null) {
            return TYPE_NONE;
        }
        // Type codes here are 1 for GPS, 2 for network and 0 for none, unlike the SDK's 61 and
        // 161.
        return LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TYPE_GPS : TYPE_NETWORK;
    }

    public float getRadius() {
        return location == null ? 0 : location.getAccuracy();
    }

    public float getDerect() {
        return location == null ? 0 : location.getBearing();
    }

    public float getSpeed() {
        return location == null ? 0 : location.getSpeed();
    }

    public int getSatelliteNumber() {
        return location == null || location.getExtras() == null ? 0 : location.getExtras().getInt("satellites");
    }
}
