/*
 * Two flow modes, each carrying a display label equal to its name.
 */
package com.lorvitro.multisampleplayer.performance

enum class ChordFlowMode(val label: String) {
    Smooth("Smooth"),
    Random("Random"),
}
