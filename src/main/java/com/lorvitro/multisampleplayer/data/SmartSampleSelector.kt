/*
 * Picks which sample layers to load under a memory budget and reports the plan that results.
 * select turns each SampleLayer into a SmartSampleCandidate whose id is its index in the input
 * list. It passes them to selectCandidates, maps the chosen ids back to layers, and derives
 * warnings and errors from the plan. selectCandidates first drops duplicate (note, velocity)
 * layers. Only when the deduplicated set is over the count limit or the thinning byte target does
 * it call chooseMotoSmartSubset, which rebuilds the subset from fewer roots, then fewer
 * velocities, until it fits. The plan records source and loaded counts and bytes, plus the
 * farthest any source note lies from a loaded root.
 */
package com.lorvitro.multisampleplayer.data

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

private const val SMART_ROOT_TARGET = 19
private const val SMART_SAMPLE_TARGET = 60
private const val FULL_SAMPLE_LIMIT = 64
private const val MAX_REPRESENTATIVE_VELOCITIES = 6
private const val TARGET_ROOT_GAP_SEMITONES = 4

object SmartSampleSelector {
    /**
     * Hard cap, used only to raise an error once thinning is done; thinning itself aims at the
     * separate target below.
     */
    private const val SmartSampleBudgetBytes: Long = MOTO_SAMPLE_CACHE_CAP_BYTES
    private const val SmartSampleThinBudgetBytes: Long = MOTO_SMART_CACHE_TARGET_BYTES
    /**
     * More than this many deduplicated layers triggers thinning, even when they fit the byte
     * target.
     */
    private const val SmartSampleThinCountLimit: Int = FULL_SAMPLE_LIMIT
    private const val SmartRepresentativeLimit: Int = SMART_SAMPLE_TARGET

    fun select(samples: List<SampleLayer>): SmartSampleSelection {
        val candidates = samples.mapIndexed { index, sample ->
            SmartSampleCandidate(
                id = index,
                midiNote = sample.midiNote,
                velocity = sample.velocity,
                estimatedCacheBytes = sample.audioFormat.estimatedCacheBytes,
                durationMs = sample.audioFormat.durationMs,
                sampleRate = sample.audioFormat.sampleRate,
                channelCount = sample.audioFormat.channelCount,
                bitDepth = sample.audioFormat.bitDepth,
                fileName = sample.fileName
            )
        }
        val candidateSelection = selectCandidates(candidates)
        // Ids are list indices, so this map turns selected ids straight back into the caller's
        // SampleLayer objects.
        val samplesById = samples.mapIndexed { index, sample -> index to sample }.toMap()
        val selectedSamples = candidateSelection.selectedIds
            .mapNotNull(samplesById::get)
            .sortedWith(compareBy<SampleLayer>({ it.midiNote }, { it.velocity }, { it.fileName.lowercase() }))
        val plan = candidateSelection.plan
        val warnings = buildList {
            if (plan.duplicateSamplesSkipped > 0) {
                add("Moto Smart skipped ${plan.duplicateSamplesSkipped} exact duplicate layer(s).")
            }
            // isThinned is computed inside SampleLoadPlan; whenever it is set, the warning reports
            // loaded/source counts and the worst pitch reach.
            if (plan.isThinned) {
                add(
                    "Moto Smart loaded ${plan.loadedSamples} of ${plan.sourceSamples} samples; " +
                        "max pitch reach +/-${plan.maxPitchDistanceSemitones} semitone(s)."
                )
            }
        }
        val errors = buildList {
            // A plan over the thinning target but under this cap yields no error; over the cap, it
            // is still returned, only flagged.
            if (plan.loadedEstimatedCacheBytes > SmartSampleBudgetBytes) {
                add(
                    "Moto Smart plan still exceeds memory cap: ${bytesToMiB(plan.loadedEstimatedCacheBytes)} / ${bytesToMiB(SmartSampleBudgetBytes)}"
                )
            }
        }
        return SmartSampleSelection(
            samples = selectedSamples,
            plan = plan,
            warnings = warnings,
            errors = errors
        )
    }

