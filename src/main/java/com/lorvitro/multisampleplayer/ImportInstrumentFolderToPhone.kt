/*
 * Suspending pass-through that hands a folder Uri to the library manager's importInstrumentFolder
 * and returns its result unchanged.
 */
package com.lorvitro.multisampleplayer

import android.net.Uri

import com.lorvitro.multisampleplayer.data.InstrumentLibraryManager

suspend fun importInstrumentFolderToPhone(
    libraryManager: InstrumentLibraryManager,
    uri: Uri
) = libraryManager.importInstrumentFolder(uri)
