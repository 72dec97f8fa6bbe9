package com.lorvitro.multisampleplayer

/**
 * label is the short form; menuLabel is the longer menu text.
 */
enum class SlideMode(val label: String, val menuLabel: String) {
    // Every pad re-attacks.
    Retrig("Retrig", "Retrig: every pad re-attacks"),
    // Smooth pad changes.
    Legato("Legato", "Legato: smooth pad changes"),
    // Swipes cascade across the pads.
    Strum("Strum", "Strum: swipes cascade"),
}
