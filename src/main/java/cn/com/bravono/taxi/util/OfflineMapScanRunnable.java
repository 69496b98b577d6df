/*
 * Runs MapUtil.scanOffLineMap with the stored context and map controller. The offline map init
 * thread posts it to the UI handler once the file moves are done.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;

import com.baidu.mapapi.map.MapController;

class OfflineMapScanRunnable implements Runnable {

    private final Context ctx;
    private final MapController controller;

    OfflineMapScanRunnable(Context ctx, MapController controller) {
        this.ctx = ctx;
        this.controller = controller;
    }

    @Override
    public void run() {
        MapUtil.scanOffLineMap(ctx, controller);
    }

}
