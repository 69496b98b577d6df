// Stand-in for the Baidu SDK's MKOLUpdateElement: the download state of one city's offline map.
package com.baidu.mapapi.map;

public class MKOLUpdateElement {

    public String cityName;
    /** Percent downloaded. */
    public int ratio;
    /** 1 downloading, 3 paused, 4 installed. */
    public int status;
}
