// Stand-in for the Baidu SDK's MKDrivingRouteResult: the plans found by a driving search.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKDrivingRouteResult {

    final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
