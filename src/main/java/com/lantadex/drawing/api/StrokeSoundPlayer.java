/*
 * Plays a looping stroke sound whose pitch and loudness follow how fast the pointer moves.
 * loadSounds must run first to fill a shared SoundPool. Each onPointerMove feeds the distance and
 * time since the previous move to updateLoop, which starts the loop or retunes it. stopSound ends
 * the loop and forgets the last point. release frees the pool and drops the singleton.
 */
package com.lantadex.drawing.api;

import android.graphics.PointF;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lantadex.drawing.utils.CiaoApplication;

import java.util.ArrayList;

public class StrokeSoundPlayer {
    /**
     * Static, so it is shared across instances and lives until release.
     */
    private static SoundPool soundPool = null;
    private static ArrayList<int[]> loadedSounds = null;
    private static StrokeSoundPlayer instance = null;
    /**
     * Stream id of the running loop, where 0 means nothing is playing.
     */
    private static int playingId;
    private PointF lastPoint;
    private long lastTime;

    public static StrokeSoundPlayer getInstance() {
        if (instance == null) {
            instance = new StrokeSoundPlayer();
        }
        return instance;
    }

    public void release() {
        if (loadedSounds != null) {
            for (int[] sound : loadedSounds) {
                soundPool.unload(sound[0]);
            }
            loadedSounds.clear();
            loadedSounds = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        playingId = 0;
        instance = null;
    }

    public synchronized void loadSounds(int[] ids) {
        // Only the first call loads anything. Later calls ignore their ids until release. The pool
        // mixes up to four streams at once.
        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            loadedSounds = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                int[] sound = new int[2];
                sound[0] = soundPool.load(CiaoApplication.getAppContext(), ids[i], 1);
                sound[1] = 0;
                loadedSounds.add(sound);
            }
        }
    }

    // The pointer's speed drives rate and volume of the looping sound
    private void updateLoop(PointF delta, long t, int pointerId) {
        // Worked example: a delta of (3,4) over 10 ms gives d=5 and v=0.5, so the rate is 1.5625
        // and the volume is about 0.083.
        float d = (float) Math.sqrt(delta.x*delta.x+delta.y*delta.y);
        float v = d/t;
        float rate = (float)(1.5+(v/8));
        float volume = (float)(1*(v/6));
        if (playingId == 0) {
            int id;
            try {
                // The loop uses the fourth loaded sample. If fewer than four were loaded, or
                // nothing was loaded, the call does nothing.
                id = loadedSounds.get(3)[0];
            } catch (Exception e) {
                return;
            }
            // A loop count of -1 repeats until stopSound stops the stream.
            playingId = soundPool.play(id, volume, volume, 1, -1, rate);
        } else {
            soundPool.setVolume(playingId, volume, volume);
            soundPool.setRate(playingId, rate);
        }
    }

    public void onPointerMove(float x, float y, int pointerId) {
        if (UserManager.getInstance().getSound()) {
            // On the first move after a stop, the delta is zero, so v is 0 and the loop starts at
            // rate 1.5 and volume 0.
            if (lastPoint == null) {
                lastPoint = new PointF(x, y);
            }
            updateLoop(new PointF(lastPoint.x-x, lastPoint.y-y), System.currentTimeMillis()-lastTime, pointerId);
            lastPoint.x = x;
            lastPoint.y = y;
            lastTime = System.currentTimeMillis();
        }
    }

    public void stopSound() {
        if (UserManager.getInstance().getSound()) {
            if (playingId != 0) {
                soundPool.stop(playingId);
                playingId = 0;
            }
            // Clearing the point makes the next move start again with a zero delta.
            lastPoint = null;
            lastTime = 0;
        }
    }
}
