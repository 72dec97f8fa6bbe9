/*
 * Extracts a MIDI note and velocity from a sample file name. parse drops the extension and reads
 * the first V-number velocity tag. It then picks the note token nearest that tag, or the last one
 * if there is no tag, and maps it through the semitone table. An out-of-range velocity or note
 * yields null.
 */
package com.lorvitro.multisampleplayer.data

import java.util.Locale

object FilenameParser {
    /**
     * V plus one to three digits, bounded by a non-alphanumeric character or an end: "_V100"
     * matches, "AV100" does not.
     */
    private val velocityRegex = Regex("""(?i)(^|[^A-Za-z0-9])V(?<vel>\d{1,3})(?=$|[^A-Za-z0-9])""")
    private val noteRegex = Regex(
        """(?i)(^|[^A-Za-z0-9#])(?<note>C#|Db|D#|Eb|F#|Gb|G#|Ab|A#|Bb|CS|DS|FS|GS|AS|C|D|E|F|G|A|B|H)(?<oct>-?\d+)(?=$|[^A-Za-z0-9#])""",
    )

    private val semitones = mapOf(
        "C" to 0,
        "C#" to 1,
        "DB" to 1,
        "CS" to 1,
        "D" to 2,
        "D#" to 3,
        "EB" to 3,
        "DS" to 3,
        "E" to 4,
        "F" to 5,
        "F#" to 6,
        "GB" to 6,
        "FS" to 6,
        "G" to 7,
        "G#" to 8,
        "AB" to 8,
        "GS" to 8,
        "A" to 9,
        "A#" to 10,
        "BB" to 10,
        "AS" to 10,
        "B" to 11,
        "H" to 11,
    )

    fun parse(fileName: String): ParsedSampleName? {
        val base = fileName.substringBeforeLast('.')
        val velocityMatch = velocityRegex.find(base)
        val velocity = velocityMatch?.groups?.get(2)?.value?.toIntOrNull()
        if (velocity != null && velocity !in 1..127) return null

        val noteMatches = noteRegex.findAll(base).toList()
        if (noteMatches.isEmpty()) return null

        // Prefer the note closest to the velocity tag; otherwise take the last note in the name.
        val noteMatch = if (velocityMatch != null) {
            // Distance compares match starts, which include the leading separator; on a tie the
            // earlier note wins.
            noteMatches.minBy { kotlin.math.abs(it.range.first - velocityMatch.range.first) }
        } else {
            noteMatches.last()
        }

        val rawNote = noteMatch.groups["note"]?.value?.uppercase(Locale.ROOT) ?: return null
        val octave = noteMatch.groups["oct"]?.value?.toIntOrNull() ?: return null
        val pitchClass = semitones[rawNote] ?: return null
        // C4 gives (4+1)*12+0 = 60; G#9 gives 128, which is rejected.
        val midi = (octave + 1) * 12 + pitchClass
        if (midi !in 0..127) return null

        // A missing tag becomes velocity 127 with velocityWasDefaulted set.
        return ParsedSampleName(
            midiNote = midi,
            noteName = midiToNoteName(midi),
            velocity = velocity ?: 127,
            velocityWasDefaulted = velocity == null,
        )
    }

}
