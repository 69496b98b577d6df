// Stand-in for the Sinovoice SDK's CloudLog: the SDK's log switch (this stand-in writes no SDK log).
package com.sinovoice.hcicloudsdk.common.utils;

public class CloudLog {

    public static void DebugMode() {
    }
}
