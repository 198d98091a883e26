// Stand-in for the xs (SingSound) speech-scoring SDK's SingEngine (not obtainable here). start()
// records from the microphone through AudioRecord (16 kHz mono 16-bit PCM) into the WAV file named
// by setWavPath, reporting the loudness of each buffer. A recording ends on stop(), when nothing is
// said within the front VAD time, after the back VAD time of silence following speech, or at the
// length limit; it is then scored from what was recorded and the result goes to the listener as
// {"result":{"overall":N}}. cancel() ends it with no result. playback() plays a recording through
// MediaPlayer. Recording callbacks come on the recording thread.
package com.xs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.constraint.CoreProvideTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class SingEngine extends BaseSingEngine {

    private static final int SAMPLE_RATE = 16000;
    /** Samples per VAD frame: 20 ms. */
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;
    /** Samples read per buffer: 100 ms, one volume report each. */
    private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10;
    /** A frame whose RMS reaches this (about -36 dBFS) counts as voiced. */
    private static final double VOICED_RMS = 500;
    private static final double FULL_SCALE = 32768;
    private static final long MAX_RECORD_MS = 60000;
    /** Voiced time one word of the reference text is expected to take. */
    private static final double SECONDS_PER_WORD = 0.4;

    private ResultListener listener;
    private AudioErrorCallback audioErrorCallback;
    private long frontVadMs;
    private long backVadMs;
    private String refText = "";
    private String wavPath;
    private volatile Recording recording;
    private MediaPlayer player;

    private SingEngine() {
    }

    public static SingEngine newInstance(Context context) {
        return new SingEngine();
    }

    /**
     * Ignored here; the xs SDK switches its own logging on or off with this.
     */
    public void setLogEnable(int enable) {
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setAudioErrorCallback(AudioErrorCallback callback) {
        this.audioErrorCallback = callback;
    }

    /**
     * Scoring always runs here on the device.
     */
    public void setServerType(CoreProvideTypeEnum type) {
    }

    /**
     * Voice detection is built in (a loudness threshold), so no model file is needed.
     */
    public void setOpenVad(boolean open, String vadResource) {
    }

    public void setFrontVadTime(long ms) {
        this.frontVadMs = ms;
    }

    public void setBackVadTime(long ms) {
        this.backVadMs = ms;
    }

    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        return new JSONObject().put("appKey", appKey).put("secretKey", secretKey);
    }

    /**
     * Nothing to authenticate against: scoring is local.
     */
    public void setNewCfg(JSONObject cfg) {
    }

    /**
     * Empty here; in the xs SDK this creates the scoring engine that later recordings are scored
     * by.
     */
    public void createEngine() {
    }

    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        return new JSONObject().put("app", new JSONObject().put("userId", userId)).put("request", request);
    }

    /**
     * Takes the reference text of the next recording from the "request" part of the start JSON.
     */
    public void setStartCfg(JSONObject startCfg) {
        this.refText = startCfg.optJSONObject("request").optString("refText");
    }

    public void setWavPath(String wavPath) {
        this.wavPath = wavPath;
    }

    /**
     * Starts a recording on a thread of its own. A recording still running is cancelled, and one
     * still finishing is waited for, since both write the same kind of file.
     */
    public void start() {
        // The xs SDK hands the recorded audio to its scoring engine; this stub records locally and
        // scores the recording itself.
        Recording previous = recording;
        if (previous != null) {
            previous.end(true);
            try {
                previous.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Recording next = new Recording(wavPath, refText);
        recording = next;
        next.thread.start();
    }

    /**
     * Ends the recording and has it scored. Does nothing when no recording is running.
     */
    public void stop() {
        Recording current = recording;
        if (current != null) {
            current.end(false);
        }
    }

    /**
     * Ends the recording with no score.
     */
    public void cancel() {
        Recording current = recording;
        if (current != null) {
            current.end(true);
        }
    }

    public void delete() {
        stopPlayBack();
    }

    /**
     * Plays the WAV file and calls onPlayCompeleted at its end, or at once if it cannot be played.
     */
    public void playback(String wavPath) {
        stopPlayBack();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mp) {
                    player = null;
                }
                mp.release();
                listener.onPlayCompeleted();
            }
        });
        try {
            mediaPlayer.setDataSource(wavPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            player = null;
            mediaPlayer.release();
            listener.onPlayCompeleted();
        }
    }

    public void stopPlayBack() {
        MediaPlayer mediaPlayer = player;
        player = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * One recording: its thread, the file it writes and the way it was ended.
     */
    private class Recording implements Runnable {

        final Thread thread = new Thread(this, "SingEngine-record");
        private final String wavPath;
        private final String refText;
        private boolean ended;
        private boolean cancelled;

        Recording(String wavPath, String refText) {
            this.wavPath = wavPath;
            this.refText = refText;
        }

        /**
         * The first end asked for decides whether the recording is scored.
         */
        synchronized void end(boolean cancel) {
            if (!ended) {
                ended = true;
                cancelled = cancel;
            }
        }

        synchronized boolean isEnded() {
            return ended;
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            long totalSamples = 0;
            long voicedSamples = 0;
            double voicedRmsSum = 0;
            long lastVoicedSample = -1;
            boolean failed = false;
            AudioRecord audioRecord = null;
            RandomAccessFile out = null;
            try {
                File file = new File(wavPath);
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, BUFFER_SAMPLES * 2));
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("microphone not available");
                }
                out = new RandomAccessFile(file, "rw");
                out.setLength(0);
                out.write(wavHeader(0));
                audioRecord.startRecording();

                short[] samples = new short[BUFFER_SAMPLES];
                ByteBuffer bytes = ByteBuffer.allocate(BUFFER_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
                while (!isEnded()) {
                    int count = audioRecord.read(samples, 0, samples.length);
                    if (count < 0) {
                        throw new IOException("AudioRecord.read: " + count);
                    }
                    bytes.clear();
                    bytes.asShortBuffer().put(samples, 0, count);
                    out.write(bytes.array(), 0, count * 2);

                    double bufferSquares = 0;
                    for (int start = 0; start < count; start += FRAME_SAMPLES) {
                        int end = Math.min(count, start + FRAME_SAMPLES);
                        double squares = 0;
                        for (int i = start; i < end; i++) {
                            squares += (double) samples[i] * samples[i];
                        }
                        bufferSquares += squares;
                        double rms = Math.sqrt(squares / (end - start));
                        if (rms >= VOICED_RMS) {
                            voicedSamples += end - start;
                            voicedRmsSum += rms * (end - start);
                            lastVoicedSample = totalSamples + end;
                        }
                    }
                    totalSamples += count;
                    if (count > 0) {
                        listener.onUpdateVolume(volume(Math.sqrt(bufferSquares / count)));
                    }

                    long recordedMs = totalSamples * 1000 / SAMPLE_RATE;
                    if (lastVoicedSample < 0 && frontVadMs > 0 && recordedMs >= frontVadMs) {
                        end(false);
                        listener.onFrontVadTimeOut();
                    } else if (lastVoicedSample >= 0 && backVadMs > 0
                            && (totalSamples - lastVoicedSample) * 1000 / SAMPLE_RATE >= backVadMs) {
                        end(false);
                        listener.onBackVadTimeOut();
                    } else if (recordedMs >= MAX_RECORD_MS) {
                        end(false);
                        listener.onRecordLengthOut();
                    }
                }
                audioRecord.stop();
                out.seek(0);
                out.write(wavHeader(totalSamples * 2));
            } catch (IOException | RuntimeException e) {
                end(true);
                failed = true;
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (failed) {
                audioErrorCallback.onAudioError(-1);
                listener.onRecordStop();
                return;
            }
            if (isCancelled()) {
                return;
            }
            listener.onRecordStop();
            int overall = score(voicedSamples, voicedRmsSum, refText);
            try {
                // Only overall is sent here; the xs SDK's result carries further scores and
                // details beyond overall.
                listener.onResult(new JSONObject().put("result", new JSONObject().put("overall", overall)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Maps an RMS level to 0..100 over -60..0 dBFS.
     */
    private static int volume(double rms) {
        if (rms <= 0) {
            return 0;
        }
        double db = 20 * Math.log10(rms / FULL_SCALE);
        return (int) Math.round(Math.max(0, Math.min(100, (db + 60) * 100 / 60)));
    }

    /**
     * 0 when nothing was voiced. Otherwise 1..100 from how much of the expected speaking time (by
     * the reference text's word count) was voiced, weighted by how far the voiced frames rise above
     * the voicing threshold (full weight at 20 dB above it, 0.7 at the threshold).
     */
    private static int score(long voicedSamples, double voicedRmsSum, String refText) {
        if (voicedSamples == 0) {
            return 0;
        }
        String text = refText == null ? "" : refText.trim();
        int words = text.isEmpty() ? 1 : text.split("\\s+").length;
        double coverage = Math.min(1.0, voicedSamples / (double) SAMPLE_RATE / (words * SECONDS_PER_WORD));
        double aboveThresholdDb = 20 * Math.log10(voicedRmsSum / voicedSamples / VOICED_RMS);
        double clarity = Math.max(0, Math.min(1.0, aboveThresholdDb / 20));
        // Only loudness and voiced time count here, never what was said, unlike the xs SDK, which
        // scores pronunciation against refText. Example: a refText of 5 words expects 2 s of
        // voiced time. If 1.6 s is voiced at an average RMS of 5000, which is 20 dB above 500,
        // coverage is 0.8 and clarity is 1, so the score is 100 × 0.8 × 1.0 = 80.
        long overall = Math.round(100 * coverage * (0.7 + 0.3 * clarity));
        return (int) Math.max(1, Math.min(100, overall));
    }

    /**
     * The 44-byte RIFF header of a 16 kHz mono 16-bit PCM WAV file holding dataBytes of samples.
     */
    private static byte[] wavHeader(long dataBytes) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes))
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return header.array();
    }
}
