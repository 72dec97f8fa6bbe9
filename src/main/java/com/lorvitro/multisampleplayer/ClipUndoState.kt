/*
 * Holds one undo entry: a clip that may be null, plus an action label.
 */
package com.lorvitro.multisampleplayer

import com.lorvitro.multisampleplayer.performance.PerformanceClip

data class ClipUndoState(
    val clip: PerformanceClip?,
    val actionLabel: String,
)
