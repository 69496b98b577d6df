// Stand-in for the Baidu map SDK engine manager (com.baidu.mapapi.BMapManager): starts no engine and judges no key.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    public BMapManager(Context context) {
    }

    /** The engine starts; the key is not judged here (the SDK reports that later, to the listener). */
    public boolean init(String key, Object generalListener) {
        return true;
    }

    public void destroy() {
    }
}
