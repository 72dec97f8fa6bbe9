/*
 * Formats MIDI notes and byte sizes, and defines fixed cache byte limits.
 */
package com.lorvitro.multisampleplayer.data

fun midiToNoteName(midiNote: Int): String {
    val names = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    // The double modulo maps negative notes into 0..11, so -1 gives B.
    val semitone = ((midiNote % 12) + 12) % 12
    // Note 60 gives semitone 0 and octave 4, hence C4.
    val octave = (midiNote / 12) - 1
    return "${names[semitone]}$octave"
}

fun bytesToMiB(bytes: Long): String {
    return String.format("%.1f MiB", bytes / 1024.0 / 1024.0)
}

const val MAX_SINGLE_SAMPLE_CACHE_BYTES: Long = 64L * 1024L * 1024L
const val MOTO_SMART_CACHE_TARGET_BYTES: Long = 128L * 1024L * 1024L
const val MOTO_SAMPLE_CACHE_WARN_BYTES: Long = 192L * 1024L * 1024L
const val MOTO_SAMPLE_CACHE_CAP_BYTES: Long = 320L * 1024L * 1024L
