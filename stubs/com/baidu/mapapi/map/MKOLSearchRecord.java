// Stand-in for the Baidu SDK's MKOLSearchRecord: a city found by an offline map search.
package com.baidu.mapapi.map;

public class MKOLSearchRecord {

    public int cityID;
}
