/*
 * Pairs a fixed velocity value with its short label and menu text.
 */
package com.lorvitro.multisampleplayer

data class VelocityMode(
    val velocity: Int,
    val label: String,
    val menuLabel: String,
)
