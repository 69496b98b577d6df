// Stand-in for the Baidu SDK's MKPoiResult: a POI search result (this stand-in runs no such search).
package com.baidu.mapapi.search;

public class MKPoiResult {
}
