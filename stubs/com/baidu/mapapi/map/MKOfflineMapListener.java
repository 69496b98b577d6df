// Stand-in for the Baidu SDK's MKOfflineMapListener: told of offline map events (type, then the city id or a count).
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {

    void onGetOfflineMapState(int type, int state);
}
