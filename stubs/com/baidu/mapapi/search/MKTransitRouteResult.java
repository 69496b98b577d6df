// Stand-in for the Baidu SDK's MKTransitRouteResult: the plans found by a transit search (this stand-in runs none).
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKTransitRouteResult {

    final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

    public MKRoutePlan getPlan(int index) {
        return plans.get(index);
    }
}
