// Stand-in for the Sinovoice SDK's TtsConfig: the synthesis parameters of a play, written as InitParam writes them.
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class TtsConfig extends InitParam {
}
