package com.lorvitro.multisampleplayer.performance

import kotlin.math.roundToLong

const val CLIP_MIN_BPM = 40
const val CLIP_MAX_BPM = 220
const val CLIP_MIN_BARS = 1
const val CLIP_MAX_BARS = 16
const val CLIP_MAX_NOTE_ONS = 512
private const val CLIP_MAX_EVENT_LINES = 2_048
private const val CLIP_MIN_METER_NUMERATOR = 1
private const val CLIP_MAX_METER_NUMERATOR = 12
private const val CLIP_MIN_METER_DENOMINATOR = 2
private const val CLIP_MAX_METER_DENOMINATOR = 16
private const val MIN_EDITABLE_NOTE_MS = 24L

val ClipMeters: List<ClipMeter> = listOf(
    ClipMeter(4, 4),
    ClipMeter(3, 4),
    ClipMeter(6, 8),
)

/**
 * Bpm, bars and meter are clamped first, so out-of-range input still gives a length. At 120 bpm, 4
 * bars of 4/4: 500 ms per beat, 4 beats per bar, 8000 ms.
 */
fun clipLengthMs(
    bpm: Int,
    bars: Int,
    numerator: Int,
    denominator: Int,
): Long {
    val cleanBpm = bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)
    val cleanBars = bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS)
    val cleanNumerator = numerator.coerceIn(CLIP_MIN_METER_NUMERATOR, CLIP_MAX_METER_NUMERATOR)
    val cleanDenominator = denominator.coerceIn(CLIP_MIN_METER_DENOMINATOR, CLIP_MAX_METER_DENOMINATOR)
    val beatMs = 60_000.0 / cleanBpm.toDouble()
    // Beats are counted in quarter notes, so 6/8 gives 6 × 0.5 = 3 beats per bar.
    val beatsPerBar = cleanNumerator.toDouble() * (4.0 / cleanDenominator.toDouble())
    val result = beatMs * beatsPerBar * cleanBars
    return result.roundToLong().coerceAtLeast(1)
}

// Drops out-of-range events, caps the number of note-ons and discards note-offs without a matching note-on.
internal fun sanitizeClipEvents(events: List<ClipEvent>, lengthMs: Long): List<ClipEvent> {
    val clipLength = lengthMs.coerceAtLeast(1L)
    val active = mutableMapOf<Int, Int>()
    var acceptedNoteOns = 0
    return events
        .withIndex()
        .filter { it.value.timeMs in 0..clipLength && it.value.note in 0..127 }
        .sortedWith(compareBy({ it.value.timeMs }, { it.index }))
        .mapNotNull { (_, event) ->
            when (event.type) {
                ClipEventType.NoteOn -> {
                    // A note-on at the clip end is dropped because it would have no length. The
                    // cap counts only note-ons that pass.
                    if (event.timeMs >= clipLength || acceptedNoteOns >= CLIP_MAX_NOTE_ONS) return@mapNotNull null
                    val note = event.note.coerceIn(0, 127)
                    active[note] = (active[note] ?: 0) + 1
                    acceptedNoteOns += 1
                    event.copy(
                        timeMs = event.timeMs.coerceIn(0L, clipLength),
                        note = note,
                        velocity = event.velocity.coerceIn(1, 127),
                    )
                }
                ClipEventType.NoteOff -> {
                    val note = event.note.coerceIn(0, 127)
                    val count = active[note] ?: 0
                    // A note-off without an open note-on of that pitch is dropped. Counts let
                    // overlapping notes of one pitch pair up.
                    if (count <= 0) return@mapNotNull null
                    if (count == 1) {
                        active.remove(note)
                    } else {
                        active[note] = count - 1
                    }
                    event.copy(
                        timeMs = event.timeMs.coerceIn(0L, clipLength),
                        note = note,
                        velocity = 0,
                    )
                }
            }
        }
}

// Moves note-offs that fall on or before their note-on to a minimum duration after it.
private fun repairShortNotes(events: List<ClipEvent>, lengthMs: Long, stepMs: Long): List<ClipEvent> {
    // Half a grid step, kept within 24–90 ms. A 125 ms step gives 62 ms.
    val minDurationMs = (stepMs / 2L).coerceIn(24L, 90L)
    val pendingOnsets = mutableMapOf<Int, MutableList<Long>>()
    return events.map { event ->
        when (event.type) {
            ClipEventType.NoteOn -> {
                pendingOnsets.getOrPut(event.note) { mutableListOf() }.add(event.timeMs)
                event
            }
            ClipEventType.NoteOff -> {
                val queue = pendingOnsets[event.note]
                // Note-offs pair with the oldest open note-on of that pitch.
                val startMs = queue?.takeIf { it.isNotEmpty() }?.removeAt(0)
                if (startMs != null && event.timeMs <= startMs) {
                    event.copy(timeMs = (startMs + minDurationMs).coerceAtMost(lengthMs))
                } else {
                    event
                }
            }
        }
    }
}

private fun eventOrder(type: ClipEventType): Int = when (type) {
    ClipEventType.NoteOff -> 0
    ClipEventType.NoteOn -> 1
}
