/*
 * Describes an audio file's format and size, and checks whether that format is accepted.
 */
package com.lorvitro.multisampleplayer.data

data class AudioFormatInfo(
    val sampleRate: Int,
    val bitDepth: Int,
    val channelCount: Int,
    val frameCount: Long,
    val durationMs: Long,
    val dataBytes: Long,
    val estimatedCacheBytes: Long,
) {
    /**
     * E.g. 48 kHz, 24-bit stereo passes; 96 kHz or 8-bit fails.
     */
    val isSupported: Boolean
        get() = sampleRate in setOf(44_100, 48_000) &&
            bitDepth in setOf(16, 24) &&
            channelCount in setOf(1, 2)
}
