/*
 * Holds a WAV file count and their total size in bytes.
 */
package com.lorvitro.multisampleplayer.data

data class InstrumentStats(
    val wavCount: Int,
    val byteCount: Long
)
