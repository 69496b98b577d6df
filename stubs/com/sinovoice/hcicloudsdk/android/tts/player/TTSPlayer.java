// Stand-in for the Sinovoice SDK's Android TTS player: goes through the player states with no sound; a play lasts a few ms per character (capped) and ends with PLAYER_EVENT_END, back to idle.
package com.sinovoice.hcicloudsdk.android.tts.player;

import android.os.SystemClock;

import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;

public class TTSPlayer extends TTSCommonPlayer {

    private static final int PLAYER_STATE_NOT_INIT = 0;
    private static final int PLAYER_STATE_IDLE = 1;
    private static final int PLAYER_STATE_PLAYING = 2;
    private static final int PLAYER_STATE_PAUSE = 3;

    private int state = PLAYER_STATE_NOT_INIT;
    private TTSPlayerListener listener;
    /** Counts the plays; a play thread whose number is no longer current was stopped. */
    private int current;

    public synchronized void init(String config, TTSPlayerListener listener) {
        this.listener = listener;
        state = PLAYER_STATE_IDLE;
    }

    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized void play(String text, String config) {
        if (state != PLAYER_STATE_IDLE) {
            return;
        }
        state = PLAYER_STATE_PLAYING;
        final int number = ++current;
        final long length = Math.min(5L * text.length(), 3000);
        listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN);
        new Thread("TTSPlayer") {
            @Override
            public void run() {
                for (long played = 0; played < length; ) {
                    SystemClock.sleep(10);
                    synchronized (TTSPlayer.this) {
                        if (number != current) {
                            return;
                        }
                        played += state == PLAYER_STATE_PLAYING ? 10 : 0;
                    }
                }
                synchronized (TTSPlayer.this) {
                    if (number == current) {
                        state = PLAYER_STATE_IDLE;
                        listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
                    }
                }
            }
        }.start();
    }

    /** Ends the play at once, back to idle, with no event (callers clear their own flag after stop). */
    public synchronized void stop() {
        if (state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_PAUSE) {
            current++;
            state = PLAYER_STATE_IDLE;
        }
    }

    public synchronized void pause() {
        if (state == PLAYER_STATE_PLAYING) {
            state = PLAYER_STATE_PAUSE;
            listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_PAUSE);
        }
    }

    public synchronized void resume() {
        if (state == PLAYER_STATE_PAUSE) {
            state = PLAYER_STATE_PLAYING;
            listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_RESUME);
        }
    }
}
