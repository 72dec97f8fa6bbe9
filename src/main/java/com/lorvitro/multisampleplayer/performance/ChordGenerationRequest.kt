/*
 * Immutable chord-generation parameters: count, length and voices are required, and the seed
 * defaults to null.
 */
package com.lorvitro.multisampleplayer.performance

data class ChordGenerationRequest(
    val chordCount: Int,
    val lengthSteps: Int,
    val voices: Int,
    val voicingMode: ChordVoicingMode = ChordVoicingMode.Any,
    val flowMode: ChordFlowMode = ChordFlowMode.Smooth,
    val enabledLabels: Set<String> = emptySet(),
    val velocity: Int = 92,
    val seed: Long? = null,
)
