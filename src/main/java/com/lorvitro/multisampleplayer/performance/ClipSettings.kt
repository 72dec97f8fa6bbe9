/*
 * Holds clip tempo, bar count and meter; the raw bpm and bars stay stored, but only their clamped
 * copies feed lengthMs, which is computed once at construction.
 */
package com.lorvitro.multisampleplayer.performance

data class ClipSettings(
    val bpm: Int,
    val bars: Int,
    val meter: ClipMeter,
) {
    val cleanBpm = bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)
    val cleanBars = bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS)
    val lengthMs = clipLengthMs(
        cleanBpm,
        cleanBars,
        meter.numerator,
        meter.denominator,
    )
}
