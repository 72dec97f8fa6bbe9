/*
 * Immutable value pairing a label with a root, intervals and voicings.
 */
package com.lorvitro.multisampleplayer.performance

data class AvailableChord(
    val label: String,
    val rootPitchClass: Int,
    val intervals: List<Int>,
    val voicings: List<List<Int>>,
)
