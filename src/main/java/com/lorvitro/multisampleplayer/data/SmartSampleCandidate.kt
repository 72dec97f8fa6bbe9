/*
 * Describes a candidate sample by id, note, velocity and cache size, with format fields defaulting
 * to 44,100 Hz, two channels and 16-bit.
 */
package com.lorvitro.multisampleplayer.data

data class SmartSampleCandidate(
    val id: Int,
    val midiNote: Int,
    val velocity: Int,
    val estimatedCacheBytes: Long,
    val durationMs: Long = 0L,
    val sampleRate: Int = 44_100,
    val channelCount: Int = 2,
    val bitDepth: Int = 16,
    val fileName: String = "",
)
