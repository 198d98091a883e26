// Stand-in for the xs speech-scoring SDK's BaseSingEngine (not obtainable here): the callback
// types of SingEngine. Callbacks come on the engine's own threads.
package com.xs;

import org.json.JSONObject;

public class BaseSingEngine {

    public interface ResultListener {

        void onBegin();

        void onResult(JSONObject result);

        void onEnd(int code, String msg);

        /**
         * Loudness of the latest recorded buffer, 0 (silence) to 100 (full scale).
         */
        void onUpdateVolume(int volume);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordingBuffer(byte[] data, int size);

        void onRecordLengthOut();

        void onReady();

        void onPlayCompeleted();

        void onRecordStop();
    }

    public interface AudioErrorCallback {

        void onAudioError(int code);
    }
}
