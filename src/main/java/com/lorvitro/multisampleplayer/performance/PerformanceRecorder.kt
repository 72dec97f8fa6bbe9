/*
 * Records a live performance as note events timed from the moment start is called. Until start
 * runs, and again after finish or cancel, every record call returns early because settings is
 * null. Note-ons are counted per pitch, so a note-off is recorded only when it closes an open
 * note. finish closes any notes still held, sanitizes the events and builds the clip.
 */
package com.lorvitro.multisampleplayer.performance

class PerformanceRecorder(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private var settings: ClipSettings? = null
    private var startedAtMs = 0L
    private val events = mutableListOf<ClipEvent>()
    // Number of open note-ons per pitch, so a key struck twice needs two note-offs before its
    // entry is removed.
    private val activeNoteCounts = mutableMapOf<Int, Int>()
    private var noteOnCount = 0
    // finish leaves this flag set so the caller can still read it afterwards; only start and
    // cancel reset it.
    var noteLimitReached: Boolean = false
        private set

    val isRecording: Boolean
        get() = settings != null

    fun start(settings: ClipSettings) {
        this.settings = settings
        startedAtMs = nowMs()
        events.clear()
        activeNoteCounts.clear()
        noteOnCount = 0
        noteLimitReached = false
    }

    fun recordNoteOn(note: Int, velocity: Int) {
        val currentSettings = settings ?: return
        // Once the cap is reached, further note-ons are dropped, but note-offs for notes already
        // open are still recorded.
        if (noteOnCount >= CLIP_MAX_NOTE_ONS) {
            noteLimitReached = true
            return
        }
        // Note-ons are capped one millisecond before the clip end, so with lengthMs 2000 a late
        // note-on lands at 1999 and never starts at the end itself.
        val timeMs = currentClipTime(currentSettings, allowClipEnd = false)
        val cleanNote = note.coerceIn(0, 127)
        events += ClipEvent(timeMs, ClipEventType.NoteOn, cleanNote, velocity.coerceIn(1, 127))
        activeNoteCounts[cleanNote] = (activeNoteCounts[cleanNote] ?: 0) + 1
        noteOnCount += 1
    }

    fun recordNoteOff(note: Int) {
        val currentSettings = settings ?: return
        val cleanNote = note.coerceIn(0, 127)
        // A note-off with no open note-on for that pitch is ignored, for example one for a key
        // pressed before start.
        val count = activeNoteCounts[cleanNote] ?: return
        if (count <= 0) return
        val timeMs = currentClipTime(currentSettings, allowClipEnd = true)
        events += ClipEvent(timeMs, ClipEventType.NoteOff, cleanNote, velocity = 0)
        if (count == 1) {
            activeNoteCounts.remove(cleanNote)
        } else {
            activeNoteCounts[cleanNote] = count - 1
        }
    }

    fun recordAllNotesOff() {
        val currentSettings = settings ?: return
        val timeMs = currentClipTime(currentSettings, allowClipEnd = true)
        // Iterates over a copy of the entries and emits one note-off per open count, all stamped
        // with the same time.
        activeNoteCounts.toList().forEach { (note, count) ->
            repeat(count.coerceAtLeast(0)) {
                events += ClipEvent(timeMs, ClipEventType.NoteOff, note, velocity = 0)
            }
        }
        activeNoteCounts.clear()
    }

    fun finish(): PerformanceClip? {
        val currentSettings = settings ?: return null
        // Closes held notes at the current clip time before the events are sanitized.
        recordAllNotesOff()
        val recordedEvents = sanitizeClipEvents(events, currentSettings.lengthMs)
        settings = null
        activeNoteCounts.clear()
        events.clear()
        noteOnCount = 0

        // Returns null when no note-on remains after guarding, so a take with no notes produces no
        // clip.
        return PerformanceClip(
            bpm = currentSettings.cleanBpm,
            bars = currentSettings.cleanBars,
            numerator = currentSettings.meter.numerator,
            denominator = currentSettings.meter.denominator,
            events = recordedEvents,
        ).guarded().takeIf { clip -> clip.events.any { it.type == ClipEventType.NoteOn } }
    }

    fun cancel() {
        settings = null
        activeNoteCounts.clear()
        events.clear()
        noteOnCount = 0
        noteLimitReached = false
    }

    private fun currentClipTime(settings: ClipSettings, allowClipEnd: Boolean): Long {
        val lengthMs = settings.lengthMs
        // coerceAtLeast keeps the range valid when lengthMs is 0.
        val maxEventTime = if (allowClipEnd) lengthMs else (lengthMs - 1L).coerceAtLeast(0L)
        val elapsed = nowMs() - startedAtMs
        // Clamping means a clock that reads earlier than the start time yields 0.
        return elapsed.coerceIn(0L, maxEventTime)
    }
}
