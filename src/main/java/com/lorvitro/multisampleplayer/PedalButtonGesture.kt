/*
 * Turns one press-and-release of a pointer into button callbacks and detects a double tap across
 * two separate gestures. It marks the shared pressing state and fires onDown on the first down,
 * then consumes every move until that pointer lifts, and then fires onUp. The time of each release
 * is kept in lastTapMillis between calls.
 */
package com.lorvitro.multisampleplayer

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.pedalButtonGesture(
    onDown: () -> Unit,
    onUp: () -> Unit,
    onDoubleTap: () -> Unit,
    pressing: MutableState<Boolean>,
    lastTapMillis: MutableState<Long>,
) {
    // requireUnconsumed = false lets the press start even if another handler has already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    pressing.value = true; onDown(); down.consume()
    while (true) {
        val event = awaitPointerEvent()
        // If the original pointer is missing from an event, the first change is tracked so the
        // loop can still end.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
        change.consume()
        if (!change.pressed) break
    }
    onUp()
    val now = System.currentTimeMillis()
    val currentLastTap = lastTapMillis.value
    // A release within 360 ms of the previous one counts as a double tap.
    if (currentLastTap > 0L && now - currentLastTap <= 360L) {
        // Resetting to 0 means a third quick tap starts a new pair instead of firing a second
        // double tap.
        lastTapMillis.value = 0L
        onDoubleTap()
    } else {
        lastTapMillis.value = now
    }
    pressing.value = false
}
