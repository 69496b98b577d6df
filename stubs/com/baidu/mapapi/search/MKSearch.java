// Stand-in for the Baidu SDK's MKSearch: a driving search answers, on the main thread, with the route between the two nodes asked.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

public class MKSearch {

    private MKSearchListener listener;

    public void init(BMapManager manager, MKSearchListener listener) {
        this.listener = listener;
    }

    public void destory() {
        listener = null;
    }

    /**
     * Cities are ignored; the single route runs straight, not as a road search.
     */
    public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
        final MKDrivingRouteResult result = new MKDrivingRouteResult();
        MKRoutePlan plan = new MKRoutePlan();
        plan.routes.add(new MKRoute(start.pt, end.pt));
        result.plans.add(plan);
        final MKSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onGetDrivingRouteResult(result, 0);
            }
        });
    }
}
