/*
 * Carries one note event placed at a frame offset for export rendering.
 */
package com.lorvitro.multisampleplayer.audio

import com.lorvitro.multisampleplayer.performance.ClipEventType

internal data class RenderEvent(
    val frame: Int,
    val type: ClipEventType,
    val note: Int,
    val velocity: Int,
)
