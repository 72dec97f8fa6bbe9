/*
 * Top-level actions that the screens call to refresh the instrument library, load an instrument
 * into the audio engine, and copy the whole library to or from an SD folder. Each action takes
 * Compose state holders as parameters and writes its results back into them. File work runs on
 * Dispatchers.IO inside a coroutine on the given scope. Two flags gate the jobs: isBusy guards
 * instrument loads and libraryBusy guards library copies, and a copy will not start while either
 * flag is set. The SD root Uri is kept in state and, when that is empty, read from the preferences
 * under KEY_SD_LIBRARY_ROOT.
 */
package com.lorvitro.multisampleplayer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvitro.multisampleplayer.audio.AudioEngineController
import com.lorvitro.multisampleplayer.billing.BillingUiState
import com.lorvitro.multisampleplayer.billing.PlayBillingManager
import com.lorvitro.multisampleplayer.billing.PremiumFeature
import com.lorvitro.multisampleplayer.data.BundledSamplePack
import com.lorvitro.multisampleplayer.data.BundledSamplePackInstaller
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.InstrumentLibraryManager
import com.lorvitro.multisampleplayer.data.InstrumentLibrarySnapshot
import com.lorvitro.multisampleplayer.data.LibraryCopyResult
import com.lorvitro.multisampleplayer.data.PhoneInstrumentEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Walks down the chain of ContextWrapper base contexts until it meets an Activity, and returns
 * null when the chain reaches a context that is not a wrapper.
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        // Checked before unwrapping because an Activity is itself a ContextWrapper; stepping to
        // its baseContext first would pass it by.
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Takes a new snapshot of the phone and SD libraries off the main thread. A root saved in the
 * preferences is used when none is held yet.
 */
fun refreshLibrary(
    scope: CoroutineScope,
    prefs: SharedPreferences,
    libraryStatus: MutableState<String>,
    sdLibraryRootUri: MutableState<Uri?>,
    libraryManager: InstrumentLibraryManager,
    librarySnapshot: MutableState<InstrumentLibrarySnapshot>,
    message: String = "Loading library...",
) {
    // The saved root is read only when state holds none, so a root already in state wins over the
    // one in the preferences.
    if (sdLibraryRootUri.value == null) {
        sdLibraryRootUri.value = prefs.getString(KEY_SD_LIBRARY_ROOT, null)?.let(Uri::parse)
    }
    // Set at once, before the coroutine starts, and replaced when the snapshot finishes or fails.
    libraryStatus.value = message
    scope.launch {
        // runCatching turns any exception from the snapshot into the failure branch, so the error
        // ends as a status line instead of escaping the scope.
        runCatching { withContext(Dispatchers.IO) { takeLibrarySnapshot(libraryManager, sdLibraryRootUri) } }
            .onSuccess { snapshot ->
                librarySnapshot.value = snapshot
                // A progress line gives way to the counts; any other message stays readable.
                libraryStatus.value = if (message.endsWith("...")) {
                    "${snapshot.phoneCount} on phone, ${snapshot.sdCount} on SD"
                } else {
                    // Reached for a caller message without a trailing "...", which stays as the
                    // final status; the default "Loading library..." is replaced by counts such as
                    // "3 on phone, 1 on SD".
                    message
                }
            }
            .onFailure { libraryStatus.value = "Library refresh failed: ${it.message ?: it.javaClass.simpleName}" }
    }
}

/**
 * Deluxe packs stay locked until the unlock is owned; a locked tap offers the purchase instead.
 */
