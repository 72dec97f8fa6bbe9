/*
 * Enumerates four library states, each carrying a human-readable label string.
 */
package com.lorvitro.multisampleplayer.data

enum class LibraryInstrumentStatus(val label: String) {
    Ready("Ready"),
    OnSd("On SD"),
    SyncNeeded("Sync Needed"),
    MissingSdBackup("Missing SD Backup")
}
