/*
 * Builds an Instrument from a folder of WAV files, reached either through a document tree URI or a
 * plain File directory. Both entry points keep only .wav files, sort them by lowercased name, and
 * wrap each one in a SourceWavFile that holds its sorted position and a lazy stream opener. They
 * then hand that list to scanFiles. scanFiles parses each file name, reads its WAV header and
 * keeps the supported files as layers. It passes those layers to SmartSampleSelector and gathers
 * counts, duplicates, note gaps, cache estimates, warnings and errors into the ValidationResult
 * attached to the returned Instrument.
 */
package com.lorvitro.multisampleplayer.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream
import java.util.Locale

class InstrumentScanner(private val context: Context) {
    private val contentResolver: ContentResolver = context.contentResolver

    /**
     * Throws IllegalStateException when DocumentFile cannot wrap the tree URI. Because of the
     * sort, index and the nativeSampleId derived from it follow case-insensitive name order.
     */
    fun scan(folderUri: Uri): Instrument {
        val folder = DocumentFile.fromTreeUri(context, folderUri) ?: error("Could not open selected folder")
        val wavFiles = folder.listFiles()
            .filter { it.isFile && (it.name?.endsWith(".wav", ignoreCase = true) == true) }
            .sortedBy { it.name?.lowercase(Locale.ROOT).orEmpty() }
            .mapIndexed { index, file ->
                val name = file.name ?: "unnamed-$index.wav"
                SourceWavFile(
                    index = index,
                    name = name,
                    uri = file.uri,
                    openStream = { contentResolver.openInputStream(file.uri) },
                )
            }
        return scanFiles(
            instrumentName = folder.name ?: "Instrument",
            folderUri = folderUri,
            wavFiles = wavFiles,
        )
    }

