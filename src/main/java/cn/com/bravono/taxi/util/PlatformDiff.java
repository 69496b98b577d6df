/*
 * Picks per-brand values (app name, spoken welcome phrase, splash logo drawable, client type
 * string) by switching on a fixed selector. With the selector at 2, each method yields its initial
 * value; cases 21 and 22 apply only if that selector changes.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.R;

public class PlatformDiff {

    public static String getAppName() {
        String appName = "易达打车";
        // Only selector 21 swaps in the 96106 name; any other value keeps the default.
        switch (2) {
        case 21:
            appName = "96106易达打车";
            break;
        default:
        }
        return appName;
    }

    public static String getWelComeVoice() {
        String appVoice = "易达打车，收入更多，快乐相伴";
        switch (2) {
        case 21:
            appVoice = "96106易达打车，收入更多，快乐相伴";
            break;
        default:
        }
        return appVoice;
    }

    public static int getWelcome() {
        int welcome = R.drawable.logo_bravono;
        switch (2) {
        case 21:
            welcome = R.drawable.logo_96106;
            break;
        }
        return welcome;
    }

    public static String getTypeString() {
        String typeString = "android.phone.bravono.taxi";
        // Case 2 repeats the initial value, so only 21 and 22 alter the result.
        switch (2) {
        case 2:
            typeString = "android.phone.bravono.taxi";
            break;
        case 21:
            typeString = "android.phone.96106.taxi";
            break;
        case 22:
            typeString = "android.phone.xinjiang.taxi";
            break;
        default:
        }
        return typeString;
    }
}
