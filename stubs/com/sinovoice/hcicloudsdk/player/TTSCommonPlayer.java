// Stand-in for the Sinovoice SDK's TTSCommonPlayer: the events a TTS player reports.
package com.sinovoice.hcicloudsdk.player;

public abstract class TTSCommonPlayer {

    public enum PlayerEvent {
        PLAYER_EVENT_BEGIN, PLAYER_EVENT_PAUSE, PLAYER_EVENT_RESUME, PLAYER_EVENT_END
    }
}