    /**
     * A null result from listFiles becomes an empty list, so an empty or unreadable directory
     * yields an Instrument with no samples and null note bounds.
     */
    fun scanLocalFolder(folder: File): Instrument {
        if (!folder.isDirectory) error("Could not open bundled instrument folder")
        val wavFiles = folder.listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.endsWith(".wav", ignoreCase = true) }
            .sortedBy { it.name.lowercase(Locale.ROOT) }
            .mapIndexed { index, file ->
                SourceWavFile(
                    index = index,
                    name = file.name,
                    uri = Uri.fromFile(file),
                    openStream = { file.inputStream() },
                )
            }
        return scanFiles(
            instrumentName = folder.name,
            folderUri = Uri.fromFile(folder),
            wavFiles = wavFiles,
        )
    }

    /**
     * Files are classified in three steps: names that fail to parse become unmapped, files that
     * cannot be read or have an unsupported format become unsupported, and the rest become layers.
     * Only those layers feed the selection and the statistics.
     */
    private fun scanFiles(
        instrumentName: String,
        folderUri: Uri,
        wavFiles: List<SourceWavFile>,
    ): Instrument {
        val unmappedFiles = mutableListOf<String>()
        val unsupportedFiles = mutableListOf<String>()
        val mappedWithoutPlaybackProof = mutableListOf<SampleLayer>()

        for (file in wavFiles) {
            val name = file.name
            val filenameInfo = FilenameParser.parse(name)
            // Parsing happens before any stream is opened, so files with unmappable names are
            // never read.
            if (filenameInfo == null) {
                unmappedFiles += name
                continue
            }
            val wavInfo = try {
                // use closes the stream even when reading fails. A null stream throws, and the
                // catch below records it.
                file.openStream().use { stream ->
                    checkNotNull(stream) { "Could not open WAV" }
                    WavDecoder.readInfo(stream)
                }
            } catch (error: Throwable) {
                // Files that cannot be opened or read are reported as unsupported.
                unsupportedFiles += "$name (${error.message ?: "unsupported"})"
                continue
            }
            if (!wavInfo.isSupported) {
                unsupportedFiles += "$name (${wavInfo.sampleRate} Hz, ${wavInfo.bitDepth}-bit, ${wavInfo.channelCount} ch)"
                continue
            }
            // nativeSampleId is the sorted index plus one, counted over all WAV files including
            // skipped ones. If the file at index 1 is unmapped, the layers at indices 0 and 2 get
            // ids 1 and 3.
            mappedWithoutPlaybackProof += SampleLayer(
                displayName = "${filenameInfo.noteName} V${filenameInfo.velocity}",
                fileName = name,
                uri = file.uri,
                midiNote = filenameInfo.midiNote,
                noteName = filenameInfo.noteName,
                velocity = filenameInfo.velocity,
                velocityWasDefaulted = filenameInfo.velocityWasDefaulted,
                audioFormat = wavInfo,
                nativeSampleId = file.index + 1L,
            )
        }

        // Duplicates are counted before selection, keyed by the pair of MIDI note and velocity. A
        // pair shared by three files produces one entry ending in "V2: 3 files".
        val duplicateLayers = mappedWithoutPlaybackProof
            .groupBy { it.midiNote to it.velocity }
            .filterValues { it.size > 1 }
            .map { (key, values) -> "${midiToNoteName(key.first)} V${key.second}: ${values.size} files" }

        val selection = SmartSampleSelector.select(mappedWithoutPlaybackProof)
        // The lists are copied into mutable lists so that the cache-size checks below can append
        // to the selector's own messages.
        val warnings = selection.warnings.toMutableList()
        val errors = selection.errors.toMutableList()
        val mappedLayers = selection.samples

        // notes is built only from the selected layers. It maps each MIDI note to its layers in
        // ascending velocity.
        val notes = mappedLayers
            .sortedWith(compareBy<SampleLayer> { it.midiNote }.thenBy { it.velocity })
            .groupBy { it.midiNote }
            .mapValues { (_, layers) -> layers.sortedBy { it.velocity } }

        // Range and gaps come from every parsed layer, not only the selected ones. For parsed
        // notes 60, 62 and 64, missingNotes is 61 and 63.
        val mappedSorted = mappedWithoutPlaybackProof.sortedWith(
            compareBy<SampleLayer> { it.midiNote }.thenBy { it.velocity },
        )
        val mappedMidis = mappedSorted.groupBy { it.midiNote }
        val minNote = mappedMidis.keys.minOrNull()
        val maxNote = mappedMidis.keys.maxOrNull()
        // Both bounds are null only when no layer was parsed, and then no notes are reported
        // missing.
        val missingNotes = if (minNote != null && maxNote != null) {
            (minNote..maxNote).filterNot { it in mappedMidis }
        } else {
            emptyList()
        }

        // The source total covers every parsed layer and drives only the warning. The loaded total
        // covers the selection and drives only the error.
        val sourceEstimatedCacheBytes = mappedWithoutPlaybackProof.sumOf { it.audioFormat.estimatedCacheBytes }
        val estimatedCacheBytes = mappedLayers.sumOf { it.audioFormat.estimatedCacheBytes }
        // 192 MiB warning threshold for the full folder, 320 MiB hard cap for the loaded selection.
        if (sourceEstimatedCacheBytes > MOTO_SAMPLE_CACHE_WARN_BYTES) {
            warnings += "Full folder is heavy: ${bytesToMiB(sourceEstimatedCacheBytes)} optimized cache before smart loading"
        }
        if (estimatedCacheBytes > MOTO_SAMPLE_CACHE_CAP_BYTES) {
            errors += "Instrument exceeds Moto memory cap: ${bytesToMiB(estimatedCacheBytes)} / ${bytesToMiB(MOTO_SAMPLE_CACHE_CAP_BYTES)}"
        }

        // The gap between parsedSamples and loadedSamples shows how many layers the selector
        // dropped.
        val validation = ValidationResult(
            totalWavFiles = wavFiles.size,
            parsedSamples = mappedWithoutPlaybackProof.size,
            loadedSamples = mappedLayers.size,
            unmappedFiles = unmappedFiles,
            unsupportedFiles = unsupportedFiles,
            duplicateLayers = duplicateLayers,
            duplicateLayersSkipped = selection.plan.duplicateSamplesSkipped,
            missingNotes = missingNotes,
            minNoteName = minNote?.let { midiToNoteName(it) },
            maxNoteName = maxNote?.let { midiToNoteName(it) },
            velocityLayers = mappedLayers.map { it.velocity }.distinct().sorted(),
            sourceVelocityLayers = mappedWithoutPlaybackProof.map { it.velocity }.distinct().sorted(),
            estimatedCacheBytes = estimatedCacheBytes,
            sourceEstimatedCacheBytes = sourceEstimatedCacheBytes,
            loadPlan = selection.plan,
            warnings = warnings,
            errors = errors,
        )

        return Instrument(
            name = instrumentName.ifBlank { "Instrument" },
            folderUri = folderUri,
            samples = mappedLayers,
            notes = notes,
            minMidiNote = minNote,
            maxMidiNote = maxNote,
            detectedVelocities = mappedLayers.map { it.velocity }.distinct().sorted(),
            validation = validation,
        )
    }

    /**
     * index is the file's position in the sorted WAV list, and scanFiles derives nativeSampleId
     * from it.
     */
    private data class SourceWavFile(
        val index: Int,
        val name: String,
        val uri: Uri,
        val openStream: () -> InputStream?,
    )
}
