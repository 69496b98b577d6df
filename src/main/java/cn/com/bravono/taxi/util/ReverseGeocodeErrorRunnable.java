/*
 * Delivers the exception caught during reverse geocoding to the callback's error method on the
 * main thread, and does nothing when the callback is null.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.common.Callback;

class ReverseGeocodeErrorRunnable implements Runnable {

    private final Callback callback;

    private final Exception e;

    ReverseGeocodeErrorRunnable(Callback callback, Exception e) {
        this.callback = callback;
        this.e = e;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.error(e);
        }
    }
}
