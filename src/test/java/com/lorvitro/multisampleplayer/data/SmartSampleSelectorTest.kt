/*
 * Feeds SmartSampleSelector grids of equally sized candidates. It checks how the selector thins
 * them to a sample count and to a memory budget.
 */
package com.lorvitro.multisampleplayer.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartSampleSelectorTest {
    /**
     * Ids run in order over every note and velocity pair. For example, 36..96 with four layers
     * gives 61 × 4 = 244 candidates.
     */
    private fun candidates(notes: IntRange, velocities: List<Int>, bytes: Long) =
        notes.flatMap { note -> velocities.map { note to it } }
            .mapIndexed { id, (note, velocity) -> SmartSampleCandidate(id, note, velocity, bytes) }

    @Test
    fun thinsManyLayersToAboutSixtyKeepingTheExtremes() {
        val selection = SmartSampleSelector.selectCandidates(candidates(36..96, listOf(20, 60, 100, 127), 100_000L))
        val plan = selection.plan
        assertEquals("Moto Smart", plan.profileName)
        assertEquals(244, plan.sourceSamples)
        // At most 60 of the 244 are kept, yet the outer roots and velocity layers survive. No note
        // lies more than 2 semitones from a kept root.
        assertTrue(plan.isThinned && plan.loadedSamples <= 60)
        assertEquals(plan.loadedSamples, selection.selectedIds.size)
        assertEquals(listOf(36, 96), listOf(plan.selectedRootNotes.first(), plan.selectedRootNotes.last()))
        assertEquals(listOf(20, 127), listOf(plan.selectedVelocityLayers.first(), plan.selectedVelocityLayers.last()))
        assertTrue(plan.maxPitchDistanceSemitones <= 2)
    }

    @Test
    fun dropsRootsUntilUnderTheThinBudget() {
        // 20 roots of 10 MiB: 200 MiB is over the 128 MiB target, 12 roots fit.
        val plan = SmartSampleSelector.selectCandidates(candidates(60..79, listOf(100), 10L * 1024 * 1024)).plan
        assertEquals(12, plan.loadedSamples)
        // 12 roots use 120 MiB, and a 13th would reach 130 MiB.
        assertTrue(plan.loadedEstimatedCacheBytes <= MOTO_SMART_CACHE_TARGET_BYTES)
    }
}
