/*
 * Loads the driver's menu entries, preferring the local "menu" cache and asking the server over
 * TcpClient only when the cache yields nothing. A fresh server answer is parsed with Gson and
 * replaces the cached entries. Every result is sorted by descending seq before it is returned.
 * getMenuList runs the same lookup through AsyncUtil and hands the list to a LoadCallback.
 */
package cn.com.bravono.taxi.datas;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MenuData {
    private static final String TAG = "MenuUtil";
    private static Gson gson = new GsonBuilder().create();
    public static final String CACHE_MENU = "menu";

    public List<MenuBean> getMenuListRemote() {
        // Reads every cached entry, from offset 0 up to Integer.MAX_VALUE; a non-empty result
        // skips the network request entirely.
        List<MenuBean> result = TaxiApp.cacheService.gets(CACHE_MENU, 0, Integer.MAX_VALUE);
        if (result == null || result.isEmpty()) {
            try {
                JSONObject req = new JSONObject();
                req.put("action", "proxyAction");
                req.put("method", "query");
                req.put("cityId", TaxiState.Driver.cityId);
                req.put("op", "getMoreMenus");
                req.put("clientVersion",
                        TaxiApp.getInstance().getPackageManager().getPackageInfo(TaxiApp.getInstance().getPackageName(), 0).versionCode);
                req.put("taxiId", TaxiState.Driver.id);
                ETLog.d(TAG, "getHandledListRemote:req:" + req.toString());
                JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, req);
                ETLog.d(TAG, "getHandledListRemote:res:" + jObj);
                // An error value of 0 means success; any other value throws ETException with the
                // server's errormsg, which the catch below absorbs, leaving result as the cache
                // returned it.
                if (jObj.getInt("error") == 0) {
                    Type datatype = new TypeToken<List<MenuBean>>() {
                    }.getType();
                    synchronized (this) {
                        result = gson.fromJson(jObj.getString("datas"), datatype);
                    }
                } else {
                    throw new ETException(jObj.getString("errormsg"));
                }
                // The cache is cleared and refilled only after a parse yields a list, so a failed
                // request leaves the old cache contents in place.
                if (result != null) {
                    TaxiApp.cacheService.clear(CACHE_MENU);
                    TaxiApp.cacheService.puts(CACHE_MENU, result);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally{
                // Turns a null result into an empty list, so the sort below always has a list to
                // work on.
                if(result == null)
                    result = new ArrayList<MenuBean>();
            }
        }
        synchronized (this) {
            Collections.sort(result, new ComparatorOrder());
        }
        return result;
    }

    /**
     * Does the same lookup as getMenuListRemote off the calling thread and delivers the sorted
     * list to callback.
     */
    public void getMenuList(LoadCallback<List<MenuBean>> callback) {
        AsyncUtil.goAsync(new Callable<List<MenuBean>>() {
            public List<MenuBean> call() {
                return getMenuListRemote();
            }
        }, callback);
    }

    private static class ComparatorOrder implements Comparator<MenuBean> {

        @Override
        public int compare(MenuBean object1, MenuBean object2) {
            // Puts higher seq first: for seq 5 and 2, compare returns 2 - 5 = -3, so the seq 5
            // entry sorts ahead.
            return object2.getSeq() - object1.getSeq();
        }

    }

}
