// Stand-in for the Baidu location SDK's LocationClient: reports to its listeners, on its own thread, the last known position of Android's LocationManager (GPS first when opened, then network).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private HandlerThread thread;
    private Handler handler;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            report();
            synchronized (LocationClient.this) {
                if (handler != null && option.scanSpan >= 1000) {
                    handler.postDelayed(this, option.scanSpan);
                }
            }
        }
    };

    private final Runnable once = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new HandlerThread("LocationClient");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(tick);
        }
    }

    public synchronized void requestLocation() {
        if (handler != null) {
            handler.post(once);
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    private void report() {
        BDLocation location = new BDLocation(lastKnown());
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    /**
     * Reads only the last known fix and never asks for a new one. With neither provider holding a
     * fix, listeners get 0,0 with type 0, whereas the SDK would locate the device itself.
     */
    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location l = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            return l != null ? l : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            Log.w("LocationClient", "no position: " + e);
            return null;
        }
    }
}
