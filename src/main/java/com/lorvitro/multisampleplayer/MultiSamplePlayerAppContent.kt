/*
 * Draws the app's root screen and routes every screen's callbacks to shared state, preferences,
 * pickers, audio and billing. It picks one of four screens from `screen`, and passes each one
 * plain values read from the MutableState holders it was given. User actions write back into those
 * same holders, and because they are Compose state, each write recomposes the tree with the new
 * values. Navigation works only by assigning `screen.value`. Dashboard leads to Library or Keys,
 * Keys leads to Sequencer only when billing reports the sequencer unlocked, and Sequencer returns
 * to Keys. The Sequencer branch checks the unlock again on every composition and sends a locked
 * session back to Keys.
 */
package com.lorvitro.multisampleplayer

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorvitro.multisampleplayer.audio.AudioEngineController
import com.lorvitro.multisampleplayer.billing.BillingUiState
import com.lorvitro.multisampleplayer.billing.PlayBillingManager
import com.lorvitro.multisampleplayer.billing.PremiumFeature
import com.lorvitro.multisampleplayer.data.BuiltInSamplePacks
import com.lorvitro.multisampleplayer.data.BundledSamplePackInstaller
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.InstrumentLibraryManager
import com.lorvitro.multisampleplayer.data.InstrumentLibrarySnapshot
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.ClipSettings
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. Every MutableState, launcher and manager is passed in by the caller,
 * which creates and keeps them, so the values outlive any single composition of this class.
 * Several holders are shared across screens. For example, `performanceClip` and `activeClipId` are
 * written by both Keys and Sequencer, and `currentPadNotes` is filled by Keys and read by
 * Sequencer.
 */
