// Stand-in for the Baidu location SDK's LocationClientOption: the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Positions are reported as Android's LocationManager gives them, whatever the coordinate type asked. */
    public void setCoorType(String coorType) {
    }

    /** Under 1000 ms: one report per start or request; else a report every scanSpan ms while started. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    /** Every report reads the last known position anew. */
    public void disableCache(boolean disable) {
    }
}