    fun selectCandidates(candidates: List<SmartSampleCandidate>): SmartCandidateSelection {
        if (candidates.isEmpty()) {
            return SmartCandidateSelection(
                selectedIds = emptyList(),
                plan = SampleLoadPlan(
                    profileName = "Moto Smart",
                    sourceSamples = 0,
                    loadedSamples = 0,
                    sourceEstimatedCacheBytes = 0L,
                    loadedEstimatedCacheBytes = 0L,
                    selectedRootNotes = emptyList(),
                    selectedVelocityLayers = emptyList(),
                    maxPitchDistanceSemitones = 0,
                    omittedSamples = 0,
                    duplicateSamplesSkipped = 0
                )
            )
        }

        val sourceEstimatedCacheBytes = candidates.sumOf { it.estimatedCacheBytes }
        val canonicalCandidates = dedupeCandidates(candidates)
        // Counts layers removed by dedupe only; omittedSamples below also includes layers dropped
        // by thinning.
        val duplicateSamplesSkipped = candidates.size - canonicalCandidates.size
        val canonicalEstimatedCacheBytes = canonicalCandidates.sumOf { it.estimatedCacheBytes }
        val shouldThinMotoSmart =
            canonicalCandidates.size > SmartSampleThinCountLimit ||
                canonicalEstimatedCacheBytes > SmartSampleThinBudgetBytes
        val selectedCandidates = if (shouldThinMotoSmart) {
            chooseMotoSmartSubset(canonicalCandidates)
        } else {
            canonicalCandidates
        }.ifEmpty { canonicalCandidates.take(1) }
        val selectedMidiNotes = selectedCandidates.map { it.midiNote }.distinct().sorted()
        val selectedVelocities = selectedCandidates.map { it.velocity }.distinct().sorted()
        val sourceMidiNotes = canonicalCandidates.map { it.midiNote }.distinct().sorted()
        val loadedEstimatedCacheBytes = selectedCandidates.sumOf { it.estimatedCacheBytes }
        // "Moto Smart" wins over "Full Deduped" whenever thinning ran, even if duplicates were
        // also removed.
        val profileName = when {
            shouldThinMotoSmart -> "Moto Smart"
            duplicateSamplesSkipped > 0 -> "Full Deduped"
            else -> "Full"
        }

        return SmartCandidateSelection(
            selectedIds = selectedCandidates
                .sortedWith(compareBy<SmartSampleCandidate>({ it.midiNote }, { it.velocity }, { it.fileName.lowercase() }))
                .map { it.id },
            plan = SampleLoadPlan(
                profileName = profileName,
                sourceSamples = candidates.size,
                loadedSamples = selectedCandidates.size,
                sourceEstimatedCacheBytes = sourceEstimatedCacheBytes,
                loadedEstimatedCacheBytes = loadedEstimatedCacheBytes,
                selectedRootNotes = selectedMidiNotes,
                selectedVelocityLayers = selectedVelocities,
                maxPitchDistanceSemitones = maxPitchDistance(sourceMidiNotes, selectedMidiNotes),
                omittedSamples = candidates.size - selectedCandidates.size,
                duplicateSamplesSkipped = duplicateSamplesSkipped
            )
        )
    }

    // Keeps one layer per (note, velocity), preferring the longest and highest-quality file.
    private fun dedupeCandidates(candidates: List<SmartSampleCandidate>): List<SmartSampleCandidate> {
        // Ties on duration fall to channel count, bit depth, sample rate, lowercased name, then
        // id, so the survivor is deterministic; the result is ordered by note, velocity, id.
        return candidates
            .groupBy { it.midiNote to it.velocity }
            .values
            .map { group ->
                group.sortedWith(
                    compareByDescending<SmartSampleCandidate> { it.durationMs }
                        .thenByDescending { it.channelCount }
                        .thenByDescending { it.bitDepth }
                        .thenByDescending { it.sampleRate }
                        .thenBy { it.fileName.lowercase() }
                        .thenBy { it.id }
                ).first()
            }
            .sortedWith(compareBy<SmartSampleCandidate>({ it.midiNote }, { it.velocity }, { it.id }))
    }