fun loadBundledPack(
    context: Context,
    billingManager: PlayBillingManager,
    scope: CoroutineScope,
    billingState: MutableState<BillingUiState>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    isBusy: MutableState<Boolean>,
    bundledPackInstaller: BundledSamplePackInstaller,
    audio: AudioEngineController,
    prefs: SharedPreferences,
    instrument: MutableState<Instrument?>,
    playMode: MutableState<PlayMode>,
    rootOffset: MutableIntState,
    screen: MutableState<Screen>,
    pack: BundledSamplePack,
) {
    // The lock is decided only by the sequencerUnlocked flag, and the purchase offered is
    // PremiumFeature.BasicSequencer.
    if (pack.requiresDeluxe && !billingState.value.sequencerUnlocked) {
        status.value = "${pack.displayName} is a Deluxe pack. Unlock Deluxe to load it."
        // launchPurchase needs an Activity; when the context chain has none, the billing state is
        // refreshed instead.
        val activity = context.findActivity()
        if (activity != null) {
            billingManager.launchPurchase(activity, PremiumFeature.BasicSequencer)
        } else {
            billingManager.refresh()
        }
        // Returns before loadInstrument, so a locked tap never sets isBusy or touches the engine.
        return
    }
    // The install and the scan both run inside the find lambda, so they execute on Dispatchers.IO
    // under the same busy guard, and an install failure ends as "Load failed: ...".
    loadInstrument(scope, isBusy, status, loadProgress, audio, prefs, instrument, playMode, rootOffset, screen) {
        scanBundledFolder(context, installBundledPack(bundledPackInstaller, pack))
    }
}

/**
 * Loads a folder already on the phone through loadInstrument, so it gets the same busy guard,
 * progress line and error handling as a bundled pack.
 */
fun loadInstrumentFromPhone(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    context: Context,
    audio: AudioEngineController,
    prefs: SharedPreferences,
    instrument: MutableState<Instrument?>,
    playMode: MutableState<PlayMode>,
    rootOffset: MutableIntState,
    screen: MutableState<Screen>,
    entry: PhoneInstrumentEntry,
) {
    loadInstrument(scope, isBusy, status, loadProgress, audio, prefs, instrument, playMode, rootOffset, screen) {
        scanImportedFolder(context, entry.folder)
    }
}

/**
 * Finds the instrument off the main thread, loads its samples into the engine with progress, then
 * makes it current and shows Keys. Any failure ends in a status line.
 */
fun loadInstrument(
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    audio: AudioEngineController,
    prefs: SharedPreferences,
    instrument: MutableState<Instrument?>,
    playMode: MutableState<PlayMode>,
    rootOffset: MutableIntState,
    screen: MutableState<Screen>,
    find: suspend () -> Instrument,
) {
    // A second load while one is running is dropped, not queued; the flag is cleared in the
    // finally block whether the coroutine succeeds or throws.
    if (isBusy.value) return
    isBusy.value = true
    status.value = "Loading instrument..."
    // Clears the previous load's last progress line before the new one reports.
    loadProgress.value = ""
    scope.launch {
        try {
            // Only find runs on the IO dispatcher; audio.loadInstrument and the state writes after
            // it run on the scope's own dispatcher.
            val found = withContext(Dispatchers.IO) { find() }
            // require throws with this message, and the catch below shows it, for example "Load
            // failed: No mapped WAV samples in Strings."
            require(found.samples.isNotEmpty()) { "No mapped WAV samples in ${found.name}." }
            // Each progress callback overwrites the line, giving text such as "Loaded 3 / 40
            // C4.wav" while the engine loads.
            audio.loadInstrument(found) { loaded, total, fileName ->
                loadProgress.value = "Loaded $loaded / $total  $fileName"
            }
            // The instrument becomes current only after the engine load returns, so a failure
            // there leaves the previous instrument in state.
            instrument.value = found
            if (isPercussiveInstrument(found)) {
                // Kits keep their own layout in memory only; the saved scale choice is untouched.
                playMode.value = PlayMode.Chromatic
                rootOffset.intValue = 0
            } else {
                // Non-kit instruments restore the saved mode and root; fromName receives null when
                // no mode was ever saved, and the offset falls back to 0.
                playMode.value = PlayMode.fromName(prefs.getString(KEY_PLAY_MODE, null))
                rootOffset.intValue = prefs.getInt(KEY_ROOT_OFFSET, 0)
            }
            status.value = "${displayInstrumentName(found.name)} ready: ${found.samples.size} samples"
            // Switching to Keys is the last step, so the screen opens with the instrument, mode
            // and root already set.
            screen.value = Screen.Keys
        } catch (error: Throwable) {
            // Catches every Throwable, so a failure in find, require or the engine leaves the
            // screen where it was and reports here.
            status.value = "Load failed: ${error.message ?: error.javaClass.simpleName}"
        } finally {
            isBusy.value = false
        }
    }
}

