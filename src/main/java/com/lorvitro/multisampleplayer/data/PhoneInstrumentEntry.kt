/*
 * Describes one phone instrument folder with WAV count, byte size and label.
 */
package com.lorvitro.multisampleplayer.data

import java.io.File

data class PhoneInstrumentEntry(
    val name: String,
    val folder: File,
    val wavCount: Int,
    val byteCount: Long,
    val sourceLabel: String
)
