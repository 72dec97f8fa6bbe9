/*
 * Pairs an instrument name with nullable phone and SD entries and a status.
 */
package com.lorvitro.multisampleplayer.data

data class LibraryInstrumentEntry(
    val name: String,
    val phone: PhoneInstrumentEntry?,
    val sd: SdInstrumentEntry?,
    val status: LibraryInstrumentStatus
)