    private fun chooseMotoSmartSubset(
        candidates: List<SmartSampleCandidate>
    ): List<SmartSampleCandidate> {
        val midiNotes = candidates.map { it.midiNote }.distinct().sorted()
        val velocities = candidates.map { it.velocity }.distinct().sorted()
        if (midiNotes.isEmpty() || velocities.isEmpty()) {
            return emptyList()
        }

        // With 30 notes and 8 velocities: velocityCount = min(8, 60/19 = 3) = 3, rootCount =
        // min(30, 60/3 = 20) = 20.
        val minRoots = minimumRootCount(midiNotes)
        var velocityCount = initialVelocityCount(midiNotes.size, velocities.size)
        var rootCount = initialRootCount(midiNotes.size, velocityCount)
        var selected = buildSubset(candidates, rootCount, velocityCount)
        var iterations = 0
        // Each pass removes one root until the minimum is reached, then one velocity; the loop
        // stops when bytes fit, both floors are hit, or 200 passes run, so the result may still be
        // over the target.
        while (selected.sumOf { it.estimatedCacheBytes } > SmartSampleThinBudgetBytes && iterations < 200) {
            if (rootCount <= minRoots && velocityCount <= 1) {
                break
            }
            if (rootCount > minRoots) {
                rootCount -= 1
            } else if (velocityCount > 1) {
                velocityCount -= 1
            }
            selected = buildSubset(candidates, rootCount, velocityCount)
            iterations += 1
        }
        return selected
    }

    private fun initialVelocityCount(noteCount: Int, velocityCount: Int): Int {
        // Assumes about 19 roots to split the 60-layer target across velocities, capped at 6
        // velocities and floored at 1.
        val roughRootBudget = min(noteCount, SMART_ROOT_TARGET).coerceAtLeast(1)
        val preferredVelocityCount = (SmartRepresentativeLimit / roughRootBudget).coerceAtLeast(1)
        return min(velocityCount, preferredVelocityCount.coerceAtMost(MAX_REPRESENTATIVE_VELOCITIES)).coerceAtLeast(1)
    }

    private fun initialRootCount(noteCount: Int, velocityCount: Int): Int {
        val roughRootBudget = (SmartRepresentativeLimit / velocityCount.coerceAtLeast(1)).coerceAtLeast(1)
        return min(noteCount, roughRootBudget)
    }

    /**
     * Floor on roots so gaps stay near 4 semitones: notes spanning 21..108 give ceil(87/4)+1 = 23,
     * clamped to between 4 and the note count; two or fewer notes are all kept.
     */
    private fun minimumRootCount(midiNotes: List<Int>): Int {
        if (midiNotes.size <= 2) {
            return midiNotes.size
        }
        val span = (midiNotes.last() - midiNotes.first()).coerceAtLeast(1)
        val octaveBasedFloor = ceil(span / TARGET_ROOT_GAP_SEMITONES.toDouble()).toInt() + 1
        return min(midiNotes.size, max(4, octaveBasedFloor))
    }

