/*
 * Describes one editable clip note with id, pitch, start, duration and velocity; normalized
 * returns a copy fitted inside a clip of a given length.
 */
package com.lorvitro.multisampleplayer.performance

data class EditableClipNote(
    val id: Long,
    val note: Int,
    val startMs: Long,
    val durationMs: Long,
    val velocity: Int,
) {
    val endMs: Long get() = startMs + durationMs

    /**
     * Clamps pitch to 0..127 and velocity to 1..127, and fits the timing so the note starts at 0
     * or later, lasts at least the minimum and ends by the clip length; a length below 1 counts as
     * 1.
     */
    fun normalized(lengthMs: Long): EditableClipNote {
        val cleanLength = lengthMs.coerceAtLeast(1L)
        val minimumDuration = MIN_EDITABLE_NOTE_MS.coerceAtMost(cleanLength)
        val latestStart = (cleanLength - minimumDuration).coerceAtLeast(0L)
        val cleanStart = startMs.coerceIn(0L, latestStart)
        val cleanDuration = durationMs.coerceIn(minimumDuration, cleanLength)
        // The end is clipped while the start stays put: start 900 with duration 500 in a 1000 ms
        // clip keeps start 900 and ends at 1000, giving duration 100 when the minimum is no more
        // than 100.
        val cleanEnd = (cleanStart + cleanDuration).coerceIn(cleanStart + minimumDuration, cleanLength)
        return copy(
            note = note.coerceIn(0, 127),
            startMs = cleanStart,
            durationMs = (cleanEnd - cleanStart).coerceAtLeast(minimumDuration),
            velocity = velocity.coerceIn(1, 127),
        )
    }
}
