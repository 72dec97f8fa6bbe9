/*
 * Fires a list of timed clip events on one playback thread, each at its millisecond offset within
 * a fixed-length cycle, and can repeat the cycle. play switches to the playback dispatcher,
 * filters and sorts the events, freezes the cycle length, then waits for each deadline by parking
 * in short slices against an injectable monotonic clock. The volatile running, cycleStartNanos and
 * cycleLengthNanos fields are written by play and read by currentPositionMs from any thread. close
 * shuts down an owned executor, which makes a waiting play throw CancellationException.
 */
package com.lorvitro.multisampleplayer.performance

import android.os.Process
import java.io.Closeable
import java.util.concurrent.Executors
import java.util.concurrent.locks.LockSupport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private const val NANOS_PER_MILLISECOND = 1_000_000L
/**
 * Caps each park at 2 ms, so cancellation and close are noticed within about that long even when
 * the next deadline is far off.
 */
private const val MAX_WAIT_SLICE_NANOS = 2L * NANOS_PER_MILLISECOND

/**
 * Schedules audio events against frozen snapshots using a monotonic clock.
 */
class MonotonicPlaybackScheduler(
    private val threadName: String = "MSP-Playback",
    dispatcher: CoroutineDispatcher? = null,
    private val nanoTime: () -> Long = System::nanoTime,
    private val parkNanos: (Long) -> Unit = LockSupport::parkNanos,
) : Closeable {
    private val executor =
        if (dispatcher == null) {
            Executors.newSingleThreadExecutor { runnable ->
                Thread(
                    {
                        runCatching {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                        }
                        runnable.run()
                    },
                    threadName,
                ).apply {
                    isDaemon = true
                    priority = Thread.MAX_PRIORITY
                }
            }
        } else {
            null
        }
    /**
     * A supplied dispatcher is used as is and no executor is created, so close then only clears
     * running.
     */
    private val playbackDispatcher = dispatcher ?: checkNotNull(executor).asCoroutineDispatcher()

    @Volatile
    private var running = false

    @Volatile
    private var cycleLengthNanos = 0L

    @Volatile
    private var cycleStartNanos = 0L

    fun currentPositionMs(): Long? {
        if (!running) return null
        val elapsedNanos = (nanoTime() - cycleStartNanos).coerceAtLeast(0L)
        // The position is clamped into 0..cycle length; for example, 2_500_000_000 ns elapsed in a
        // 2000 ms cycle reports 2000.
        return elapsedNanos.coerceAtMost(cycleLengthNanos) / NANOS_PER_MILLISECOND
    }

    suspend fun play(
        events: List<ClipEvent>,
        cycleLengthMs: Long,
        shouldLoop: () -> Boolean,
        onEvent: (ClipEvent) -> Unit,
        onCycleEnd: () -> Unit = {},
        onStop: (Boolean) -> Unit = {},
    ): Unit = withContext(playbackDispatcher) {
        require(cycleLengthMs > 0L) { "Playback cycle must have a positive length." }
        // Keeps the later millisecond-to-nanosecond multiplications from overflowing Long.
        require(cycleLengthMs <= Long.MAX_VALUE / NANOS_PER_MILLISECOND) {
            "Playback cycle is too long."
        }

        // Events outside 0..cycleLengthMs are dropped; an event at exactly cycleLengthMs fires
        // before onCycleEnd of the same cycle.
        val orderedEvents =
            events
                .filter { event -> event.timeMs in 0L..cycleLengthMs }
                .sortedBy(ClipEvent::timeMs)
        val frozenCycleLengthNanos = cycleLengthMs * NANOS_PER_MILLISECOND
        val timelineStartNanos = nanoTime()
        var cycleStart = timelineStartNanos
        var completedNormally = false

        running = true
        cycleLengthNanos = frozenCycleLengthNanos
        cycleStartNanos = cycleStart

        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                cycleStartNanos = cycleStart

                orderedEvents.forEach { event ->
                    waitUntil(
                        deadlineNanos = cycleStart + (event.timeMs * NANOS_PER_MILLISECOND),
                    )
                    currentCoroutineContext().ensureActive()
                    onEvent(event)
                }

                waitUntil(cycleStart + frozenCycleLengthNanos)
                currentCoroutineContext().ensureActive()
                onCycleEnd()

                // Drift-free looping: advance by the frozen length, not the observed end time.
                cycleStart += frozenCycleLengthNanos

                if (!shouldLoop()) break
            }

            completedNormally = true
        } finally {
            // onStop receives true only when shouldLoop returned false; cancellation, close or a
            // throwing callback gives false.
            onStop(completedNormally)
            running = false
        }
    }

    private suspend fun waitUntil(deadlineNanos: Long) {
        while (true) {
            currentCoroutineContext().ensureActive()
            // close() interrupts the executor's thread, after which parking returns at once, so
            // playback on it ends as if cancelled.
            if (executor?.isShutdown == true) throw CancellationException("Playback scheduler closed.")
            // With 5 ms remaining it parks 2, 2, then 1 ms, rechecking the clock after each slice
            // since parking may wake early.
            val remainingNanos = deadlineNanos - nanoTime()
            if (remainingNanos <= 0L) return
            parkNanos(remainingNanos.coerceAtMost(MAX_WAIT_SLICE_NANOS))
        }
    }

    override fun close() {
        running = false
        executor?.shutdownNow()
    }
}
