// Stand-in for the Sinovoice SDK's TtsInitParam: the TTS player's init parameters, written as InitParam writes them.
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.InitParam;

public class TtsInitParam extends InitParam {
}
