/*
 * Records one note event: its time, kind, note number and velocity.
 */
package com.lorvitro.multisampleplayer.performance

data class ClipEvent(
    val timeMs: Long,
    val type: ClipEventType,
    val note: Int,
    val velocity: Int,
)
