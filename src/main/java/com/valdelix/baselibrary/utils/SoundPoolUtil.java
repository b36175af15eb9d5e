/*
 * Plays short sound resources through one lazily created SoundPool that every caller shares. The
 * first play of a resource loads it and plays it once loading finishes. Later plays reuse the
 * cached sound id straight away.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Despriction：SoundPool 的使用在版本 21以上和以下稍许差异
 */
public class SoundPoolUtil {


    private static SoundPool mSoundPool;

    /**
     * A missing key reads back as 0, and play() relies on that value to mean the resource has not
     * been loaded yet.
     */
    private static final SparseIntArray sounds = new SparseIntArray(); // resId -> loaded sound id


    public static SoundPool getInstance() {
        if (mSoundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mSoundPool = new SoundPool.Builder().setMaxStreams(3).build();
            } else {
                mSoundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 1);
            }
        }
        return mSoundPool;
    }

    public static void play(Context context, int resId) {
        SoundPool soundPool = getInstance();
        if (sounds.get(resId) != 0) {
            soundPool.play(sounds.get(resId), 1f, 1f, 0, 0, 1);
            return;
        }
        sounds.put(resId, soundPool.load(context, resId, 1));
        // The listener is set on the shared pool, so it replaces any earlier one and plays
        // whichever sample finishes loading next.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.play(sampleId, 1f, 1f, 0, 0, 1);
            }
        });
    }

}
