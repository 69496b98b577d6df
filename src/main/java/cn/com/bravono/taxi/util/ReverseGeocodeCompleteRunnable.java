/*
 * Sends the final completion signal of a reverse geocode to the callback. It is posted after the
 * success or error runnable, and a null callback is skipped.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.common.Callback;

class ReverseGeocodeCompleteRunnable implements Runnable {

    private final Callback callback;

    ReverseGeocodeCompleteRunnable(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.complete();
        }
    }
}
