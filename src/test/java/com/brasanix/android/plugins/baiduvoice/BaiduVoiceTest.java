/*
 * Drives BaiduVoice against a voice client that judges speech from the PCM it is fed and reports
 * the milliseconds of speech heard. Each test resets the BaiduVoice singleton and the client,
 * feeds synthetic audio, starts recognition, and checks the BaiduVoice.* messages sent to Unity.
 * Because results are durations, the sample rate and the length of the audio can be read back from
 * the messages.
 */
package com.brasanix.android.plugins.baiduvoice;

import static com.brasanix.android.UnityLog.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.voicerecognition.android.Candidate;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.brasanix.android.gameplatform.GameActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaiduVoiceTest {
    private static final String VOICE = "BaiduVoice.";

    private BaiduVoice voice;

    @Before
    public void launch() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // Both singletons are cleared so a setting from an earlier test, such as a 16000 Hz rate,
        // does not carry over.
        BaiduVoice.m_Instance = null;
        VoiceRecognitionClient.releaseInstance();
        voice = BaiduVoice.sharedInstance();
    }

    /** 16-bit little-endian mono PCM at 8 kHz: a 440 Hz tone of toneMs, then silence. */
    private static byte[] pcm(int toneMs, int silenceMs) {
        // At 8 kHz a millisecond is 8 samples of 2 bytes, so pcm(1024, 0) is 8192 samples, or
        // 16384 bytes. The amplitude of 8000 is far above the client's threshold of 500, and the
        // silence is left as zero bytes.
        int tone = toneMs * 8;
        byte[] pcm = new byte[(tone + silenceMs * 8) * 2];
        for (int i = 0; i < tone; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    private static List<String> waitFor(String message) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about 5 s, for a message BaiduVoice may send
        // later. It returns the log whether or not the message arrived.
        for (int i = 0; i < 500 && !sent().contains(VOICE + message); i++) {
            Thread.sleep(10);
        }
        return sent();
    }

    private void start(String apiKey, byte[] pcm) {
        voice.initSDK(apiKey, "secret");
        voice.feedAudioBuffer(pcm, pcm.length, 0);
        voice.startRecognition();
    }

    @Test
    public void recognisesFedSpeech() throws Exception {
        start("key", pcm(1024, 0));
        // 16384 bytes at 8000 Hz is 8192 samples, or 1024 ms of speech. Each expected message must
        // appear after the one before it, and one that is missing gives -1 and fails.
        List<String> sent = waitFor("OnSpeechFinish(1024 ms)");
        int last = -1;
        // 64 ms at 8 kHz is 1024 bytes, so the first update counts only the first piece of the
        // audio the client received.
        for (String message : Arrays.asList("OnStartRecording()", "OnSpeechStart()", "OnUpdateResults(64 ms)",
                "OnSpeechEnd()", "OnNetworkStatusChange(1)", "OnSpeechFinish(1024 ms)")) {
            int at = sent.indexOf(VOICE + message);
            assertTrue(message + " in " + sent, at > last);
            last = at;
        }
        for (String message : sent) {
            // Every partial result must be a duration.
            assertTrue(message, !message.startsWith(VOICE + "OnUpdateResults(") || message.endsWith(" ms)"));
        }
    }

    @Test
    public void resultsJoinTopCandidatesOfEachSentence() {
        // Only the first candidate of each sentence counts, and empty or null sentences are
        // skipped: [a, b], [], null, [c] gives "ac".
        List<List<Candidate>> sentences = Arrays.asList(
                Arrays.asList(new Candidate("a"), new Candidate("b")),
                Collections.<Candidate>emptyList(), null,
                Collections.singletonList(new Candidate("c")));
        assertEquals("ac", voice.getRecognitionResult(sentences));
        // A plain list gives its first element; null, a non-list or an empty list gives "".
        assertEquals("first", voice.getRecognitionResult(Arrays.asList("first", "second")));
        assertEquals("", voice.getRecognitionResult(null));
        assertEquals("", voice.getRecognitionResult("not a list"));
        assertEquals("", voice.getRecognitionResult(Collections.emptyList()));
    }

    @Test
    public void settersReachTheEngine() throws Exception {
        // At 16000 Hz the same 16384 bytes are 8192 samples, or 512 ms, which shows the rate set
        // on BaiduVoice reaches the client.
        voice.setSampleRate(16000);
        start("key", pcm(1024, 0));
        assertTrue(waitFor("OnSpeechFinish(512 ms)").contains(VOICE + "OnSpeechFinish(512 ms)"));
    }

    @Test
    public void startErrorSilenceAndCancelReachUnity() {
        // An empty API key makes the start fail with a non-zero code, which is reported as
        // OnStartRecognitionError. pcm(0, 100) is 800 zero samples.
        start("", pcm(0, 100));
        String startError = sent().get(0);
        assertTrue(startError.startsWith(VOICE + "OnStartRecognitionError("));
        assertNotEquals(VOICE + "OnStartRecognitionError(0)", startError);

        start("key", pcm(0, 100));
        // With only silence fed, ending the speech reports no speech as OnError, with error type 1
        // and code 2 as the client sends them.
        voice.speakFinish();
        assertTrue(sent().contains(VOICE + "OnError(1,2)"));

        // Cancelling makes the client report a cancel, which reaches Unity as OnSpeechCanceled.
        voice.cancelRecognize();
        assertTrue(sent().contains(VOICE + "OnSpeechCanceled()"));
    }
}
