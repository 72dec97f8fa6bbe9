/*
 * Holds a recorded clip as tempo, bar count, meter and timed note events, and converts it to and
 * from editable notes and a pipe-separated text form. Reads of the events go through
 * sanitizeClipEvents against the length from clipLengthMs, which keeps events inside the clip,
 * caps note-ons and drops note-offs that have no open note-on. guarded, retimed, quantized,
 * fromEditableNotes and deserialize each return a new clip through copy or the constructor and
 * never change the receiver. editableNotes and fromEditableNotes are inverse views: one pairs note
 * events into notes first-in first-out per pitch, the other expands notes back into event pairs.
 */
package com.lorvitro.multisampleplayer.performance

import kotlin.math.roundToLong

data class PerformanceClip(
    val bpm: Int,
    val bars: Int,
    val numerator: Int,
    val denominator: Int,
    val events: List<ClipEvent>,
) {
    /**
     * Recomputed on every access from the clamped fields; for example 120 BPM, 2 bars, 4/4 gives
     * 500 ms × 4 × 2 = 4000.
     */
    val lengthMs: Long
        get() = clipLengthMs(bpm, bars, numerator, denominator)

    val meterLabel: String
        get() = "$numerator/$denominator"

    /**
     * Counts after sanitizing, so note-ons at or past lengthMs and those beyond the cap are not
     * counted.
     */
    val noteOnCount: Int
        get() = sortedEvents().count { it.type == ClipEventType.NoteOn }

    fun sortedEvents(): List<ClipEvent> = sanitizeClipEvents(events, lengthMs)

    /**
     * Sanitizes again after snapping, because quantizing can move events onto the clip end.
     */
    fun playbackEvents(grid: QuantizeGrid): List<ClipEvent> {
        return quantized(grid).sortedEvents()
    }

    /**
     * Events are sanitized against the clamped length, so shrinking bars or raising tempo here
     * drops events that fall past the new end.
     */
    fun guarded(): PerformanceClip {
        val clipBpm = bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)
        val clipBars = bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS)
        val clipNumerator = numerator.coerceIn(CLIP_MIN_METER_NUMERATOR, CLIP_MAX_METER_NUMERATOR)
        val clipDenominator = denominator.coerceIn(CLIP_MIN_METER_DENOMINATOR, CLIP_MAX_METER_DENOMINATOR)
        val clipLengthMs = clipLengthMs(clipBpm, clipBars, clipNumerator, clipDenominator)
        val guardedEvents = sanitizeClipEvents(events, clipLengthMs)
        return copy(
            bpm = clipBpm,
            bars = clipBars,
            numerator = clipNumerator,
            denominator = clipDenominator,
            events = guardedEvents,
        )
    }

    /**
     * Pairs each NoteOff with the earliest still-open NoteOn of the same pitch. Notes shorter than
     * 24 ms are stretched, and starts are pulled back so that length still fits. Example: in a
     * 4000 ms clip, on at 3990 and off at 3995 gives start 3976, end 4000, duration 24.
     */
    fun editableNotes(): List<EditableClipNote> {
        val limit = lengthMs.coerceAtLeast(1L)
        val minDuration = MIN_EDITABLE_NOTE_MS.coerceAtMost(limit)
        val latestStart = (limit - minDuration).coerceAtLeast(0L)
        val openNotes = mutableMapOf<Int, MutableList<ClipEvent>>()
        val notes = mutableListOf<EditableClipNote>()
        var nextId = 1L

        sortedEvents().forEach { event ->
            when (event.type) {
                ClipEventType.NoteOn -> {
                    openNotes.getOrPut(event.note) { mutableListOf() }.add(event)
                }
                ClipEventType.NoteOff -> {
                    // Reads the oldest open NoteOn and then removes it, so overlapping notes of
                    // one pitch close in the order they started.
                    val start = openNotes[event.note]?.firstOrNull()
                    if (openNotes[event.note]?.isNotEmpty() == true) {
                        openNotes[event.note]?.removeAt(0)
                    }
                    if (start != null) {
                        // Clamps the start so that startMs + minDuration never passes limit, which
                        // keeps the coerceIn range on the next line valid.
                        val startMs = start.timeMs.coerceIn(0L, (limit - minDuration).coerceAtLeast(0L))
                        val endMs = event.timeMs.coerceIn(startMs + minDuration, limit)
                        notes += EditableClipNote(
                            id = nextId++,
                            note = event.note.coerceIn(0, 127),
                            startMs = startMs,
                            durationMs = (endMs - startMs).coerceAtLeast(minDuration),
                            velocity = start.velocity.coerceIn(1, 127),
                        )
                    }
                }
            }
        }

        // Notes that never received a NoteOff run to the end of the clip.
        openNotes.values.flatten().forEach { start ->
            val startMs = start.timeMs.coerceIn(0L, latestStart)
            notes += EditableClipNote(
                id = nextId++,
                note = start.note.coerceIn(0, 127),
                startMs = startMs,
                durationMs = (limit - startMs).coerceAtLeast(minDuration),
                velocity = start.velocity.coerceIn(1, 127),
            ).normalized(limit)
        }

        // Ids follow the order in which notes were built, not this final order; ties on start put
        // the higher pitch first.
        return notes.sortedWith(compareBy<EditableClipNote> { it.startMs }.thenByDescending { it.note })
    }

    /**
     * Scales each event time by the ratio of new to old length; an event at 1000 in a 4000 ms clip
     * lands at 750 when the new length is 3000.
     */
    fun retimed(settings: ClipSettings): PerformanceClip {
        val sourceLength = lengthMs.coerceAtLeast(1L)
        val nextLength = settings.lengthMs.coerceAtLeast(1L)
        val retimedEvents = sortedEvents().map { event ->
            val ratio = event.timeMs.toDouble() / sourceLength
            event.copy(timeMs = (ratio * nextLength).roundToLong().coerceIn(0L, nextLength))
        }
        return copy(
            bpm = settings.cleanBpm,
            bars = settings.cleanBars,
            numerator = settings.meter.numerator,
            denominator = settings.meter.denominator,
            events = sanitizeClipEvents(retimedEvents, nextLength),
        ).guarded()
    }

    /**
     * The step is one grid division at the clamped tempo, and each event snaps to the nearest
     * step. Example: 120 BPM with 4 steps per quarter gives 125 ms, so an event at 190 ms (1.52
     * steps) moves to 250.
     */
    fun quantized(grid: QuantizeGrid): PerformanceClip {
        val source = sortedEvents()
        if (grid == QuantizeGrid.Off || source.isEmpty()) {
            // Even unquantized, note-offs at or before their note-on are pushed out; the 120
            // passed here gives a 60 ms minimum in repairShortNotes.
            return copy(events = sanitizeClipEvents(repairShortNotes(source, lengthMs, 120L), lengthMs))
        }
        val clipBpm = bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)
        val stepMs = (60_000.0 / clipBpm / grid.stepsPerQuarter)
            .roundToLong()
            .coerceAtLeast(1L)
        val quantizedEvents = source.map { event ->
            val grid = (event.timeMs.toDouble() / stepMs).roundToLong()
            event.copy(timeMs = (grid * stepMs).coerceIn(0L, lengthMs))
        }
        // Snapping can put a note-off on its note-on, so notes are repaired before sanitizing; a
        // 125 ms step gives a 62 ms minimum.
        return copy(events = sanitizeClipEvents(repairShortNotes(quantizedEvents, lengthMs, stepMs), lengthMs))
    }

    fun description(): String {
        val hits = noteOnCount
        // Returns the placeholder whenever no note-on survives sanitizing.
        if (hits <= 0) return "No clip"
        val barText = if (bars == 1) "bar" else "bars"
        return "${bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS)} $barText $meterLabel  ${bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)} BPM  $hits hits"
    }

    /**
     * The header carries the version tag and four clamped fields, for example MSPCLIP1|120|2|4|4.
     * Each event follows on its own line as time|type name|note|velocity. A clip with no events
     * serializes to the header alone.
     */
    fun serialize(): String {
        val header = listOf(
            SERIAL_VERSION,
            bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM),
            bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS),
            numerator.coerceIn(CLIP_MIN_METER_NUMERATOR, CLIP_MAX_METER_NUMERATOR),
            denominator.coerceIn(CLIP_MIN_METER_DENOMINATOR, CLIP_MAX_METER_DENOMINATOR),
        )
            .joinToString("|")
        val lines = sortedEvents().joinToString("\n") { event ->
            listOf(event.timeMs, event.type.name, event.note, event.velocity).joinToString("|")
        }
        return if (lines.isBlank()) header else "$header\n$lines"
    }

    companion object {
        private const val SERIAL_VERSION = "MSPCLIP1"
        /**
         * deserialize accepts this tag as well as SERIAL_VERSION.
         */
        private const val LEGACY_SERIAL_VERSION = "TGCLIP2"

        /**
         * Returns null when no note survives. Notes shorter than MIN_EDITABLE_NOTE_MS or starting
         * at or after the clip length are dropped. Only the first CLIP_MAX_NOTE_ONS notes by start
         * time are kept.
         */
        fun fromEditableNotes(
            bpm: Int,
            bars: Int,
            numerator: Int,
            denominator: Int,
            notes: List<EditableClipNote>,
        ): PerformanceClip? {
            val clipBpm = bpm.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM)
            val clipBars = bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS)
            val clipNumerator = numerator.coerceIn(CLIP_MIN_METER_NUMERATOR, CLIP_MAX_METER_NUMERATOR)
            val clipDenominator = denominator.coerceIn(CLIP_MIN_METER_DENOMINATOR, CLIP_MAX_METER_DENOMINATOR)
            val clipLengthMs = clipLengthMs(clipBpm, clipBars, clipNumerator, clipDenominator)
            val normalizedNotes = notes
                .map { it.normalized(clipLengthMs) }
                .filter { it.durationMs >= MIN_EDITABLE_NOTE_MS && it.startMs < clipLengthMs }
                .sortedWith(compareBy<EditableClipNote> { it.startMs }.thenByDescending { it.note }.thenBy { it.id })
                .take(CLIP_MAX_NOTE_ONS)
            // At equal times a NoteOff sorts before a NoteOn, so a pitch that ends and restarts on
            // the same tick closes before it reopens. The stable sort in sanitizeClipEvents keeps
            // that order.
            val events = normalizedNotes.flatMap { note ->
                listOf(
                    ClipEvent(note.startMs, ClipEventType.NoteOn, note.note, note.velocity),
                    ClipEvent((note.startMs + note.durationMs).coerceAtMost(clipLengthMs), ClipEventType.NoteOff, note.note, 0),
                )
            }.sortedWith(compareBy<ClipEvent> { it.timeMs }.thenBy { eventOrder(it.type) })
            val clip = PerformanceClip(
                bpm = clipBpm,
                bars = clipBars,
                numerator = clipNumerator,
                denominator = clipDenominator,
                events = events,
            ).guarded()
            return clip.takeIf { clip.events.any { it.type == ClipEventType.NoteOn } }
        }

        /**
         * Returns null for an empty input, a short or unknown header, any non-numeric header
         * field, or a result without a note-on. Bad event lines are skipped one by one, and at
         * most CLIP_MAX_EVENT_LINES are read.
         */
        fun deserialize(raw: String?): PerformanceClip? {
            if (raw.isNullOrBlank()) return null
            val lines = raw.lineSequence().filter { it.isNotBlank() }
            val header = lines.firstOrNull()?.split("|") ?: return null
            if (header.size < 5 || header[0] !in setOf(SERIAL_VERSION, LEGACY_SERIAL_VERSION)) return null
            val bpm = header[1].toIntOrNull()?.coerceIn(CLIP_MIN_BPM, CLIP_MAX_BPM) ?: return null
            val bars = header[2].toIntOrNull()?.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS) ?: return null
            val numerator = header[3].toIntOrNull()?.coerceIn(CLIP_MIN_METER_NUMERATOR, CLIP_MAX_METER_NUMERATOR) ?: return null
            val denominator = header[4].toIntOrNull()?.coerceIn(CLIP_MIN_METER_DENOMINATOR, CLIP_MAX_METER_DENOMINATOR) ?: return null
            val length = clipLengthMs(bpm, bars, numerator, denominator)
            val events = raw.lineSequence()
                .filter { it.isNotBlank() }
                .drop(1)
                .take(CLIP_MAX_EVENT_LINES)
                .mapNotNull { line ->
                    val parts = line.split("|")
                    if (parts.size < 4) return@mapNotNull null
                    // Late times are clamped to the clip end rather than dropped, and sanitizing
                    // then discards any NoteOn that lands there.
                    val timeMs = parts[0].toLongOrNull()?.coerceIn(0L, length) ?: return@mapNotNull null
                    // valueOf throws on an unknown name; runCatching turns that into a skipped
                    // line.
                    val type = runCatching { ClipEventType.valueOf(parts[1]) }.getOrNull() ?: return@mapNotNull null
                    val note = parts[2].toIntOrNull()?.coerceIn(0, 127) ?: return@mapNotNull null
                    val velocity = parts[3].toIntOrNull()?.coerceIn(0, 127) ?: return@mapNotNull null
                    ClipEvent(timeMs, type, note, velocity)
                }
                .toList()
            return PerformanceClip(bpm, bars, numerator, denominator, events)
                .guarded()
                .takeIf { it.events.any { event -> event.type == ClipEventType.NoteOn } }
        }
    }
}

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
/**
 * Shortest note the editor keeps or creates, and the lower bound of the repair minimum in
 * repairShortNotes.
 */
