/*
 * Groups a feel amount with a short label and a menu label.
 */
package com.lorvitro.multisampleplayer

data class FeelMode(
    val amount: Float,
    val label: String,
    val menuLabel: String,
)
