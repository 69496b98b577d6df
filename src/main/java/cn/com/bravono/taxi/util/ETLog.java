/*
 * Wraps Android logging so every message carries an ">>ETAXI:" prefix; debug output is gated on
 * the dev or test environment, while the always and error variants log in every environment.
 */
package cn.com.bravono.taxi.util;

import android.util.Log;

import cn.com.bravono.taxi.common.Config;

public class ETLog {

    /**
     * 调试模式下打印日志
     */
    public static void d(String TAG, String msg) {
        // Any other environment drops the message without logging it.
        if (Config.isDev() || Config.isTest()) {
            Log.d(TAG, String.format(">>ETAXI:%s", msg));
        }
    }
    
    /**
     * 不论什么模式下都会打印
     */
    public static void dAlways(String TAG, String msg) {
        Log.d(TAG, String.format(">>ETAXI:%s", msg));
    }
    
    /**
     * 打印错误的时候直接打印不依赖环境，请注意使用
     */
    public static void e(String TAG, String msg) {
        Log.e(TAG, String.format(">>ETAXI:%s", msg));
    }
}
