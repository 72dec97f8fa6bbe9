/*
 * Holds the outcome of one clip export: output names, paths and note counts.
 */
package com.lorvitro.multisampleplayer.audio

data class ClipExportResult(
    val wavName: String,
    val metadataName: String,
    val displayPath: String,
    val destinationLabel: String,
    val usedSamples: Int,
    val skippedNotes: Int,
)
