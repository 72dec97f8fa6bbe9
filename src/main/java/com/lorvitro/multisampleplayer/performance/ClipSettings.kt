package com.lorvitro.multisampleplayer.performance

data class ClipSettings(
    val bpm: Int,
    val bars: Int,
    val meter: ClipMeter,
) {
    /**
     * The raw bpm and bars are kept as given. lengthMs uses only the clamped values, so bpm 300 is
     * timed as 220.
     */
    val cleanBpm = bpm.coerceIn(40, 220)
    val cleanBars = bars.coerceIn(1, 16)
    val lengthMs = clipLengthMs(
        cleanBpm,
        cleanBars,
        meter.numerator,
        meter.denominator,
    )
}