/**
 * Runs importAllFromSdCopy on the SD root through copyLibrary, with "Imported" as the label that
 * starts every result message.
 */
fun importAllFromSd(
    scope: CoroutineScope,
    sdLibraryRootUri: MutableState<Uri?>,
    libraryStatus: MutableState<String>,
    screen: MutableState<Screen>,
    libraryBusy: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    libraryManager: InstrumentLibraryManager,
    prefs: SharedPreferences,
    librarySnapshot: MutableState<InstrumentLibrarySnapshot>,
) = copyLibrary(scope, sdLibraryRootUri, libraryStatus, screen, libraryBusy, isBusy, status, loadProgress, libraryManager, prefs, librarySnapshot, "Imported") { root ->
    importAllFromSdCopy(libraryManager, root, libraryStatus)
}

/**
 * Same path as importAllFromSd but with backupAllToSdCopy and the label "Backed up".
 */
fun backupAllToSd(
    scope: CoroutineScope,
    sdLibraryRootUri: MutableState<Uri?>,
    libraryStatus: MutableState<String>,
    screen: MutableState<Screen>,
    libraryBusy: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    libraryManager: InstrumentLibraryManager,
    prefs: SharedPreferences,
    librarySnapshot: MutableState<InstrumentLibrarySnapshot>,
) = copyLibrary(scope, sdLibraryRootUri, libraryStatus, screen, libraryBusy, isBusy, status, loadProgress, libraryManager, prefs, librarySnapshot, "Backed up") { root ->
    backupAllToSdCopy(libraryManager, root, libraryStatus)
}

/**
 * Runs one whole-library copy while neither another copy nor an instrument load is running, then
 * takes a fresh snapshot.
 */
private fun copyLibrary(
    scope: CoroutineScope,
    sdLibraryRootUri: MutableState<Uri?>,
    libraryStatus: MutableState<String>,
    screen: MutableState<Screen>,
    libraryBusy: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    status: MutableState<String>,
    loadProgress: MutableState<String>,
    libraryManager: InstrumentLibraryManager,
    prefs: SharedPreferences,
    librarySnapshot: MutableState<InstrumentLibrarySnapshot>,
    doneLabel: String,
    copy: suspend (Uri) -> LibraryCopyResult,
) {
    // The switch comes before every check, so even a refused copy lands on the Library screen.
    screen.value = Screen.Library
    // Prefers the root in state and falls back to the saved one; writing it back below lets later
    // calls skip the preferences read.
    val root = sdLibraryRootUri.value ?: prefs.getString(KEY_SD_LIBRARY_ROOT, null)?.let(Uri::parse)
    if (root == null) {
        libraryStatus.value = "Choose an SD folder first."
        return
    }
    sdLibraryRootUri.value = root
    // Checked after the root, so a missing SD folder is reported even while another job runs.
    if (libraryBusy.value || isBusy.value) {
        libraryStatus.value = "Wait for the current job to finish."
        return
    }
    libraryBusy.value = true
    loadProgress.value = ""
    scope.launch {
        // The message comes from the result: 5 copied and 0 skipped gives "Imported 5
        // instrument(s)"; 3 copied and 2 skipped gives "Backed up 3 instrument(s), 2 skipped"; a
        // throw gives "Imported nothing: reason".
        val message = try {
            val result = withContext(Dispatchers.IO) { copy(root) }
            "$doneLabel ${result.copied} instrument(s)" + if (result.skipped > 0) ", ${result.skipped} skipped" else ""
        } catch (error: Throwable) {
            "$doneLabel nothing: ${error.message ?: error.javaClass.simpleName}"
        }
        // A fresh snapshot is taken after success and after failure alike; if the snapshot itself
        // fails, the old one stays and the copy message is still shown.
        runCatching { withContext(Dispatchers.IO) { takeLibrarySnapshot(libraryManager, sdLibraryRootUri) } }
            .onSuccess { librarySnapshot.value = it }
        // The same message goes to both the library line and the main status line.
        libraryStatus.value = message
        status.value = message
        // Cleared last, so the snapshot refresh still counts as part of the job.
        libraryBusy.value = false
    }
}
