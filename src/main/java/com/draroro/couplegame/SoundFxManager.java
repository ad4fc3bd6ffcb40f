/*
 * Loads six short game sound effects into one SoundPool and plays them by the public SOUND_*
 * codes.
 */
package com.draroro.couplegame;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundFxManager {
    
    public static final int SOUND_CORRECT       = 101;
    public static final int SOUND_INCORRECT     = 102;
    public static final int SOUND_BUTTON        = 103;
    public static final int SOUND_CARD          = 104;
    public static final int SOUND_START         = 105;
    public static final int SOUND_END           = 106;
    
    /**
     * The pool allows only one stream, so starting an effect can cut off one still playing.
     */
    private SoundPool   sp      = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    int                 correct, incorrect, btn, card, start, end;
    
    /**
     * load() returns a sample id for each resource; play() passes these ids, not the SOUND_*
     * codes, to the pool.
     */
    public SoundFxManager(Context context) {
        correct     = sp.load(context, R.raw.dingdong, 1);
        incorrect   = sp.load(context, R.raw.boo, 1);
        btn         = sp.load(context, R.raw.btn, 1);
        card        = sp.load(context, R.raw.card, 1);
        start       = sp.load(context, R.raw.start, 1);
        end         = sp.load(context, R.raw.end, 1);
    }
    
    /**
     * Plays the matching sample once at full volume with priority 0, no loop and normal rate; an
     * unknown code plays nothing.
     */
    public void play(int sound) {
        switch (sound) {
        case SOUND_CORRECT: sp.play(correct, 1.0f, 1.0f, 0, 0, 1.0f); break;
        case SOUND_INCORRECT: sp.play(incorrect, 1.0f, 1.0f, 0, 0, 1.0f); break;
        case SOUND_BUTTON: sp.play(btn, 1.0f, 1.0f, 0, 0, 1.0f); break;
        case SOUND_CARD: sp.play(card, 1.0f, 1.0f, 0, 0, 1.0f); break;
        case SOUND_START: sp.play(start, 1.0f, 1.0f, 0, 0, 1.0f); break;
        case SOUND_END: sp.play(end, 1.0f, 1.0f, 0, 0, 1.0f); break;
        }
    }
    
    /**
     * Frees the pool and its samples, after which the pool can no longer play.
     */
    public void release() {
        sp.release();
    }

}
