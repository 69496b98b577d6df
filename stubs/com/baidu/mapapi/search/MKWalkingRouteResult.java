// Stand-in for the Baidu SDK's MKWalkingRouteResult: a walking route search result (this stand-in runs no such search).
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
