/*
 * Describes one sample file by URI, MIDI note, velocity and audio format; nativeSampleId defaults
 * to 0.
 */
package com.lorvitro.multisampleplayer.data

import android.net.Uri

data class SampleLayer(
    val displayName: String,
    val fileName: String,
    val uri: Uri,
    val midiNote: Int,
    val noteName: String,
    val velocity: Int,
    val velocityWasDefaulted: Boolean,
    val audioFormat: AudioFormatInfo,
    val nativeSampleId: Long = 0L
)