internal const val MIN_EDITABLE_NOTE_MS = 24L

/**
 * Each meter here lies within the numerator and denominator ranges above.
 */
val ClipMeters: List<ClipMeter> = listOf(
    ClipMeter(4, 4),
    ClipMeter(3, 4),
    ClipMeter(6, 8),
)

/**
 * Beats are counted in quarter notes, so 6/8 at 120 BPM is 500 × 6 × 0.5 = 1500 ms per bar. The
 * result is at least 1.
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
    val beatMs = 60_000.0 / cleanBpm
    val beatsPerBar = cleanNumerator * (4.0 / cleanDenominator)
    val result = beatMs * beatsPerBar * cleanBars
    return result.roundToLong().coerceAtLeast(1)
}

// Drops out-of-range events, caps the number of note-ons and discards note-offs without a matching note-on.
internal fun sanitizeClipEvents(events: List<ClipEvent>, lengthMs: Long): List<ClipEvent> {
    val clipLength = lengthMs.coerceAtLeast(1L)
    val active = mutableMapOf<Int, Int>()
    var acceptedNoteOns = 0
    // Sorting by time and then by input index keeps the original order of events that share a
    // time.
    return events
        .withIndex()
        .filter { it.value.timeMs in 0..clipLength && it.value.note in 0..127 }
        .sortedWith(compareBy({ it.value.timeMs }, { it.index }))
        .mapNotNull { (_, event) ->
            when (event.type) {
                ClipEventType.NoteOn -> {
                    // A NoteOn exactly at the clip end is dropped because it could not sound,
                    // while a NoteOff there is kept.
                    if (event.timeMs >= clipLength || acceptedNoteOns >= CLIP_MAX_NOTE_ONS) return@mapNotNull null
                    val note = event.note.coerceIn(0, 127)
                    // Counts open notes per pitch, so two overlapping note-ons of one pitch each
                    // need their own NoteOff. Note-ons never closed stay in the output.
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
                    // A NoteOff with no open note-on of its pitch is discarded.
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
    // Half a step, clamped to 24–90 ms; a 250 ms step gives 90 and a 30 ms step gives 24.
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
                // Matches first-in first-out per pitch, the same pairing editableNotes uses.
                val startMs = queue?.takeIf { it.isNotEmpty() }?.removeAt(0)
                // Only note-offs at or before their start move; later note-offs and unmatched ones
                // pass through unchanged.
                if (startMs != null && event.timeMs <= startMs) {
                    event.copy(timeMs = (startMs + minDurationMs).coerceAtMost(lengthMs))
                } else {
                    event
                }
            }
        }
    }
}

/**
 * Sort key that puts a NoteOff ahead of a NoteOn at the same time.
 */
private fun eventOrder(type: ClipEventType): Int = when (type) {
    ClipEventType.NoteOff -> 0
    ClipEventType.NoteOn -> 1
}
