/*
 * Summarises a folder scan: file counts, rejected or duplicate files, note and velocity coverage,
 * estimated cache bytes for source and loaded sets, and the load plan.
 */
package com.lorvitro.multisampleplayer.data

data class ValidationResult(
    val totalWavFiles: Int,
    val parsedSamples: Int,
    val loadedSamples: Int,
    val unmappedFiles: List<String>,
    val unsupportedFiles: List<String>,
    val duplicateLayers: List<String>,
    val duplicateLayersSkipped: Int,
    val missingNotes: List<Int>,
    val minNoteName: String?,
    val maxNoteName: String?,
    val velocityLayers: List<Int>,
    val sourceVelocityLayers: List<Int>,
    val estimatedCacheBytes: Long,
    val sourceEstimatedCacheBytes: Long,
    val loadPlan: SampleLoadPlan,
    val warnings: List<String>,
    val errors: List<String>,
)
