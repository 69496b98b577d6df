/*
 * Hands a successful city lookup to the callback on the main thread.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.common.Callback;

class CityLookupSuccessRunnable implements Runnable {

    private final Callback callback;

    private final int sessionId;

    private final String city;

    CityLookupSuccessRunnable(Callback callback, int sessionId, String city) {
        this.callback = callback;
        this.sessionId = sessionId;
        this.city = city;
    }

    @Override
    public void run() {
        if (callback != null) {
            // The payload is a two-element array: the session id, boxed to an Integer, followed by
            // the city string. Receivers read both values by position.
            callback.handle(new Object[] { sessionId, city });
        }
    }

}
