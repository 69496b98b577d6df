// Stand-in for the Sinovoice SDK's TTSPlayerListener: told of a TTS player's events.
package com.sinovoice.hcicloudsdk.player;

public interface TTSPlayerListener {

    void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent event, int errorCode);

    void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent event);

    void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent event, int currentPos, int maxPos);
}
