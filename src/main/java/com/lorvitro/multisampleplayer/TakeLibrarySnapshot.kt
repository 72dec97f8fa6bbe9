/*
 * Asks the library manager for a snapshot using the SD root Uri as read once at call time, which
 * may be null.
 */
package com.lorvitro.multisampleplayer

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.lorvitro.multisampleplayer.data.InstrumentLibraryManager
import com.lorvitro.multisampleplayer.data.InstrumentLibrarySnapshot

suspend fun takeLibrarySnapshot(
    libraryManager: InstrumentLibraryManager,
    sdLibraryRootUri: MutableState<Uri?>
): InstrumentLibrarySnapshot = libraryManager.snapshot(sdLibraryRootUri.value)
