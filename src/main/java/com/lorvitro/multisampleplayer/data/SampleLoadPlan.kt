/*
 * Records source versus loaded sample counts and estimated cache bytes, along with the chosen root
 * notes and velocity layers.
 */
package com.lorvitro.multisampleplayer.data

data class SampleLoadPlan(
    val profileName: String,
    val sourceSamples: Int,
    val loadedSamples: Int,
    val sourceEstimatedCacheBytes: Long,
    val loadedEstimatedCacheBytes: Long,
    val selectedRootNotes: List<Int>,
    val selectedVelocityLayers: List<Int>,
    val maxPitchDistanceSemitones: Int,
    val omittedSamples: Int,
    val duplicateSamplesSkipped: Int,
) {
    /**
     * This is false when loadedSamples equals or exceeds sourceSamples, for example 40 of 40.
     */
    val isThinned: Boolean
        get() = loadedSamples < sourceSamples
}
