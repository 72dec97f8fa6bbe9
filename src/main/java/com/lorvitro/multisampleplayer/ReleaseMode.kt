/*
 * Three release presets, each with a short label, a menu label and a release time in milliseconds.
 */
package com.lorvitro.multisampleplayer

enum class ReleaseMode(
    val label: String,
    val menuLabel: String,
    val releaseMs: Float,
) {
    Choke("Choke", "Choke: tight lift", 45f),
    Natural("Nat", "Natural: playable tail", 180f),
    Bloom("Bloom", "Bloom: long tail", 520f),
}