    private fun buildSubset(
        candidates: List<SmartSampleCandidate>,
        rootCount: Int,
        velocityCount: Int
    ): List<SmartSampleCandidate> {
        val midiNotes = candidates.map { it.midiNote }.distinct().sorted()
        val velocities = candidates.map { it.velocity }.distinct().sorted()
        val roots = chooseRootNotes(midiNotes, rootCount).toSet()
        val selectedVelocities = chooseRepresentativeValues(velocities, velocityCount)
        // A candidate can be nearest to several target velocities; the set stores it once, so a
        // root may contribute fewer layers than velocityCount.
        val selectedIds = linkedSetOf<Int>()

        // Every root comes from the candidates' own notes, so each has at least one candidate and
        // bestCandidate is non-null in practice.
        roots.sorted().forEach { root ->
            val rootCandidates = candidates.filter { it.midiNote == root }
            selectedVelocities.forEach { targetVelocity ->
                val bestCandidate = rootCandidates.minWithOrNull(
                    compareBy<SmartSampleCandidate> { abs(it.velocity - targetVelocity) }
                        .thenByDescending { it.durationMs }
                        .thenBy { it.fileName.lowercase() }
                        .thenBy { it.id }
                )
                if (bestCandidate != null) {
                    selectedIds += bestCandidate.id
                }
            }
        }

        return candidates
            .filter { it.id in selectedIds }
            .sortedWith(compareBy<SmartSampleCandidate>({ it.midiNote }, { it.velocity }, { it.id }))
    }

    private fun chooseRootNotes(midiNotes: List<Int>, targetCount: Int): List<Int> {
        if (midiNotes.size <= targetCount) {
            return midiNotes
        }
        // The lowest and highest notes are always kept so the whole range stays covered.
        val selected = linkedSetOf(midiNotes.first(), midiNotes.last())
        while (selected.size < targetCount) {
            // Greedy farthest-point choice: the next root is the note farthest from its nearest
            // chosen root. Ties go to the higher anchorScore, then to notes closer to the middle
            // note (distance negated), then to the higher note.
            val next = midiNotes
                .filterNot(selected::contains)
                .maxWithOrNull(
                    compareBy<Int> { note -> nearestDistance(note, selected) }
                        .thenBy { note -> anchorScore(note) }
                        .thenBy { note -> -abs(note - midiNotes[midiNotes.size / 2]) }
                        .thenBy { note -> note }
                ) ?: break
            selected += next
        }
        return selected.sorted()
    }

    private fun chooseRepresentativeValues(values: List<Int>, targetCount: Int): List<Int> {
        if (values.size <= targetCount) {
            return values
        }
        if (targetCount <= 1) {
            // A single target takes the middle value: [20, 64, 100, 127] gives index 2, so 100.
            return listOf(values[values.size / 2])
        }
        return (0 until targetCount)
            .map { index ->
                val position = index * (values.lastIndex.toDouble() / (targetCount - 1))
                values[position.toInt()]
            }
            .distinct()
            .ifEmpty { listOf(values[values.size / 2]) }
    }

    private fun maxPitchDistance(sourceMidiNotes: List<Int>, selectedMidiNotes: List<Int>): Int {
        if (sourceMidiNotes.isEmpty() || selectedMidiNotes.isEmpty()) {
            return 0
        }
        // Worst-case shift for any source note: source [48, 50, 52, 55] with roots [48, 55] gives
        // 50→2 and 52→3, so 3.
        return sourceMidiNotes.maxOf { note ->
            selectedMidiNotes.minOf { selectedNote -> abs(selectedNote - note) }
        }
    }

    private fun nearestDistance(note: Int, selectedMidiNotes: Set<Int>): Int {
        // Called only with a set already holding at least the first and last notes, so minOf never
        // sees an empty set.
        return selectedMidiNotes.minOf { selectedNote -> abs(selectedNote - note) }
    }

    // Prefers C, then G, F, and E/A as anchor roots.
    private fun anchorScore(note: Int): Int {
        // The double modulo keeps the pitch class in 0..11 even for negative notes; for example,
        // 60 maps to 0 and scores 5.
        return when ((note % 12 + 12) % 12) {
            0 -> 5
            7 -> 4
            5 -> 3
            4, 9 -> 2
            else -> 0
        }
    }

}
