/*
 * Delivers the exception caught during a city lookup to the callback's error method on the main
 * thread, and ignores a null callback.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.common.Callback;

class CityLookupErrorRunnable implements Runnable {

    private final Callback callback;
    private final Exception e;

    CityLookupErrorRunnable(Callback callback, Exception e) {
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
