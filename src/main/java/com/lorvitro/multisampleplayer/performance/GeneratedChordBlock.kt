/*
 * A labelled chord span in steps, listing its note numbers.
 */
package com.lorvitro.multisampleplayer.performance

data class GeneratedChordBlock(
    val label: String,
    val startStep: Int,
    val lengthSteps: Int,
    val notes: List<Int>,
)
