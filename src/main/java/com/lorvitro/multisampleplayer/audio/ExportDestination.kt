/*
 * Abstracts where exported files are written: a plain local directory or a document tree reached
 * through a ContentResolver. Both variants address files by bare name within one directory.
 * Callers can check a name with exists, write through openOutputStream, remove it with delete, and
 * show the user a path from displayPath.
 */
package com.lorvitro.multisampleplayer.audio

import android.content.ContentResolver
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

internal sealed class ExportDestination {
    abstract val label: String
    abstract fun exists(name: String): Boolean
    abstract fun openOutputStream(name: String, mimeType: String): OutputStream
    abstract fun displayPath(fileName: String): String
    abstract fun delete(name: String)

    data class Local(val directory: File, override val label: String) : ExportDestination() {
        override fun exists(name: String): Boolean = File(directory, name).exists()

        // FileOutputStream creates or truncates the file but does not create missing parent
        // directories.
        override fun openOutputStream(name: String, mimeType: String): OutputStream =
            FileOutputStream(File(directory, name))

        override fun displayPath(fileName: String): String =
            File(directory, fileName).absolutePath

        override fun delete(name: String) {
            File(directory, name).delete()
        }
    }

    data class Tree(
        val contentResolver: ContentResolver,
        val directory: DocumentFile,
        override val label: String,
    ) : ExportDestination() {
        override fun exists(name: String): Boolean = directory.findFile(name) != null

        /**
         * Each call creates a new document, and a null result from either provider call becomes an
         * IllegalStateException through error.
         */
        override fun openOutputStream(name: String, mimeType: String): OutputStream {
            val file = directory.createFile(mimeType, name)
                ?: error("Could not create $name in export folder.")
            // Mode "wt" opens the document for writing and truncates it.
            return contentResolver.openOutputStream(file.uri, "wt")
                ?: error("Could not open $name for writing.")
        }

        /**
         * A document tree has no absolute path, so only a fixed label plus the name is shown.
         */
        override fun displayPath(fileName: String): String = "Chosen export folder/$fileName"

        override fun delete(name: String) {
            directory.findFile(name)?.delete()
        }
    }
}
