/*
 * Plays short click tones through a ToneGenerator: accented clicks use the ACK tone for 58 ms, and
 * other clicks use the beep tone for 38 ms.
 */
package com.lorvitro.multisampleplayer

import android.media.AudioManager
import android.media.ToneGenerator

class ClickTonePlayer {
    /**
     * The generator stays null if construction throws, so play then does nothing.
     */
    private var toneGenerator: ToneGenerator? = runCatching {
        ToneGenerator(AudioManager.STREAM_MUSIC, 60)
    }.getOrNull()

    fun play(accented: Boolean) {
        val tone = if (accented) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_BEEP
        val durationMs = if (accented) 58 else 38
        runCatching {
            toneGenerator?.startTone(tone, durationMs)
        }
    }

    fun release() {
        runCatching { toneGenerator?.release() }
        // Nulling the generator after release makes later play calls do nothing.
        toneGenerator = null
    }
}
