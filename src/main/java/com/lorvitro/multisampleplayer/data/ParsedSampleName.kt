/*
 * Holds a MIDI note, its name, and a velocity flagged when defaulted.
 */
package com.lorvitro.multisampleplayer.data

data class ParsedSampleName(
    val midiNote: Int,
    val noteName: String,
    val velocity: Int,
    val velocityWasDefaulted: Boolean
)
