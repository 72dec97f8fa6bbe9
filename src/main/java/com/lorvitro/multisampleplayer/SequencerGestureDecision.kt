/*
 * Watches pointer events after a down on the sequencer and classifies the gesture as "transform",
 * "tap" or "drag". A second pressed pointer wins first. It stores the centroid and span in the Ref
 * holders for the caller, and each change it handles is consumed. Otherwise it follows the
 * original pointer until that pointer lifts or moves past touch slop.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

suspend fun AwaitPointerEventScope.sequencerGestureDecision(
    transformCentroid: Ref.ObjectRef<Offset?>,
    transformSpan: Ref.FloatRef,
    startPosition: Offset,
    currentPosition: Ref.ObjectRef<Offset>,
    down: PointerInputChange,
): String {
    while (true) {
        // Slop is read again on each pass, so the current view configuration applies.
        val touchSlop = viewConfiguration.touchSlop
        val event = awaitPointerEvent()
        val pressedChanges = event.changes.filter { it.pressed }
        if (pressedChanges.size >= 2) {
            transformCentroid.element = sequencerPointerCentroid(pressedChanges)
            // If no centroid can be computed, the span is measured around the start position
            // instead.
            val centroid = transformCentroid.element ?: startPosition
            transformSpan.element = sequencerPointerSpan(pressedChanges, centroid)
            event.changes.forEach { it.consume() }
            return "transform"
        }
        // The first change is a fallback for when the original pointer id is not in the event.
        val pointer = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
        currentPosition.element = pointer.position
        pointer.consume()
        if (!pointer.pressed) return "tap"
        // Each axis is checked on its own: with a slop of 8 px and a start at (100, 100), a move
        // to (109, 100) gives 9 > 8 and returns "drag".
        if (abs(currentPosition.element.x - startPosition.x) > touchSlop ||
            abs(currentPosition.element.y - startPosition.y) > touchSlop
        ) {
            return "drag"
        }
    }
}
