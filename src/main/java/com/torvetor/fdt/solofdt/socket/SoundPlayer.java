/*
 * Holds one process-wide SoundPool and the ids of three loaded clips in static fields, driven
 * through the Player in companion. loadSounds must run before playSound, because playSound reads
 * the pool without checking it and would hit a null pool otherwise. Calling loadSounds again
 * replaces the pool and all three ids without releasing the earlier pool.
 */
package com.torvetor.fdt.solofdt.socket;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.torvetor.fdt.solofdt.R;

public final class SoundPlayer {
    private static int beepSoundId;
    public static final Player companion = new Player();
    private static final float defaultVolume = 0.1f;
    private static int errorSoundId;
    private static int okSoundId;
    private static SoundPool soundPool;

    public static final SoundPool getSoundPool() {
        return soundPool;
    }

    public static final void setOkSoundId(int i) {
        okSoundId = i;
    }

    public static final void setSoundPool(SoundPool soundPool) {
        SoundPlayer.soundPool = soundPool;
    }

    public static final int getOkSoundId() {
        return okSoundId;
    }

    public static final void setErrorSoundId(int i) {
        errorSoundId = i;
    }

    public static final int getErrorSoundId() {
        return errorSoundId;
    }

    public static final void setBeepSoundId(int i) {
        beepSoundId = i;
    }

    public static final int getBeepSoundId() {
        return beepSoundId;
    }

    public static final class Player {
        private Player() {
        }

        /**
         * rawId is a raw resource id, not a pool sound id. It is mapped to the id stored by
         * loadSounds, and the clip plays at full volume on both channels with priority 0, no loop
         * and normal rate. Any other resource id returns without sound.
         */
        public final void playSound(int rawId) {
            SoundPool soundPool;
            int soundId;
            switch (rawId) {
                case R.raw.beep:
                    SoundPlayer.getSoundPool().play(SoundPlayer.getBeepSoundId(), 1.0f, 1.0f, 0, 0, 1.0f);
                    return;
                case R.raw.error:
                    soundPool = SoundPlayer.getSoundPool();
                    soundId = SoundPlayer.getErrorSoundId();
                    break;
                case R.raw.ok:
                    soundPool = SoundPlayer.getSoundPool();
                    soundId = SoundPlayer.getOkSoundId();
                    break;
                default:
                    return;
            }
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }

        public final void loadSounds(Context context) {
            SoundPool soundPool;
            // API 21 and later use the Builder; older versions use the constructor. Both cap
            // playback at two streams, so a third overlapping play makes the pool drop a stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(2);
                AudioAttributes.Builder attributes = new AudioAttributes.Builder();
                attributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                builder.setAudioAttributes(attributes.build());
                soundPool = builder.build();
            } else {
                soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
            }
            SoundPlayer.setSoundPool(soundPool);
            // SoundPool.load returns the id at once but loads in the background. A play issued
            // right after loading may stay silent until the clip is ready.
            SoundPlayer.setOkSoundId(SoundPlayer.getSoundPool().load(context, R.raw.ok, 1));
            SoundPlayer.setErrorSoundId(SoundPlayer.getSoundPool().load(context, R.raw.error, 1));
            SoundPlayer.setBeepSoundId(SoundPlayer.getSoundPool().load(context, R.raw.beep, 1));
        }
    }
}
