/*
 * Finds which triads or four-note chords can be built from up to 16 pad notes, then fills a
 * quantized clip with randomly chosen voicings of them as editable notes. discoverAvailableChords
 * takes every note subset of the voice count and keeps, per root and template, the subsets whose
 * pitch classes match exactly. generate filters those by enabled labels, works out how many chords
 * fit by grid steps and by the note-on cap, spaces their start steps with chordStartSteps, and
 * picks each voicing with chooseCandidate. In any flow mode other than Random, that pick favours
 * small movement from the previous chord. mergeWithExisting later joins generated notes to a
 * clip's own notes, keeping the existing ones first within the same cap.
 */
package com.lorvitro.multisampleplayer.performance

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.random.Random

internal object ChordGenerator {
    /**
     * Indexed by pitch class 0..11 to build chord labels, always with sharp spellings.
     */
    private val pitchNames = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    private data class ChordCandidate(
        val label: String,
        val notes: List<Int>,
    )

    private data class ChordTemplate(
        val suffix: String,
        val intervals: List<Int>,
    )

    /**
     * Intervals are semitones above the root; these are used when three voices are requested, the
     * next list when four are.
     */
    private val triadTemplates = listOf(
        ChordTemplate(suffix = "", intervals = listOf(0, 4, 7)),
        ChordTemplate(suffix = "m", intervals = listOf(0, 3, 7)),
        ChordTemplate(suffix = "dim", intervals = listOf(0, 3, 6)),
        ChordTemplate(suffix = "aug", intervals = listOf(0, 4, 8)),
        ChordTemplate(suffix = "sus2", intervals = listOf(0, 2, 7)),
        ChordTemplate(suffix = "sus4", intervals = listOf(0, 5, 7)),
    )

    private val seventhTemplates = listOf(
        ChordTemplate(suffix = "maj7", intervals = listOf(0, 4, 7, 11)),
        ChordTemplate(suffix = "m7", intervals = listOf(0, 3, 7, 10)),
        ChordTemplate(suffix = "7", intervals = listOf(0, 4, 7, 10)),
        ChordTemplate(suffix = "m7b5", intervals = listOf(0, 3, 6, 10)),
        ChordTemplate(suffix = "dim7", intervals = listOf(0, 3, 6, 9)),
        ChordTemplate(suffix = "6", intervals = listOf(0, 4, 7, 9)),
        ChordTemplate(suffix = "m6", intervals = listOf(0, 3, 7, 9)),
    )

    fun discoverAvailableChords(
        padNotes: List<Int>,
        voices: Int,
        voicingMode: ChordVoicingMode = ChordVoicingMode.Any,
    ): List<AvailableChord> {
        val resolvedVoices = voices.coerceIn(3, 4)
        // The 16-note cap is applied before sorting, so which notes survive depends on input
        // order. Sorting makes every combination ascending, so a voicing's first note is its bass.
        val notes = padNotes
            .filter { it in 0..127 }
            .distinct()
            .take(16)
            .sorted()
        if (notes.size < resolvedVoices) return emptyList()
        val uniquePitchClasses = notes.map(::pitchClass).toSet()
        val templates = if (resolvedVoices == 3) triadTemplates else seventhTemplates
        // Every subset of the chosen size, at most 1820 for 16 notes and four voices.
        val allVoicings = combinations(notes, resolvedVoices)
        val chords = mutableListOf<AvailableChord>()

        for (rootPitchClass in 0..11) {
            for (template in templates) {
                val requiredPitchClasses = template.intervals
                    .map { interval -> (rootPitchClass + interval) % 12 }
                    .toSet()
                // Cheap rejection before scanning voicings: the template's pitch classes must be
                // distinct and all present on the pads, e.g. root 0 with the major template needs
                // {0, 4, 7}.
                if (requiredPitchClasses.size != resolvedVoices || !uniquePitchClasses.containsAll(requiredPitchClasses)) {
                    continue
                }
                val voicings = allVoicings
                    .filter { voicing ->
                        val voicingPitchClasses = voicing.map(::pitchClass).toSet()
                        // The voicing must cover exactly the required classes, so three notes such
                        // as 60, 64, 72 give {0, 4} and fail. Any mode other than Any also demands
                        // the root in the bass.
                        voicingPitchClasses == requiredPitchClasses &&
                            (voicingMode == ChordVoicingMode.Any || pitchClass(voicing.first()) == rootPitchClass)
                    }
                    .distinct()
                if (voicings.isNotEmpty()) {
                    chords += AvailableChord(
                        label = pitchNames[rootPitchClass] + template.suffix,
                        rootPitchClass = rootPitchClass,
                        intervals = template.intervals,
                        voicings = voicings,
                    )
                }
            }
        }
        // Orders by root, then shorter label, so "C" comes before "Cm" and "Cdim".
        return chords.sortedWith(compareBy<AvailableChord> { it.rootPitchClass }.thenBy { it.label.length }.thenBy { it.label })
    }

