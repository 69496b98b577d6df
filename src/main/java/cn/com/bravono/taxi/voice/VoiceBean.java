/*
 * A mutable holder that pairs a voice string and an audio string with an Android View; values come
 * from the three-argument constructor or the setters, and the getters return them unchanged.
 */
package cn.com.bravono.taxi.voice;

import android.view.View;

public class VoiceBean {
    private String voice;
    private View view;
    private String audio;

    public String getVoice() {
        return voice;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }


    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public VoiceBean(String voice, View view, String audio) {
        this.voice = voice;
        this.view = view;
        this.audio = audio;
    }

    /**
     * Leaves all three fields null until the setters assign them.
     */
    public VoiceBean() {
    }
}
