/*
 * Carries one pad hit as an integer note and an integer velocity.
 */
package com.lorvitro.multisampleplayer

data class PadHit(
    val note: Int,
    val velocity: Int,
)
