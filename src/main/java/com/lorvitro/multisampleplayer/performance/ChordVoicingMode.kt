/*
 * Two chord voicing choices, each carrying a display label string.
 */
package com.lorvitro.multisampleplayer.performance

enum class ChordVoicingMode(val label: String) {
    Root("Root"),
    Any("Any"),
}
