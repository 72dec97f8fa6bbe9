/*
 * Result of one library scan: paired instruments plus per-side counts.
 */
package com.lorvitro.multisampleplayer.data

data class InstrumentLibrarySnapshot(
    val instruments: List<LibraryInstrumentEntry>,
    val phoneCount: Int,
    val sdCount: Int,
    val sdRootLabel: String?,
)
