/*
 * Quantize grid choices, each with its grid steps per quarter note and Off as 0; a null or unknown
 * label falls back to Sixteenth.
 */
package com.lorvitro.multisampleplayer.performance

enum class QuantizeGrid(val label: String, val stepsPerQuarter: Int) {
    Off("Off", 0),
    Eighth("1/8", 2),
    Sixteenth("1/16", 4),
    Triplet("1/8T", 3);

    companion object {
        fun fromLabel(label: String?): QuantizeGrid {
            return entries.firstOrNull { it.label == label } ?: Sixteenth
        }
    }
}
