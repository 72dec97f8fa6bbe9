/*
 * Maps between grid pixels and time or note values: x spans viewLengthMs from viewStartMs, and y
 * spans laneSpan rows of laneNotes from the fractional lane laneStart. The inverse mappings clamp
 * into the timeline and lane list.
 */
package com.lorvitro.multisampleplayer

import kotlin.math.floor
import kotlin.math.roundToLong

data class SequencerLayout(
    val gridLeft: Float,
    val gridTop: Float,
    val gridWidth: Float,
    val gridHeight: Float,
    val laneNotes: List<Int>,
    val lengthMs: Long,
    val viewStartMs: Long,
    val viewLengthMs: Long,
    val laneStart: Float,
    val laneSpan: Float,
) {
    val rowCount = laneNotes.size.coerceAtLeast(1)
    val laneEnd = (laneStart + laneSpan).coerceAtMost(rowCount.toFloat())
    val rowHeight = gridHeight / laneSpan.coerceAtLeast(1f)
    val viewEndMs = (viewStartMs + viewLengthMs).coerceAtMost(lengthMs)

    fun timeToX(timeMs: Long): Float {
        // Not clamped, so times outside the window land off the grid; e.g. viewStartMs 1000,
        // viewLengthMs 4000, gridWidth 800, time 3000 gives x = gridLeft + 400.
        val fraction = (timeMs - viewStartMs).toFloat() / viewLengthMs.coerceAtLeast(1L)
        return gridLeft + gridWidth * fraction
    }

    fun xToTime(x: Float): Long {
        val fraction = ((x - gridLeft) / gridWidth.coerceAtLeast(1f)).coerceIn(0f, 1f)
        return (viewStartMs + viewLengthMs.coerceAtLeast(1L) * fraction)
            .roundToLong()
            .coerceIn(0L, lengthMs)
    }

    fun noteToLane(note: Int): Int? = laneNotes.indexOf(note).takeIf { it >= 0 }

    /**
     * True when the row from lane to lane+1 overlaps the visible range even partly.
     */
    fun laneVisible(lane: Int): Boolean = lane + 1f > laneStart && lane < laneEnd

    fun laneToY(lane: Int): Float {
        val visibleLane = lane.coerceIn(0, rowCount - 1)
        return gridTop + (visibleLane - laneStart) * rowHeight
    }

    fun noteToY(note: Int): Float? {
        val lane = noteToLane(note) ?: return null
        if (!laneVisible(lane)) return null
        return laneToY(lane)
    }

    fun yToLane(y: Float): Int {
        val rawLane = laneStart + (y - gridTop) / rowHeight.coerceAtLeast(1f)
        val firstLane = laneStart.coerceIn(0f, (rowCount - 1).toFloat())
        // Keeps the floored lane below laneEnd, so y at the grid's bottom edge maps to the last
        // visible lane.
        val lastExclusiveLane = (laneEnd - 0.001f).coerceIn(
            firstLane,
            (rowCount - 0.001f).coerceAtLeast(firstLane),
        )
        return floor(rawLane.coerceIn(firstLane, lastExclusiveLane)).toInt().coerceIn(0, rowCount - 1)
    }

    fun yToNote(y: Float): Int {
        val rowIndex = yToLane(y)
        return laneNotes.getOrElse(rowIndex) { laneNotes.firstOrNull() ?: 60 }
    }
}
