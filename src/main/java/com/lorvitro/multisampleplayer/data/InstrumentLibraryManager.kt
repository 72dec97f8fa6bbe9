/*
 * Keeps an app-private instrument library on the phone and mirrors it to a user-chosen SD folder
 * reached through the Storage Access Framework. Scans on both sides count WAVs and bytes per
 * instrument folder. snapshot pairs the two lists by a normalized name key and labels each pair by
 * whether those counts match. Imports copy a document tree into a staging folder, write a metadata
 * file, then swap it into place; backups write phone folders under Multi-Sample Player/Instruments
 * on SD. Operations that take an SD root reject a folder holding WAVs directly, since that is one
 * instrument rather than a library.
 */
package com.lorvitro.multisampleplayer.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONObject

private const val InstrumentsFolderName = "Instruments"

/**
 * Hidden file written into each imported phone folder; phone-side stats and both copy directions
 * skip it.
 */
private const val LibraryMetadataFileName = ".msp_library.json"

private const val PhoneLibraryFolderName = "phone_instrument_library"

private const val PublicLibraryFolderName = "Multi-Sample Player"

/**
 * Shown when a chosen SD root holds WAVs directly, by both validateSdLibraryRoot and
 * requireValidSdLibraryRoot.
 */
private const val SingleInstrumentSdRootMessage =
    "That folder looks like one instrument because it contains WAV files directly. Use Load New Folder for one instrument, or choose SD Card / $PublicLibraryFolderName / $InstrumentsFolderName for SD backup."

/**
 * Size counts every file but the library metadata, which never goes to SD, so an SD copy can match.
 * Only .wav files are counted as WAVs. Negative lengths count as zero.
 */
private fun File.instrumentStats(): InstrumentStats {
    var wavCount = 0
    var sizeBytes = 0L
    walkTopDown().filter { it.isFile && it.name != LibraryMetadataFileName }.forEach { file ->
        sizeBytes += file.length().coerceAtLeast(0L)
        if (file.name.endsWith(".wav", ignoreCase = true)) wavCount++
    }
    return InstrumentStats(wavCount, sizeBytes)
}

/**
 * Walks every document recursively with no metadata exclusion; SD trees written by backup never
 * contain that file, so totals still line up with the phone-side count.
 */
