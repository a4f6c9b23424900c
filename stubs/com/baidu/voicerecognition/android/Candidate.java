// Stand-in for Baidu voice recognition's result candidate (see VoiceRecognitionClient).
package com.baidu.voicerecognition.android;

public class Candidate {
    private final String word;

    public Candidate(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
