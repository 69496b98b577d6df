// Stand-in for the Baidu SDK's MapController: holds the centre and zoom the app sets on its MapView.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

    GeoPoint center;
    int zoom;
    boolean clickable;

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void enableClick(boolean clickable) {
        this.clickable = clickable;
    }

    /** No animation here: the centre moves at once. */
    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        center = point;
    }
}
