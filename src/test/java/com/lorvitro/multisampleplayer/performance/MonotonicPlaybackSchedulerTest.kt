/*
 * Starts a looping playback on a background coroutine and checks that close() ends it. The stop
 * callback must report false.
 */
package com.lorvitro.multisampleplayer.performance

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MonotonicPlaybackSchedulerTest {
    @Test
    fun closeEndsALoopingPlaybackAsStopped() {
        val scheduler = MonotonicPlaybackScheduler()
        val started = CompletableDeferred<Unit>()
        val stopped = CompletableDeferred<Boolean>()
        val playback = CoroutineScope(Dispatchers.Default).launch {
            // The clip is one note-on in 1000 ms. Completing started tells the test that playback
            // is running before it closes the scheduler.
            scheduler.play(listOf(ClipEvent(0, ClipEventType.NoteOn, 60, 100)), 1_000, { true }, { started.complete(Unit) }, onStop = { stopped.complete(it) })
        }
        runBlocking {
            started.await()
            scheduler.close()
            // withTimeoutOrNull gives null if onStop is not called within 2 s, and null fails the
            // comparison with false.
            assertEquals(false, withTimeoutOrNull(2_000) { stopped.await() })
        }
        // Cancels the launched job in case play has not returned.
        playback.cancel()
    }
}