    fun generate(
        padNotes: List<Int>,
        bpm: Int,
        bars: Int,
        meter: ClipMeter,
        quantizeGrid: QuantizeGrid,
        request: ChordGenerationRequest,
        startId: Long,
    ): ChordGenerationResult {
        val voices = request.voices.coerceIn(3, 4)
        val available = discoverAvailableChords(padNotes, voices, request.voicingMode)
            .filter { request.enabledLabels.isEmpty() || it.label in request.enabledLabels }
        // Discovery runs before this check so the caller still gets the available chords along
        // with the message.
        if (quantizeGrid == QuantizeGrid.Off || quantizeGrid.stepsPerQuarter <= 0) {
            return ChordGenerationResult(emptyList(), emptyList(), available, "Turn quantize on first.")
        }
        if (available.isEmpty()) {
            return ChordGenerationResult(emptyList(), emptyList(), available, "No $voices-note chords fit these 16 lanes.")
        }

        val settings = ClipSettings(bpm = bpm, bars = bars, meter = meter)
        val totalSteps = totalSequencerSteps(settings.cleanBars, meter, quantizeGrid)
        // Chord length is clamped into 1..totalSteps, so at least one chord always fits by space.
        val lengthSteps = request.lengthSteps.coerceIn(1, totalSteps.coerceAtLeast(1))
        val slotCountBySpace = totalSteps / lengthSteps
        val slotCountByNoteLimit = CLIP_MAX_NOTE_ONS / voices
        // For example 64 steps with 8-step chords gives 8 slots; the note cap divided by voices
        // can lower that.
        val maxChordCount = minOf(slotCountBySpace, slotCountByNoteLimit)
        // Because space always allows one slot here, this only triggers when the note cap is
        // smaller than the voice count.
        if (maxChordCount <= 0) {
            return ChordGenerationResult(emptyList(), emptyList(), available, "This clip is too short for that chord length.")
        }
        val chordCount = request.chordCount.coerceIn(1, maxChordCount)
        // A given seed reproduces the same starts and picks; without one the clock seeds it.
        val random = request.seed?.let(::Random) ?: Random(System.nanoTime())
        // Each voicing is its own candidate, so a chord with more voicings is more likely under a
        // uniform pick.
        val candidates = available.flatMap { chord ->
            chord.voicings.map { notes -> ChordCandidate(chord.label, notes) }
        }
        val startSteps = chordStartSteps(
            totalSteps = totalSteps,
            chordCount = chordCount,
            lengthSteps = lengthSteps,
            flowMode = request.flowMode,
            random = random,
        )
        // E.g. a 4000 ms clip over 32 steps gives 125 ms per step.
        val durationMsPerStep = settings.lengthMs.toDouble() / totalSteps.toDouble().coerceAtLeast(1.0)
        var previous: ChordCandidate? = null
        var nextId = startId.coerceAtLeast(1L)
        val blocks = mutableListOf<GeneratedChordBlock>()
        val notes = mutableListOf<EditableClipNote>()
        val velocity = request.velocity.coerceIn(1, 127)

        for (startStep in startSteps) {
            val candidate = chooseCandidate(candidates, previous, request.flowMode, random)
            // At 125 ms per step, a chord at step 8 lasting 8 steps starts at 1000 ms and ends at
            // 2000 ms, giving 1000 ms.
            val noteStart = (startStep * durationMsPerStep).roundToLong().coerceIn(0L, settings.lengthMs)
            val noteEnd = ((startStep + lengthSteps) * durationMsPerStep)
                .roundToLong()
                .coerceIn(noteStart + MIN_EDITABLE_NOTE_MS, settings.lengthMs)
            val noteDuration = (noteEnd - noteStart).coerceAtLeast(MIN_EDITABLE_NOTE_MS)
            // Chord notes take consecutive ids from nextId, which starts at startId or 1.
            candidate.notes.forEach { note ->
                notes += EditableClipNote(
                    id = nextId++,
                    note = note,
                    startMs = noteStart,
                    durationMs = noteDuration,
                    velocity = velocity,
                ).normalized(settings.lengthMs)
            }
            blocks += GeneratedChordBlock(
                label = candidate.label,
                startStep = startStep,
                lengthSteps = lengthSteps,
                notes = candidate.notes,
            )
            // Remembered so the next pick can be ranked against it.
            previous = candidate
        }

        // Same time sorts higher pitch first, then by id. chordCount times voices never exceeds
        // the cap, so the take only bounds the list.
        val sortedNotes = notes
            .sortedWith(compareBy<EditableClipNote> { it.startMs }.thenByDescending { it.note }.thenBy { it.id })
            .take(CLIP_MAX_NOTE_ONS)
        return ChordGenerationResult(sortedNotes, blocks, available, null)
    }

    fun mergeWithExisting(
        existingNotes: List<EditableClipNote>,
        generatedNotes: List<EditableClipNote>,
        lengthMs: Long,
    ): List<EditableClipNote> {
        val clipLengthMs = lengthMs.coerceAtLeast(1L)
        // Existing notes keep priority: they are clamped to the clip, those starting at or past
        // its end are dropped, and at most the cap is kept.
        val existing = existingNotes
            .map { it.normalized(clipLengthMs) }
            .filter { it.startMs < clipLengthMs }
            .take(CLIP_MAX_NOTE_ONS)
        // Generated notes only fill what is left, so they are the ones cut when the clip is full.
        val remainingSlots = (CLIP_MAX_NOTE_ONS - existing.size).coerceAtLeast(0)
        val generated = generatedNotes
            .map { it.normalized(clipLengthMs) }
            .filter { it.startMs < clipLengthMs }
            .take(remainingSlots)
        return (existing + generated)
            .sortedWith(compareBy<EditableClipNote> { it.startMs }.thenByDescending { it.note }.thenBy { it.id })
    }