private fun DocumentFile.instrumentStats(): InstrumentStats {
    var wavCount = 0
    var sizeBytes = 0L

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

/**
 * Only the folder's immediate children are checked; this is what marks a folder as one instrument
 * rather than a library root.
 */
private fun DocumentFile.hasTopLevelWavs(): Boolean {
    return listFiles().any { it.isFile && it.name?.endsWith(".wav", ignoreCase = true) == true }
}

private fun DocumentFile.findDirectory(name: String): DocumentFile? {
    return findFile(name)?.takeIf { it.isDirectory }
}

/**
 * "..." passes safeFileName unchanged, loses its dots here and becomes "Instrument"; longer names
 * are cut to 80 characters.
 */
private fun safeInstrumentFolderName(value: String): String {
    return safeFileName(value)
        .trim()
        .trim('.')
        .ifBlank { "Instrument" }
        .take(80)
}

/**
 * Replaces characters reserved in file names with "_" and collapses whitespace runs, so "My:Piano
 * Soft" becomes "My_Piano Soft".
 */
private fun safeFileName(value: String): String {
    return value.replace(Regex("""[\\/:*?"<>|]"""), "_")
        .replace(Regex("\\s+"), " ")
        .trim()
        .ifBlank { "unnamed" }
}

/**
 * Folds case and runs of punctuation into single spaces, so "Grand_Piano" and "grand piano" share
 * the key "grand piano" and pair up.
 */
private fun String.libraryKey(): String {
    return lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
}

/**
 * Used for createFile on SD; anything that isn't WAV, JSON or text goes as a generic binary type.
 */
private fun mimeTypeFor(name: String): String {
    return when {
        name.endsWith(".wav", ignoreCase = true) -> "audio/wav"
        name.endsWith(".json", ignoreCase = true) -> "application/json"
        name.endsWith(".txt", ignoreCase = true) -> "text/plain"
        else -> "application/octet-stream"
    }
}

class InstrumentLibraryManager(private val context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * Imports land here; bundledRoot is only read by scanPhoneLibrary and never written in this
     * class.
     */
    private val phoneRoot: File = File(File(context.filesDir, PhoneLibraryFolderName), InstrumentsFolderName)
    private val bundledRoot: File = File(context.filesDir, "bundled_sample_packs")

    /**
     * SD entries are included only when validation passes, so an invalid root yields just phone
     * entries; sdRootLabel still comes from the validation, even a failed one.
     */
    fun snapshot(sdRootUri: Uri?): InstrumentLibrarySnapshot {
        val phone = scanPhoneLibrary()
        val sdValidation = sdRootUri?.let(::validateSdLibraryRoot)
        val sd = if (sdRootUri != null && sdValidation?.isValid == true) {
            scanSdLibrary(sdRootUri)
        } else {
            emptyList()
        }
        // Pair phone and SD copies of the same instrument by their library key.
        val names = linkedMapOf<String, Pair<PhoneInstrumentEntry?, SdInstrumentEntry?>>()
        phone.forEach { entry -> names[entry.name.libraryKey()] = entry to null }
        sd.forEach { entry ->
            val key = entry.name.libraryKey()
            // An SD entry fills the SD slot of a phone pair with the same key, or starts an
            // SD-only pair.
            names[key] = names[key]?.copy(second = entry) ?: (null to entry)
        }
        val unified = names.values.mapNotNull { (phoneEntry, sdEntry) ->
            val displayName = phoneEntry?.name ?: sdEntry?.name ?: return@mapNotNull null
            // Ready needs both copies with equal WAV and byte counts; 24 WAVs on each side but
            // 10,000 bytes against 9,990 gives SyncNeeded.
            val status = when {
                phoneEntry != null && sdEntry != null &&
                    phoneEntry.wavCount == sdEntry.wavCount &&
                    phoneEntry.byteCount == sdEntry.byteCount -> LibraryInstrumentStatus.Ready
                phoneEntry != null && sdEntry != null -> LibraryInstrumentStatus.SyncNeeded
                phoneEntry != null -> LibraryInstrumentStatus.MissingSdBackup
                else -> LibraryInstrumentStatus.OnSd
            }
            LibraryInstrumentEntry(displayName, phoneEntry, sdEntry, status)
        }.sortedWith(compareBy<LibraryInstrumentEntry> { it.status.ordinal }.thenBy { it.name.lowercase(Locale.US) })

        return InstrumentLibrarySnapshot(
            unified,
            phone.size,
            sd.size,
            sdValidation?.label
        )
    }

    /**
     * Lists Phone and Built-in folders that hold at least one WAV anywhere inside; distinctBy
     * keeps the first per key, so a phone folder hides a built-in one of the same name.
     */
    fun scanPhoneLibrary(): List<PhoneInstrumentEntry> {
        return listOf(
            phoneRoot to "Phone",
            bundledRoot to "Built-in"
        ).flatMap { (root, source) ->
            root.listFiles().orEmpty()
                .filter { it.isDirectory }
                .mapNotNull { folder ->
                    val scan = folder.instrumentStats()
                    if (scan.wavCount <= 0) {
                        null
                    } else {
                        PhoneInstrumentEntry(folder.name, folder, scan.wavCount, scan.byteCount, source)
                    }
                }
        }
            .distinctBy { it.name.libraryKey() }
            .sortedBy { it.name.lowercase(Locale.US) }
    }

    fun scanSdLibrary(rootUri: Uri): List<SdInstrumentEntry> {
        val root = DocumentFile.fromTreeUri(context, rootUri) ?: return emptyList()
        // Rechecked here because callers can reach this without going through
        // validateSdLibraryRoot.
        if (!isValidSdLibraryRoot(root)) return emptyList()
        return documentInstrumentFolders(root, allowRootInstrument = false).mapNotNull { folder ->
            val scan = folder.instrumentStats()
            // Unnamed documents are dropped, as are folders with no WAVs at any depth.
            val name = folder.name?.trim().orEmpty()
            if (name.isBlank() || scan.wavCount <= 0) {
                null
            } else {
                SdInstrumentEntry(name, folder.uri, scan.wavCount, scan.byteCount)
            }
        }
            .distinctBy { it.name.libraryKey() }
            .sortedBy { it.name.lowercase(Locale.US) }
    }

    /**
     * Throws IllegalStateException if the tree can't be opened, and IllegalArgumentException if it
     * isn't a folder or holds no WAVs at its top level.
     */
    fun importInstrumentFolder(folderUri: Uri): File {
        val source = DocumentFile.fromTreeUri(context, folderUri)
            ?: error("Could not open selected instrument folder.")
        require(source.isDirectory) { "Choose an unzipped instrument folder." }
        require(source.hasTopLevelWavs()) { "Choose a folder that directly contains mapped WAV files." }
        return importDocumentInstrument(source)
    }

    /**
     * Reports failure as a value instead of throwing; snapshot uses it to decide whether to scan
     * SD.
     */
    fun validateSdLibraryRoot(rootUri: Uri): SdLibraryRootValidation {
        val root = DocumentFile.fromTreeUri(context, rootUri)
            ?: return SdLibraryRootValidation(false, "Could not open selected SD folder.")
        if (!root.isDirectory) {
            return SdLibraryRootValidation(false, "Choose an SD library folder.")
        }
        if (root.hasTopLevelWavs()) {
            return SdLibraryRootValidation(
                false,
                SingleInstrumentSdRootMessage
            )
        }
        return SdLibraryRootValidation(true, label = displayLabelFor(rootUri))
    }

    /**
     * Progress fires before and after each instrument, so with two: (0,2,a), (1,2,a), (1,2,b),
     * (2,2,b). A failing import throws out of the loop, leaving earlier copies in place.
     */
    fun importAllFromSd(rootUri: Uri, onProgress: (Int, Int, String) -> Unit): LibraryCopyResult {
        val root = requireValidSdLibraryRoot(rootUri)
        val instruments = documentInstrumentFolders(root, allowRootInstrument = false)
        var copied = 0
        instruments.forEachIndexed { index, folder ->
            val name = folder.name?.trim().orEmpty().ifBlank { "Instrument ${index + 1}" }
            onProgress(index, instruments.size, name)
            importDocumentInstrument(folder)
            copied += 1
            onProgress(index + 1, instruments.size, name)
        }
        return LibraryCopyResult(copied)
    }

    /**
     * scanPhoneLibrary includes Built-in folders, so those are backed up too, each under its
     * display name in the Instruments folder on SD.
     */
    fun backupAllToSd(rootUri: Uri, onProgress: (Int, Int, String) -> Unit): LibraryCopyResult {
        val root = requireValidSdLibraryRoot(rootUri)
        val instrumentsRoot = ensureSdInstrumentsRoot(root)
        val phoneInstruments = scanPhoneLibrary()
        var copied = 0
        phoneInstruments.forEachIndexed { index, instrument ->
            onProgress(index, phoneInstruments.size, instrument.name)
            copyLocalInstrumentToDocument(instrument.folder, instrumentsRoot, instrument.name)
            copied += 1
            onProgress(index + 1, phoneInstruments.size, instrument.name)
        }
        return LibraryCopyResult(copied)
    }

    /**
     * Sources whose names sanitize alike share one target, so a later import replaces an earlier
     * one.
     */
    private fun importDocumentInstrument(source: DocumentFile): File {
        val displayName = source.name ?: "Instrument"
        val safeName = safeInstrumentFolderName(displayName)
        val target = File(phoneRoot, safeName)
        // Copy into a hidden staging folder first, then swap it in place of the target.
        val temp = File(phoneRoot, ".$safeName.importing")
        phoneRoot.mkdirs()
        // Clears leftovers from an import that stopped part way.
        temp.deleteRecursively()
        temp.mkdirs()
        copyDocumentTreeToLocal(source, temp)
        // Written into staging so the swapped-in folder carries it.
        writeLibraryMetadata(temp, source.uri)
        target.deleteRecursively()
        // If the rename fails, the staged tree is copied over instead and staging is removed.
        if (!temp.renameTo(target)) {
            copyLocalTree(temp, target)
            temp.deleteRecursively()
        }
        return target
    }

    /**
     * Child names are sanitized, nameless children are skipped, and any source metadata file is
     * dropped so the freshly written one is the only copy.
     */
    private fun copyDocumentTreeToLocal(source: DocumentFile, target: File) {
        if (source.isDirectory) {
            target.mkdirs()
            source.listFiles().forEach { child ->
                val childName = child.name?.let(::safeFileName) ?: return@forEach
                if (childName == LibraryMetadataFileName) return@forEach
                copyDocumentTreeToLocal(child, File(target, childName))
            }
        } else {
            target.parentFile?.mkdirs()
            // A null stream from the resolver aborts the whole import with IllegalStateException.
            resolver.openInputStream(source.uri).use { input ->
                if (input == null) error("Could not read ${source.name ?: "file"}.")
                FileOutputStream(target).use { output -> input.copyTo(output) }
            }
        }
    }

    private fun copyLocalInstrumentToDocument(source: File, instrumentsRoot: DocumentFile, displayName: String) {
        val safeName = safeInstrumentFolderName(displayName)
        // Any existing SD folder with the same name is deleted first, so each backup replaces
        // rather than merges.
        instrumentsRoot.findFile(safeName)?.delete()
        val target = instrumentsRoot.createDirectory(safeName)
            ?: error("Could not create $safeName on SD.")
        copyLocalTreeToDocument(source, target)
    }

    /**
     * A child whose directory, file or output stream can't be created is skipped without raising
     * an error.
     */
    private fun copyLocalTreeToDocument(source: File, target: DocumentFile) {
        if (source.isDirectory) {
            source.listFiles().orEmpty().forEach { child ->
                if (child.name == LibraryMetadataFileName) return@forEach
                if (child.isDirectory) {
                    val dir = target.createDirectory(child.name) ?: return@forEach
                    copyLocalTreeToDocument(child, dir)
                } else {
                    val file = target.createFile(mimeTypeFor(child.name), child.name) ?: return@forEach
                    resolver.openOutputStream(file.uri)?.use { output ->
                        FileInputStream(child).use { input -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    /**
     * Used only as the fallback when renaming the staged folder fails; existing files are
     * overwritten.
     */
    private fun copyLocalTree(source: File, target: File) {
        if (source.isDirectory) {
            target.mkdirs()
            source.listFiles().orEmpty().forEach { child ->
                copyLocalTree(child, File(target, child.name))
            }
        } else {
            target.parentFile?.mkdirs()
            source.copyTo(target, overwrite = true)
        }
    }

    private fun writeLibraryMetadata(folder: File, sourceUri: Uri) {
        // Stats are taken before the metadata file exists, and that file is excluded anyway.
        val stats = folder.instrumentStats()
        val metadata = JSONObject()
            .put("app", "Multi-Sample Player")
            .put("sourceUri", sourceUri.toString())
            .put("importedAtMs", System.currentTimeMillis())
            .put("wavCount", stats.wavCount)
        File(folder, LibraryMetadataFileName).writeText(metadata.toString(2))
    }

    /**
     * Throwing counterpart of validateSdLibraryRoot for operations that copy in either direction.
     */
    private fun requireValidSdLibraryRoot(rootUri: Uri): DocumentFile {
        val root = DocumentFile.fromTreeUri(context, rootUri)
            ?: error("Could not open SD library.")
        require(root.isDirectory) { "Choose an SD library folder." }
        require(isValidSdLibraryRoot(root)) {
            SingleInstrumentSdRootMessage
        }
        return root
    }

    private fun isValidSdLibraryRoot(root: DocumentFile): Boolean {
        if (!root.isDirectory) return false
        return !root.hasTopLevelWavs()
    }

    /**
     * Search order: the root itself if named Instruments, then root/Instruments, then
     * root/Multi-Sample Player/Instruments; if none exist the root is used. Only immediate
     * children holding WAVs directly count as instruments.
     */
    private fun documentInstrumentFolders(root: DocumentFile, allowRootInstrument: Boolean): List<DocumentFile> {
        if (root.hasTopLevelWavs()) {
            // Both callers pass false, so a root with loose WAVs yields no instruments.
            return if (allowRootInstrument) listOf(root) else emptyList()
        }
        val candidates = mutableListOf<DocumentFile>()
        if (root.name.equals(InstrumentsFolderName, ignoreCase = true)) candidates += root
        root.findDirectory(InstrumentsFolderName)?.let(candidates::add)
        root.findDirectory(PublicLibraryFolderName)?.findDirectory(InstrumentsFolderName)?.let(candidates::add)
        if (candidates.isEmpty()) candidates += root
        return candidates
            .distinctBy { it.uri }
            .flatMap { parent ->
                parent.listFiles()
                    .filter { it.isDirectory && it.hasTopLevelWavs() }
            }
            .distinctBy { it.uri }
    }

    /**
     * Reuses or creates the layout documentInstrumentFolders searches, so picking the SD top level
     * gives Multi-Sample Player/Instruments under it.
     */
    private fun ensureSdInstrumentsRoot(root: DocumentFile): DocumentFile {
        if (root.name.equals(InstrumentsFolderName, ignoreCase = true)) return root
        val libraryRoot = if (root.name.equals(PublicLibraryFolderName, ignoreCase = true)) {
            root
        } else {
            root.findDirectory(PublicLibraryFolderName)
                ?: root.createDirectory(PublicLibraryFolderName)
                ?: error("Could not create Multi-Sample Player on SD.")
        }
        return libraryRoot.findDirectory(InstrumentsFolderName)
            ?: libraryRoot.createDirectory(InstrumentsFolderName)
            ?: error("Could not create Instruments on SD.")
    }

    private fun displayLabelFor(uri: Uri): String {
        val document = DocumentFile.fromTreeUri(context, uri)
        // Falls back to a generic label when the tree has no usable name.
        return document?.name?.takeIf { it.isNotBlank() } ?: "Selected SD library"
    }
}
