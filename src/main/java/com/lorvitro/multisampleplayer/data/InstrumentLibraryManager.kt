package com.lorvitro.multisampleplayer.data

import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.Locale

private const val InstrumentsFolderName = "Instruments"

private const val LibraryMetadataFileName = ".msp_library.json"

private const val PhoneLibraryFolderName = "phone_instrument_library"

private const val PublicLibraryFolderName = "Multi-Sample Player"

private const val SingleInstrumentSdRootMessage =
    "That folder looks like one instrument because it contains WAV files directly. Use Load New Folder for one instrument, or choose SD Card / $PublicLibraryFolderName / $InstrumentsFolderName for SD backup."

/**
 * Size counts every file, but only .wav files are counted as WAVs. Negative lengths count as zero.
 */
private fun File.instrumentStats(): InstrumentStats {
    var wavCount = 0
    var sizeBytes = 0L
    walkTopDown().filter { it.isFile }.forEach { file ->
        sizeBytes += file.length().coerceAtLeast(0L)
        if (file.name.endsWith(".wav", ignoreCase = true)) wavCount++
    }
    return InstrumentStats(wavCount, sizeBytes)
}

private fun DocumentFile.instrumentStats(): InstrumentStats {
    var wavCount = 0
    var sizeBytes = 0L

    // Recurses into every subfolder, so the cost grows with the size of the tree.
    fun visit(file: DocumentFile) {
        if (file.isDirectory) {
            file.listFiles().forEach(::visit)
        } else {
            sizeBytes += file.length().coerceAtLeast(0L)
            if (file.name?.endsWith(".wav", ignoreCase = true) == true) wavCount++
        }
    }

    visit(this)
    return InstrumentStats(wavCount, sizeBytes)
}

private fun DocumentFile.hasTopLevelWavs(): Boolean {
    return listFiles().any { it.isFile && it.name?.endsWith(".wav", ignoreCase = true) == true }
}

private fun DocumentFile.findDirectory(name: String): DocumentFile? {
    // findFile can return a plain file with that name, and that result is rejected here.
    return findFile(name)?.takeIf { it.isDirectory }
}

/**
 * safeFileName never returns blank, so the "Instrument" fallback applies only when dots and spaces
 * are all that remain, as in "...".
 */
private fun safeInstrumentFolderName(value: String): String {
    return safeFileName(value)
        .trim()
        .trim('.')
        .ifBlank { "Instrument" }
        .take(80)
}

private fun safeFileName(value: String): String {
    return value.replace(Regex("""[\\/:*?"<>|]"""), "_")
        .replace(Regex("\\s+"), " ")
        .trim()
        .ifBlank { "unnamed" }
}

/**
 * "My Piano-01" becomes "my piano 01", so case and punctuation differences map to the same key.
 */
private fun String.libraryKey(): String {
    return lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

private fun mimeTypeFor(name: String): String {
    return when {
        name.endsWith(".wav", ignoreCase = true) -> "audio/wav"
        name.endsWith(".json", ignoreCase = true) -> "application/json"
        name.endsWith(".txt", ignoreCase = true) -> "text/plain"
        else -> "application/octet-stream"
    }
}
