/*
 * On a background thread, moves .dat_svc offline map files from the BaiduMap folders on external
 * storage into the matching BaiduMapSDK folders, for each of the h, m and l subdirectories. It
 * then posts an offline map scan to the UI handler, so the scan runs only after the moves are
 * done.
 */
package cn.com.bravono.taxi.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.baidu.mapapi.map.MapController;

class OfflineMapInitTask extends Thread {

    private final Handler uiHandler;
    private final Context ctx;
    private final MapController controller;

    OfflineMapInitTask(Handler uiHandler, Context ctx, MapController controller) {
        this.uiHandler = uiHandler;
        this.ctx = ctx;
        this.controller = controller;
    }

    @Override
    public void run() {
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String sourceH = absolutePath + "/BaiduMap/vmp/h";
        String destH = absolutePath + "/BaiduMapSDK/vmp/h";
        String sourceM = absolutePath + "/BaiduMap/vmp/m";
        String destM = absolutePath + "/BaiduMapSDK/vmp/m";
        String sourceL = absolutePath + "/BaiduMap/vmp/l";
        String destL = absolutePath + "/BaiduMapSDK/vmp/l";
        // Each folder is moved only when Util.hasFile reports a file with that suffix.
        if (Util.hasFile(sourceH, ".dat_svc")) {
            Util.moveFile(sourceH, destH, ".dat_svc");
        }
        if (Util.hasFile(sourceM, ".dat_svc")) {
            Util.moveFile(sourceM, destM, ".dat_svc");
        }
        if (Util.hasFile(sourceL, ".dat_svc")) {
            Util.moveFile(sourceL, destL, ".dat_svc");
        }
        // The scan is posted whether or not any files were moved.
        uiHandler.post(new OfflineMapScanRunnable(ctx, controller));
    }
}
