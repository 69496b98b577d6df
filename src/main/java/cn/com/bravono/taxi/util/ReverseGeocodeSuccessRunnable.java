/*
 * Passes a reverse geocode result from the background task to the callback on the main thread.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.common.Callback;

class ReverseGeocodeSuccessRunnable implements Runnable {

    private final Callback callback;

    private final int sessionId;

    private final String result;

    ReverseGeocodeSuccessRunnable(Callback callback, int sessionId, String result) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.result = result;
    }

    @Override
    public void run() {
        if (callback != null) {
            // The payload is a two-element array: the session id, boxed to an Integer, followed by
            // the server's result string. Receivers read both values by position.
            callback.handle(new Object[] { sessionId, result });
        }
    }
}
