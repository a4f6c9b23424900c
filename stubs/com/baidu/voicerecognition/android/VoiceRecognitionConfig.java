// Stand-in for Baidu voice recognition's settings (see VoiceRecognitionClient): only the sample
// rate is kept, as the stand-in's recogniser needs it; the other settings are accepted and unused.
package com.baidu.voicerecognition.android;

public class VoiceRecognitionConfig {
    private int sampleRate = 8000;

    int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setProp(int prop) {
    }

    public void setLanguage(String language) {
    }

    public void disableBeginSoundEffect() {
    }

    public void disableEndSoundEffect() {
    }

    public void enableVoicePower(boolean enable) {
    }

    public void setUseBlueTooth(boolean use) {
    }

    public void setUseDefaultAudioSource(boolean use) {
    }

    public void setAccessToken(String token) {
    }

    public void setVad_version(int version) {
    }

    public void setmEnableCompress(boolean enable) {
    }

    public void setmEnableVAD(boolean enable) {
    }
}
