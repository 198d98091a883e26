/*
 * Loads raw sound clips into one SoundPool and plays them by their position in the constructor's
 * list. The shared instance holds the coin clip at index 0 and the reward clip at index 1.
 */
package com.kk.kkpicbook.util;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.support.annotation.RawRes;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.R;

import java.util.HashMap;

public class SoundPlayer {

    private static SoundPlayer instance;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds = new HashMap<>();

    public SoundPlayer(@RawRes int... resIds) {
        // Lollipop and later use the builder with music-stream attributes, while older versions
        // use the legacy constructor on the system stream. Both allow three streams at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(3);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
        }

        int index = 0;
        for (int resId : resIds) {
            soundIds.put(index++, soundPool.load(App.getInstance(), resId, 1));
        }
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer(R.raw.coin, R.raw.reward);
        }
        return instance;
    }


    public void play(int index) {
        int leftVolume = 1;
        int rightVolume = 1;
        int priority = 0;
        int loop = 0;
        float rate = 1;

        // An index that was never loaded, or any index after release empties the map, gives null
        // here and throws when unboxed.
        int soundId = soundIds.get(index);

        soundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
    }

    public void release() {
        soundPool.release();
        soundIds.clear();
    }

}
