// Stand-in for the Baidu SDK's offline map manager: keeps the cities asked for and their download state (a download advances by steps, no map data), reporting to its listener on the main thread.
package com.baidu.mapapi.map;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MKOfflineMap {

    public static final int TYPE_DOWNLOAD_UPDATE = 0;
    public static final int TYPE_NEW_OFFLINE = 1;
    public static final int TYPE_VER_UPDATE = 2;

    // what the engine keeps on the device, shared by every MKOfflineMap; a city's id is its place in cities, plus one
    private static final List<String> cities = new ArrayList<String>();
    private static final Map<Integer, MKOLUpdateElement> elements = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private static final Set<String> imported = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public void init(MapController controller, MKOfflineMapListener listener) {
        this.listener = listener;
    }

    /** Imports the offline packages (*.dat_svc) put under BaiduMapSDK/vmp and reports how many are new. */
    public void scan() {
        int count = 0;
        synchronized (cities) {
            for (String dir : new String[] { "h", "m", "l" }) {
                File[] files = new File(Environment.getExternalStorageDirectory(), "BaiduMapSDK/vmp/" + dir).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(".dat_svc") && imported.add(files[i].getAbsolutePath())) {
                        count++;
                    }
                }
            }
        }
        report(TYPE_NEW_OFFLINE, count);
    }

    public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
        if (cityName == null || cityName.length() == 0) {
            return null;
        }
        MKOLSearchRecord record = new MKOLSearchRecord();
        synchronized (cities) {
            // Any non-empty name gets an id here, numbered in the order it was first searched; the
            // SDK finds only cities it knows, under its own ids.
            if (!cities.contains(cityName)) {
                cities.add(cityName);
            }
            record.cityID = cities.indexOf(cityName) + 1;
        }
        ArrayList<MKOLSearchRecord> found = new ArrayList<MKOLSearchRecord>();
        found.add(record);
        return found;
    }

    public void start(final int cityId) {
        synchronized (cities) {
            MKOLUpdateElement element = elements.get(cityId);
            if (element == null) {
                if (cityId < 1 || cityId > cities.size()) {
                    return;
                }
                element = new MKOLUpdateElement();
                element.cityName = cities.get(cityId - 1);
                elements.put(cityId, element);
            }
            if (element.status == 1 || element.status == 4) {
                return;
            }
            element.status = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (cities) {
                    MKOLUpdateElement element = elements.get(cityId);
                    if (element.status != 1) {
                        return;
                    }
                    // No data is fetched: each step adds 10 percent, 200 ms apart, so a download
                    // from 0 reaches 100 and status 4 after ten reports, about 1.8 s. A paused
                    // city resumes from its ratio.
                    element.ratio = Math.min(100, element.ratio + 10);
                    if (element.ratio == 100) {
                        element.status = 4;
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
                listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
            }
        });
    }

    public void pause(int cityId) {
        synchronized (cities) {
            MKOLUpdateElement element = elements.get(cityId);
            if (element != null && element.status == 1) {
                element.status = 3;
            }
        }
    }

    public MKOLUpdateElement getUpdateInfo(int cityId) {
        synchronized (cities) {
            return elements.get(cityId);
        }
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        synchronized (cities) {
            return elements.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(elements.values());
        }
    }

    private void report(final int type, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOfflineMapState(type, state);
            }
        });
    }
}
