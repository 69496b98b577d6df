// Stand-in for the Baidu SDK's MapView: a plain View (usable from XML) that holds what the app sets; it draws no map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private boolean traffic;
    private boolean zoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuiltInZoomControls(boolean on) {
        zoomControls = on;
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setTraffic(boolean on) {
        traffic = on;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    /**
     * Empty here; the SDK pauses and resumes its map engine in these calls.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {
        overlays.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("map_zoom", controller.zoom);
        if (controller.center != null) {
            outState.putIntArray("map_center", new int[] { controller.center.getLatitudeE6(),
                    controller.center.getLongitudeE6() });
        }
    }

    public void onRestoreInstanceState(Bundle state) {
        controller.setZoom(state.getInt("map_zoom", controller.zoom));
        int[] center = state.getIntArray("map_center");
        if (center != null) {
            controller.setCenter(new GeoPoint(center[0], center[1]));
        }
    }
}
