/*
 * Bundles chord generation output; success is judged only by error being null.
 */
package com.lorvitro.multisampleplayer.performance

data class ChordGenerationResult(
    val notes: List<EditableClipNote>,
    val blocks: List<GeneratedChordBlock>,
    val availableChords: List<AvailableChord>,
    val error: String? = null,
) {
    val isSuccess: Boolean get() = error == null
}