class MultiSamplePlayerAppContent(
    private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val scope: CoroutineScope,
    private val sdLibraryRootUri: MutableState<Uri?>,
    private val libraryManager: InstrumentLibraryManager,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val billingManager: PlayBillingManager,
    private val bundledPackInstaller: BundledSamplePackInstaller,
    private val audio: AudioEngineController,
    private val sdLibraryPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val exportFolderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val clickPlayer: ClickTonePlayer,
    private val screen: MutableState<Screen>,
    private val instrument: MutableState<Instrument?>,
    private val status: MutableState<String>,
    private val isBusy: MutableState<Boolean>,
    private val loadProgress: MutableState<String>,
    private val librarySnapshot: MutableState<InstrumentLibrarySnapshot>,
    private val libraryStatus: MutableState<String>,
    private val libraryBusy: MutableState<Boolean>,
    private val velocity: MutableIntState,
    private val volume: MutableState<Float>,
    private val attack: MutableState<Float>,
    private val release: MutableState<Float>,
    private val billingState: MutableState<BillingUiState>,
    private val playMode: MutableState<PlayMode>,
    private val rootOffset: MutableIntState,
    private val humanize: MutableState<Float>,
    private val performanceClip: MutableState<PerformanceClip?>,
    private val savedClips: MutableState<List<SavedPerformanceClip>>,
    private val activeClipId: MutableState<String?>,
    private val clipBpm: MutableIntState,
    private val clipBars: MutableIntState,
    private val clipMeter: MutableState<ClipMeter>,
    private val quantizeGrid: MutableState<QuantizeGrid>,
    private val loopClip: MutableState<Boolean>,
    private val countInBars: MutableIntState,
    private val clickEnabled: MutableState<Boolean>,
    private val exportFolderUri: MutableState<Uri?>,
    private val currentPadNotes: MutableState<List<Int>>,
) {
    // As an `operator fun invoke`, an instance can be called like a composable function,
    // `content()`. Reading `.value` or `.intValue` in the body below subscribes this composition
    // to those holders, so any callback that writes them causes a redraw.
    @Composable
    operator fun invoke() {
        // Box draws its children in order, with later ones on top. The backdrop therefore sits
        // under whichever screen the `when` emits. The 18dp padding applies to both the backdrop
        // and the screen, and the gradient is drawn behind the padding.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF101114),
                            Charcoal,
                            Color(0xFF070708),
                        )
                    )
                )
                .padding(18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // `matchParentSize` sizes the backdrop to the Box after the other children are
            // measured, so the backdrop never changes the Box's size. The flag is true only while
            // the Dashboard is shown.
            MultiSamplePlayerBackdrop(Modifier.matchParentSize(), screen.value == Screen.Dashboard)
            // Only the branch matching the current `screen` is composed. Switching screens removes
            // the previous screen's composable, along with any state it kept internally.
            when (screen.value) {
                // `onRefreshLibrary` calls `refreshLibrary` and then switches to Library as soon
                // as that call returns. Library shows whatever `refreshLibrary` writes into
                // `libraryStatus` and `librarySnapshot`. `onPlayInstrument` does nothing while no
                // instrument is loaded, so Keys is never opened from here with a null instrument.
                // The picker is launched with a null starting Uri, and the chosen folder arrives
                // in the launcher's own result callback, not here.
                Screen.Dashboard -> DashboardScreen(
                    instrument = instrument.value,
                    status = status.value,
                    isBusy = isBusy.value,
                    loadProgress = loadProgress.value,
                    librarySnapshot = librarySnapshot.value,
                    libraryStatus = libraryStatus.value,
                    libraryBusy = libraryBusy.value,
                    velocity = velocity.intValue,
                    volume = volume.value,
                    attack = attack.value,
                    release = release.value,
                    samplePacks = BuiltInSamplePacks,
                    sequencerUnlocked = billingState.value.sequencerUnlocked,
                    onFilesSelected = { folderPicker.launch(null) },
                    onRefreshLibrary = {
                        refreshLibrary(
                            scope,
                            prefs,
                            libraryStatus,
                            sdLibraryRootUri,
                            libraryManager,
                            librarySnapshot
                        )
                        screen.value = Screen.Library
                    },
                    onLoadPack = { pack ->
                        loadBundledPack(
                            context = context,
                            billingManager = billingManager,
                            scope = scope,
                            billingState = billingState,
                            status = status,
                            loadProgress = loadProgress,
                            isBusy = isBusy,
                            bundledPackInstaller = bundledPackInstaller,
                            audio = audio,
                            prefs = prefs,
                            instrument = instrument,
                            playMode = playMode,
                            rootOffset = rootOffset,
                            screen = screen,
                            pack = pack
                        )
                    },
                    onPlayInstrument = { if (instrument.value != null) screen.value = Screen.Keys },
                    onVelocityChanged = { velocity.intValue = it },
                    onVolumeChanged = { volume.value = it },
                    onAttackChanged = { attack.value = it },
                    onReleaseChanged = { release.value = it },
                    onPanic = { audio.panic() },
                )

                // The screen shows as busy when either a library job (`libraryBusy`) or an
                // instrument load (`isBusy`) is running. Both SD actions receive the same set of
                // holders, so they report through `libraryStatus` and the shared busy flags.
                // `onRefresh` passes its own status message, while the Dashboard's refresh relies
                // on the default argument.
                Screen.Library -> LibraryScreen(
                    snapshot = librarySnapshot.value,
                    status = libraryStatus.value,
                    isBusy = libraryBusy.value || isBusy.value,
                    onBack = { screen.value = Screen.Dashboard },
                    onLoadFromPhone = { loadInstrumentFromPhone(scope, isBusy, status, loadProgress, context, audio, prefs, instrument, playMode, rootOffset, screen, it) },
                    onImportPhoneFolder = { folderPicker.launch(null) },
                    onChooseSdFolder = { sdLibraryPicker.launch(null) },
                    onImportAllFromSd = {
                        importAllFromSd(
                            scope, sdLibraryRootUri, libraryStatus, screen, libraryBusy, isBusy, status, loadProgress,
                            libraryManager, prefs, librarySnapshot
                        )
                    },
                    onBackupAllToSd = {
                        backupAllToSd(
                            scope, sdLibraryRootUri, libraryStatus, screen, libraryBusy, isBusy, status, loadProgress,
                            libraryManager, prefs, librarySnapshot
                        )
                    },
                    onRefresh = {
                        refreshLibrary(
                            scope,
                            prefs,
                            libraryStatus,
                            sdLibraryRootUri,
                            libraryManager,
                            librarySnapshot,
                            "Refreshing library..."
                        )
                    },
                )

                // Settings changes persist with `apply()`, and the state is set before the write.
                // For percussive instruments, play mode and root offset change only in memory.
                // Their offset is wrapped into 0 until `RootNames.size`, so an offset of -1
                // becomes the last index instead of a negative one. Count-in is clamped before
                // storing: 5 is stored as 2, and -1 as 0. Each clip-config callback passes only
                // the changed field by name to `saveClipConfig`. Quantize is stored by its
                // `label`.
                Screen.Keys -> KeysScreen(
                    instrument = instrument.value,
                    velocity = velocity.intValue,
                    volume = volume.value,
                    attack = attack.value,
                    release = release.value,
                    humanize = humanize.value,
                    playMode = playMode.value,
                    rootOffset = rootOffset.intValue,
                    performanceClip = performanceClip.value,
                    savedClips = savedClips.value,
                    activeClipId = activeClipId.value,
                    clipBpm = clipBpm.intValue,
                    clipBars = clipBars.intValue,
                    clipMeter = clipMeter.value,
                    quantizeGrid = quantizeGrid.value,
                    loopEnabled = loopClip.value,
                    countInBars = countInBars.intValue,
                    clickEnabled = clickEnabled.value,
                    exportFolderUri = exportFolderUri.value,
                    billingState = billingState.value,
                    onHumanizeChanged = { humanize.value = it },
                    onVelocityChanged = { velocity.intValue = it },
                    onPlayModeChanged = { if (isPercussiveInstrument(instrument.value)) playMode.value = it else prefs.applyPlayMode(playMode, it) },
                    onRootOffsetChanged = {
                        // Percussive instruments only wrap the offset into the root name range without persisting it
                        if (isPercussiveInstrument(instrument.value)) rootOffset.intValue = (it % RootNames.size + RootNames.size) % RootNames.size
                        else prefs.applyRootOffset(rootOffset, it)
                    },
                    onReleaseChanged = { release.value = it },
                    onClipBpmChanged = { clipBpm.intValue = it; prefs.saveClipConfig(clipBpm, clipBars, clipMeter, bpm = it) },
                    onClipBarsChanged = { clipBars.intValue = it; prefs.saveClipConfig(clipBpm, clipBars, clipMeter, bars = it) },
                    onClipMeterChanged = { clipMeter.value = it; prefs.saveClipConfig(clipBpm, clipBars, clipMeter, meter = it) },
                    onQuantizeChanged = {
                        quantizeGrid.value = it
                        prefs.edit().putString("clip_quantize", it.label).apply()
                    },
                    onLoopChanged = {
                        loopClip.value = it
                        prefs.edit().putBoolean("clip_loop", it).apply()
                    },
                    onCountInBarsChanged = {
                        countInBars.intValue = it.coerceIn(0, 2)
                        prefs.edit().putInt("clip_count_in_bars", countInBars.intValue).apply()
                    },
                    onClickChanged = {
                        clickEnabled.value = it
                        prefs.edit().putBoolean("clip_click_enabled", it).apply()
                    },
                    onChooseExportFolder = { exportFolderPicker.launch(null) },
                    onPadNotesApplied = { currentPadNotes.value = it },
                    onUpgradeToPremium = {
                        if (billingState.value.sequencerUnlocked) {
                            // Once the sequencer is unlocked, the upgrade action becomes plain
                            // navigation and no purchase is started.
                            screen.value = Screen.Sequencer
                        } else {
                            // `launchPurchase` takes an Activity, so one is looked up from the
                            // Context first.
                            val activity = context.findActivity()
                            // When no Activity is found, the code skips the purchase and only
                            // refreshes billing.
                            if (activity != null) {
                                // This callback does not navigate after a purchase. The Sequencer
                                // opens only on a later tap, after `billingState` reports
                                // `sequencerUnlocked`.
                                billingManager.launchPurchase(activity, PremiumFeature.BasicSequencer)
                            } else {
                                // Refreshing instead of purchasing lets `billingState` pick up an
                                // unlock that may already exist, without needing an Activity.
                                billingManager.refresh()
                            }
                        }
                    },
                    onSavePerformanceClip = { clip ->
                        prefs.savePerformanceClip(performanceClip, clipBpm, clipBars, clipMeter, activeClipId, savedClips, clip)
                    },
                    onSaveAsNew = { clip ->
                        savedClips.savePerformanceClipAsNew(prefs, activeClipId, performanceClip, clipBpm, clipBars, clipMeter, clip)
                    },
                    onSelectPerformanceClip = { entry ->
                        prefs.loadSavedPerformanceClip(activeClipId, performanceClip, clipBpm, clipBars, clipMeter, entry)
                    },
                    onClearPerformanceClip = { prefs.clearPerformanceClip(performanceClip, activeClipId) },
                    onDeleteSavedPerformanceClip = { entryId ->
                        savedClips.deleteSavedPerformanceClip(activeClipId, prefs, entryId)
                    },
                    onBack = { screen.value = Screen.Dashboard },
                    onPanic = { audio.panic() },
                    onPlayClickTick = { accented -> clickPlayer.play(accented) },
                    onNoteOn = { note, velocity -> audio.noteOn(note, velocity) },
                    onNoteOff = { audio.noteOff(it) },
                )

                // The unlock is checked on every recomposition of this branch, not just when
                // navigating here. If `billingState` turns locked while the Sequencer is open, the
                // next composition takes the else branch.
                Screen.Sequencer -> {
                    // `sequencerUnlocked` is the same flag that gates the upgrade action in Keys,
                    // so both screens follow a single value.
                    if (billingState.value.sequencerUnlocked) {
                        // When no clip is recorded, `baseClip` is null and the seed is null.
                        // Otherwise the seed is retimed to the current BPM, bars and meter, so it
                        // matches the settings the Sequencer receives.
                        val baseClip = performanceClip.value
                        // The display name falls back to "Sine Test" when no instrument is loaded,
                        // while the instrument itself is still passed through as null.
                        val lastLooperInstrumentName = instrument.value?.name ?: "Sine Test"
                        // Both the name and the instrument are read in the same composition, so
                        // they describe the same `instrument.value`.
                        val lastLooperInstrument = instrument.value
                        // Saving and clearing from the Sequencer call the same helpers as Keys,
                        // with the same holders, so a looper clip replaces the Keys clip and its
                        // `activeClipId`. `padNotes` is whatever Keys last stored through
                        // `onPadNotesApplied`, and it stays empty-or-previous if Keys never
                        // applied any. Going back returns to Keys, not the Dashboard.
                        SequencerScreen(
                            seedClip = baseClip?.retimed(
                                ClipSettings(clipBpm.intValue, clipBars.intValue, clipMeter.value)
                            ),
                            bpm = clipBpm.intValue,
                            bars = clipBars.intValue,
                            meter = clipMeter.value,
                            quantizeGrid = quantizeGrid.value,
                            loopEnabled = loopClip.value,
                            lastLooperInstrumentName = lastLooperInstrumentName,
                            lastLooperInstrument = lastLooperInstrument,
                            volume = volume.value,
                            attack = attack.value,
                            release = release.value,
                            padNotes = currentPadNotes.value,
                            exportFolderUri = exportFolderUri.value,
                            onChooseExportFolder = { exportFolderPicker.launch(null) },
                            onBack = { screen.value = Screen.Keys },
                            onSaveLooperClip = { clip -> prefs.savePerformanceClip(performanceClip, clipBpm, clipBars, clipMeter, activeClipId, savedClips, clip) },
                            onClearLooperClip = { prefs.clearPerformanceClip(performanceClip, activeClipId) },
                            onNoteOn = { note, velocity -> audio.noteOn(note, velocity) },
                            onNoteOff = { audio.noteOff(it) },
                            onPanic = { audio.panic() },
                        )
                    } else {
                        // Sequencer is locked: stop playback and leave the screen
                        LaunchedEffect(Unit) {
                            // Keyed on `Unit`, the effect runs once each time the locked branch
                            // enters composition. Sounding notes are stopped first, so none keep
                            // playing after the Sequencer is removed.
                            audio.panic()
                            // Billing is refreshed before leaving, so `billingState` can update if
                            // the lock was only a stale value.
                            billingManager.refresh()
                            // Navigation comes last, because changing `screen` removes this branch
                            // and cancels the effect's coroutine. Anything placed after this line
                            // could therefore be cancelled before it runs.
                            screen.value = Screen.Keys
                        }
                    }
                }
            }
        }
    }
}
