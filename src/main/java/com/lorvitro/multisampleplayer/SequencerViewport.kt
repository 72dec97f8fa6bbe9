/*
 * Holds a sequencer's visible time window and its lane scroll position and span.
 */
package com.lorvitro.multisampleplayer

data class SequencerViewport(
    val startMs: Long,
    val visibleMs: Long,
    val laneStart: Float,
    val laneSpan: Float,
)
