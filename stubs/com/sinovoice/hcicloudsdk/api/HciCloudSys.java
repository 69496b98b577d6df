// Stand-in for the Sinovoice hcicloud SDK's system entry (HciCloudSys): init succeeds, the authorisation check refuses.
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

public class HciCloudSys {

    /** 0: the SDK is ready (nothing to load here). */
    public static int hciInit(String config, Context context) {
        return 0;
    }

    /** No licence is held or fetched: always refused (non-zero). */
    public static int hciCheckAuth() {
        return 1;
    }
}
