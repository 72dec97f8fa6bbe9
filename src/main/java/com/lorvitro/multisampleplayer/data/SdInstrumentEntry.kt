/*
 * Pairs an instrument's name and Uri with its WAV count and byte total.
 */
package com.lorvitro.multisampleplayer.data

import android.net.Uri

data class SdInstrumentEntry(
    val name: String,
    val uri: Uri,
    val wavCount: Int,
    val byteCount: Long,
)
