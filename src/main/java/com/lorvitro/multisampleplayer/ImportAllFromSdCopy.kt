/*
 * Runs the library manager's importAllFromSd on rootUri and, on each progress callback, rewrites
 * the shared status text with done, total and the instrument's display name.
 */
package com.lorvitro.multisampleplayer

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lorvitro.multisampleplayer.data.InstrumentLibraryManager
import com.lorvitro.multisampleplayer.data.LibraryCopyResult

suspend fun importAllFromSdCopy(
    libraryManager: InstrumentLibraryManager,
    rootUri: Uri,
    libraryStatus: MutableState<String>
): LibraryCopyResult =
    libraryManager.importAllFromSd(rootUri) { done, total, instrument ->
        libraryStatus.value = "Importing $done / $total  ${displayInstrumentName(instrument)}"
    }
