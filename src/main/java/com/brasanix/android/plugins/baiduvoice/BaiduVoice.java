/*
 * Connects a Unity game to the Baidu voice recognition client through a lazily created singleton.
 * It holds one recognition config, built with defaults on the first setter or start call, and an
 * engine obtained in initSDK, which must run before startRecognition, speakFinish or
 * cancelRecognize. startRecognition starts the engine and, on success, a background thread that
 * feeds the stored byte buffer to the engine. Engine callbacks are forwarded to the Unity object
 * via UnitySendMessage, several of them also stop the feeding thread, and recognized text is
 * flattened to one string by getRecognitionResult.
 */
package com.brasanix.android.plugins.baiduvoice;

import com.baidu.voicerecognition.android.Candidate;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class BaiduVoice implements VoiceRecognitionClient.VoiceClientStatusChangeListener {
    
	/**
	 * Created on the first sharedInstance call; every later call returns the same object.
	 */
	static BaiduVoice m_Instance = null;
	
	VoiceRecognitionClient m_ASREngine = null;
	VoiceRecognitionConfig m_Config = null;
	
	/**
	 * Name of the Unity GameObject that receives every UnitySendMessage call in this class.
	 */
	static String BAIDU_VOICE_MESSAGE_OBJECT = "BaiduVoice";
	
	private AudioFileThread m_AudioRecordThread = null;
	
	/**
	 * Set by feedAudioBuffer and copied into each new feeding thread at start, so a buffer fed
	 * after startRecognition takes effect only on the next start.
	 */
	byte[] m_Buffer = null;
	int m_Len = 0;
	
	int m_CurrentVoiceType;
    
	public static BaiduVoice sharedInstance() {
		if ( m_Instance == null ) {
			m_Instance = new BaiduVoice();
		}
		return m_Instance;
	}
	

	/**
	 * Defaults used when no config exists yet; setters called afterwards override these fields,
	 * and m_CurrentVoiceType also gates result forwarding in onClientStatusChange.
	 */
	void createConfig() {
	    m_Config = new VoiceRecognitionConfig();
	    m_CurrentVoiceType = 20000;
        m_Config.setProp(m_CurrentVoiceType);  
        m_Config.setLanguage("cmn-Hans-CN");  
        
        m_Config.disableBeginSoundEffect();
        m_Config.disableEndSoundEffect();

        m_Config.enableVoicePower(false);
        m_Config.setUseBlueTooth(false);
        m_Config.setUseDefaultAudioSource(false);
        m_Config.setSampleRate(8000);
	}
	
	/**
	 * Each setter builds the default config first if needed, and startRecognition reuses m_Config,
	 * so values set here survive into recognition.
	 */
	public void setUseDefaultAudioSource(boolean val) {
	    if ( m_Config == null ) {
            createConfig();
        }
	    m_Config.setUseDefaultAudioSource(val);
    }
	
	public void setSampleRate(int val) {
       if ( m_Config == null ) {
           createConfig();
       }
       m_Config.setSampleRate(val);
    }
	
	public void setLanguage(String language) {
	    if ( m_Config == null ) {
           createConfig();
        }
        m_Config.setLanguage(language);
    }
	
	public void setAccessToken(String value) {
	    if ( m_Config == null ) {
           createConfig();
        }
        m_Config.setAccessToken(value);
    }
	
	public void setVad_version(int value) {
	    if ( m_Config == null ) {
           createConfig();
        }
        m_Config.setVad_version(value);
    }
	
	public void setmEnableCompress(boolean value) {
       if ( m_Config == null ) {
           createConfig();
       }
       m_Config.setmEnableCompress(value);
    }
	
	public void setmEnableVAD(boolean value) {
       if ( m_Config == null ) {
           createConfig();
       }
       m_Config.setmEnableVAD(value);
    }
	
	@Override  
    public void finalize() throws Throwable {
		VoiceRecognitionClient.releaseInstance();  
        super.finalize();
    }
	
	public void initSDK(String apikey,String secretkey){
		// m_ASREngine stays null until this runs, so the recognition calls below throw
		// NullPointerException if initSDK was skipped.
		m_ASREngine = VoiceRecognitionClient.getInstance(UnityPlayer.currentActivity);
		m_ASREngine.setTokenApis(apikey, secretkey); 
	}
	
	// Only stores the buffer; it is fed to the engine once recognition starts
	public void feedAudioBuffer(byte[] buffer, int len, int offset) {
        this.m_Buffer = buffer;
        this.m_Len = len;
    }
	
	public void startRecognition() {
	    // Ends any thread from an earlier run so two threads never feed the engine at once.
	    stopRecordThread();

	    if ( m_Config == null ) {
	        createConfig();
	    }
		int code = m_ASREngine.startVoiceRecognition(this, m_Config);
		// A nonzero code is sent to Unity as text, and no feeding thread is started.
		if (code != 0) {
		    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnStartRecognitionError", code + "");
		} else {
		    m_AudioRecordThread = new AudioFileThread();
		    // The thread keeps a reference to the array and the length captured at this moment.
		    m_AudioRecordThread.m_Buffer = m_Buffer;
		    m_AudioRecordThread.m_Len = m_Len;
		    m_AudioRecordThread.start();
		}
	}

	public void speakFinish() {
		m_ASREngine.speakFinish();
	}
	
	public void cancelRecognize() {
		m_ASREngine.stopVoiceRecognition();
	}
	
	@Override
	public void onClientStatusChange(int status, Object obj) {
	    
	    // Every status is forwarded first; the statuses below then get an extra named message.
	    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnClientStatusChange", status + "");
	    
		switch (status) {
			case 0:
			    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnStartRecording", "");
				break;
			
			case 2:
			    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnSpeechStart", "");
				break;
			case 4:
				UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnSpeechEnd", "");
				// Feeding also stops on statuses 5 and 61440.
				stopRecordThread();
				break;
			case 5:
			    stopRecordThread();
			    
			    // Results reach Unity only while m_CurrentVoiceType is 20000, as createConfig sets it.
			    if ( m_CurrentVoiceType != 10005 && m_CurrentVoiceType == 20000 ) {
			        String result = getRecognitionResult(obj);
			        UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnSpeechFinish", result);
			    }
			    
				break;
			case 10:
			    if ( m_CurrentVoiceType != 10005 && m_CurrentVoiceType == 20000 ) {
			        String result = getRecognitionResult(obj);
			        UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnUpdateResults", result);
			    }
				break;
			case 11:
			
				if ( obj != null ) {
					boolean isData = obj instanceof byte[];
				}
				break;
			case 61440:
			    stopRecordThread();
			    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnSpeechCanceled", "");
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onError(int errorType, int errorCode) {
	    // The payload joins both values with a comma, e.g. type 1 and code 7 give "1,7".
	    m_ASREngine.speakFinish();
	    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnError", errorType + "," + errorCode);
	}

	@Override
	public void onNetworkStatusChange(int status, Object obj) {
	    UnityPlayer.UnitySendMessage(BAIDU_VOICE_MESSAGE_OBJECT, "OnNetworkStatusChange", status + "");
	}
	
	
	// Joins the top candidate of each sentence, or returns the first plain result
	String getRecognitionResult(Object obj) {
	    
	    // Anything other than a non-empty List yields an empty string.
	    if ( obj == null || !(obj instanceof List<?>) ) {
	        return "";
	    }
	    
	    List<?> results = (List<?>)obj;
	    if ( results.size() <= 0 ) return "";
	    
	    // Only the first element decides the format; e.g. [["hel","hal"], [], ["lo"]] gives
	    // "hello", with the empty sentence skipped.
	    if ( results.get(0) instanceof List<?> ) {
	        List<List<Candidate>> sentences = (List<List<Candidate>>)obj;
	        StringBuffer sb = new StringBuffer();
	        for ( List<Candidate> words : sentences ) {
	            if ( words == null || words.size() <= 0 ) continue;
	            sb.append(words.get(0).getWord());
	        }
	        return sb.toString();
	    }
	    else {
	        // Later elements of a plain list are ignored.
	        return results.get(0).toString();
	    }
	}
	
	private void stopRecordThread() {
	    if ( m_AudioRecordThread != null ) {
	        // exit only sets a flag; the thread ends at its next loop check, and this method does
	        // not wait for it.
	        m_AudioRecordThread.exit();
	        m_AudioRecordThread = null;
	    }
	}

	public static void main(String[] args) {}
	
	class AudioFileThread extends Thread {
	    
	    /**
	     * Volatile so that exit, called from another thread, is seen by the loop in run.
	     */
	    private volatile boolean mStop = false;
	  
	    public byte[] m_Buffer = null;
        public int m_Len = 0;
	  
	    public void exit() {
	        mStop = true;
	    }
	  
	    // Feeds the stored buffer in 1024-byte chunks, then silence until stopped
	    public void run() {
	        int pos = 0;
	        
	        while (!mStop) {
	            int max = 1024;
	            if ( m_Len - pos > 0 ) {
	                // With m_Len 2500 the chunks are 1024, 1024 and 452 bytes; after that only
	                // zeroed blocks are fed, and with m_Len 0 zeroed blocks start at once.
	                int curLen = (m_Len - pos) > max ? max : (m_Len - pos);
	                m_ASREngine.feedAudioBuffer(m_Buffer, pos, curLen);
	                pos += curLen;
	            }
	            else {
	                byte[] empty = new byte[max];
	                for ( int i = 0; i < max; ++i ) {
	                    empty[i] = 0;
	                }
	                m_ASREngine.feedAudioBuffer(empty, 0, max);
	            }
	        }
	    }
	}

}
