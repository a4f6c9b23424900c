// Stand-in for Baidu's voice recognition client, whose speech server no served package replaces.
// It reports from the audio fed, 16-bit little-endian mono PCM at the config's sample rate: a
// chunk with a sample louder than a small threshold is speech; half a second of silence after
// speech, or speakFinish(), ends the utterance, whose result says how much speech was heard.
// It keeps counts, never the bytes. Callbacks run on the calling thread.
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class VoiceRecognitionClient {
    private static final int STATUS_RECORDING = 0;
    private static final int STATUS_SPEECH_START = 2;
    private static final int STATUS_SPEECH_END = 4;
    private static final int STATUS_FINISH = 5;
    private static final int STATUS_UPDATE_RESULTS = 10;
    private static final int STATUS_CANCELED = 61440;
    private static final int NETWORK_STATUS_UPLOAD = 1;
    private static final int START_ERROR_NO_TOKEN = 1;
    private static final int ERROR_TYPE_CLIENT = 1;
    private static final int ERROR_CODE_NO_SPEECH = 2;
    private static final int SPEECH_THRESHOLD = 500;

    private static VoiceRecognitionClient instance;

    private String apiKey;
    private String secretKey;
    private VoiceClientStatusChangeListener listener;
    private boolean recognizing;
    private int sampleRate;
    private long speechBytes;
    private long silenceBytes;

    public interface VoiceClientStatusChangeListener {
        void onClientStatusChange(int status, Object obj);

        void onError(int errorType, int errorCode);

        void onNetworkStatusChange(int status, Object obj);
    }

    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    public synchronized void setTokenApis(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public synchronized int startVoiceRecognition(VoiceClientStatusChangeListener listener,
            VoiceRecognitionConfig config) {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey)) {
            return START_ERROR_NO_TOKEN;
        }
        this.listener = listener;
        sampleRate = config.getSampleRate();
        speechBytes = 0;
        silenceBytes = 0;
        recognizing = true;
        listener.onClientStatusChange(STATUS_RECORDING, null);
        return 0;
    }

    public synchronized void feedAudioBuffer(byte[] buffer, int offset, int length) {
        if (!recognizing) {
            return;
        }
        if (isSpeech(buffer, offset, length)) {
            if (speechBytes == 0) {
                listener.onClientStatusChange(STATUS_SPEECH_START, null);
            }
            speechBytes += length;
            silenceBytes = 0;
            listener.onClientStatusChange(STATUS_UPDATE_RESULTS, result());
        } else if (speechBytes > 0) {
            silenceBytes += length;
            // Half a second of 16-bit samples is sampleRate bytes.
            if (silenceBytes >= sampleRate) {
                finishUtterance();
            }
        }
    }

    public synchronized void speakFinish() {
        if (!recognizing) {
            return;
        }
        if (speechBytes > 0) {
            finishUtterance();
        } else {
            recognizing = false;
            listener.onError(ERROR_TYPE_CLIENT, ERROR_CODE_NO_SPEECH);
        }
    }

    public synchronized void stopVoiceRecognition() {
        recognizing = false;
        if (listener != null) {
            listener.onClientStatusChange(STATUS_CANCELED, null);
        }
    }

    private void finishUtterance() {
        recognizing = false;
        listener.onClientStatusChange(STATUS_SPEECH_END, null);
        listener.onNetworkStatusChange(NETWORK_STATUS_UPLOAD, null);
        listener.onClientStatusChange(STATUS_FINISH, result());
    }

    /** One sentence with one candidate: the milliseconds of speech heard. */
    private List<List<Candidate>> result() {
        long millis = speechBytes / 2 * 1000 / sampleRate;
        return Collections.singletonList(Collections.singletonList(new Candidate(millis + " ms")));
    }

    private static boolean isSpeech(byte[] buffer, int offset, int length) {
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (Math.abs(sample) > SPEECH_THRESHOLD) {
                return true;
            }
        }
        return false;
    }
}
