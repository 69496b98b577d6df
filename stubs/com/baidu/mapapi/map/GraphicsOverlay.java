// Stand-in for the Baidu SDK's GraphicsOverlay: a layer for drawn shapes on a MapView (the app adds none).
package com.baidu.mapapi.map;

public class GraphicsOverlay extends Overlay {

    public GraphicsOverlay(MapView mapView) {
    }
}
