package com.lorvitro.multisampleplayer

/**
 * Ring's short label reads Sust, unlike its constant name.
 */
enum class SustainMode(val label: String, val menuLabel: String) {
    // Letting go releases the note.
    Gate("Gate", "Gate: release on lift"),
    // Pads ring out.
    Ring("Sust", "Sustain: ring out"),
    // Tap to hold.
    Latch("Latch", "Latch: tap to hold"),
}