    internal fun totalSequencerSteps(
        bars: Int,
        meter: ClipMeter,
        quantizeGrid: QuantizeGrid,
    ): Int {
        if (quantizeGrid.stepsPerQuarter <= 0) return 0
        // Steps equal bars × numerator × 4 × stepsPerQuarter ÷ denominator; 2 bars of 3/4 at 4
        // steps per quarter give 24.
        return (bars.coerceIn(CLIP_MIN_BARS, CLIP_MAX_BARS) * meter.numerator * 4.0 * quantizeGrid.stepsPerQuarter / meter.denominator)
            .roundToInt()
            .coerceAtLeast(1)
    }

    private fun chooseCandidate(
        candidates: List<ChordCandidate>,
        previous: ChordCandidate?,
        flowMode: ChordFlowMode,
        random: Random,
    ): ChordCandidate {
        // The first chord, a lone candidate or Random flow all use a uniform pick.
        if (candidates.size <= 1 || flowMode == ChordFlowMode.Random || previous == null) {
            return candidates[random.nextInt(candidates.size)]
        }
        // Pick randomly among the few smoothest transitions from the previous chord.
        val ranked = candidates.sortedWith(
            compareBy<ChordCandidate> { smoothnessScore(previous, it) }
                .thenBy { it.label },
        )
        // The random pick is made among up to the four lowest scores, ties ordered by label, so
        // the result varies but stays near the smoothest.
        val shortlistSize = 4.coerceAtMost(ranked.size)
        return ranked[random.nextInt(shortlistSize)]
    }

    // Lower is smoother: total voice movement plus bass jump, with a penalty for repeating the same chord.
    private fun smoothnessScore(
        previous: ChordCandidate,
        candidate: ChordCandidate,
    ): Int {
        // Notes pair by ascending position. From 60, 64, 67 to 57, 60, 64, movement is 3 + 4 + 3 =
        // 10 and the bass jump is 3, scoring 13. Repeating the same voicing scores 18 through the
        // penalty alone.
        val voiceMovement = previous.notes.zip(candidate.notes).sumOf { (left, right) -> abs(left - right) }
        val sameChordPenalty = if (previous.label == candidate.label) 18 else 0
        val bassJump = abs(previous.notes.first() - candidate.notes.first())
        return voiceMovement + bassJump + sameChordPenalty
    }

    private fun chordStartSteps(
        totalSteps: Int,
        chordCount: Int,
        lengthSteps: Int,
        flowMode: ChordFlowMode,
        random: Random,
    ): List<Int> {
        // Spread the unused steps over the gaps before, between and after the chords.
        val extraSteps = (totalSteps - chordCount * lengthSteps).coerceAtLeast(0)
        val slotCount = chordCount + 1
        // One gap before each chord plus one after the last. With 34 steps and three 8-step
        // chords, the 10 extra steps give 2 per gap with 2 left over.
        val gaps = MutableList(slotCount) { extraSteps / (chordCount + 1) }
        var remainder = extraSteps % (chordCount + 1)
        // Leftover steps go one per gap starting at gap 1 (or a random gap in Random flow) and
        // wrap around; in the example gaps become [2, 3, 3, 2] and starts 2, 13, 24.
        var fillIndex = if (flowMode == ChordFlowMode.Random) random.nextInt(gaps.size) else 1.coerceAtMost(gaps.lastIndex)
        while (remainder > 0) {
            gaps[fillIndex % gaps.size]++
            fillIndex++
            remainder--
        }
        val starts = mutableListOf<Int>()
        var cursor = gaps.first()
        repeat(chordCount) { index ->
            starts += cursor.coerceIn(0, (totalSteps - lengthSteps).coerceAtLeast(0))
            cursor += lengthSteps + gaps[index + 1]
        }
        return starts
    }

    private fun combinations(
        notes: List<Int>,
        size: Int,
    ): List<List<Int>> {
        val result = mutableListOf<List<Int>>()

        // Depth-first over increasing indices, so subsets come out in lexicographic order and each
        // appears once.
        fun visit(start: Int, current: MutableList<Int>) {
            if (current.size == size) {
                // A copy is stored because current keeps changing as the search backtracks.
                result += current.toList()
                return
            }
            for (index in start until notes.size) {
                current += notes[index]
                visit(index + 1, current)
                // Removes the note just added so the next index can take its place.
                current.removeAt(current.lastIndex)
            }
        }

        visit(0, mutableListOf())
        return result
    }

    /**
     * Works for negative values too: -1 maps to 11.
     */
    private fun pitchClass(note: Int): Int = ((note % 12) + 12) % 12
}
