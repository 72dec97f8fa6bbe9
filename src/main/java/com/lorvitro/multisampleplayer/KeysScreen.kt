package com.lorvitro.multisampleplayer

import android.net.Uri
import androidx.compose.runtime.Composable
import com.lorvitro.multisampleplayer.billing.BillingUiState
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.performance.ClipMeter
import com.lorvitro.multisampleplayer.performance.PerformanceClip
import com.lorvitro.multisampleplayer.performance.QuantizeGrid

// PLACEHOLDER: the Keys screen is written under issue 5.
@Composable
fun KeysScreen(
    instrument: Instrument?,
    velocity: Int,
    volume: Float,
    attack: Float,
    release: Float,
    humanize: Float,
    playMode: PlayMode,
    rootOffset: Int,
    performanceClip: PerformanceClip?,
    savedClips: List<SavedPerformanceClip>,
    activeClipId: String?,
    clipBpm: Int,
    clipBars: Int,
    clipMeter: ClipMeter,
    quantizeGrid: QuantizeGrid,
    loopEnabled: Boolean,
    countInBars: Int,
    clickEnabled: Boolean,
    exportFolderUri: Uri?,
    billingState: BillingUiState,
    onHumanizeChanged: (Float) -> Unit,
    onVelocityChanged: (Int) -> Unit,
    onPlayModeChanged: (PlayMode) -> Unit,
    onRootOffsetChanged: (Int) -> Unit,
    onReleaseChanged: (Float) -> Unit,
    onClipBpmChanged: (Int) -> Unit,
    onClipBarsChanged: (Int) -> Unit,
    onClipMeterChanged: (ClipMeter) -> Unit,
    onQuantizeChanged: (QuantizeGrid) -> Unit,
    onLoopChanged: (Boolean) -> Unit,
    onCountInBarsChanged: (Int) -> Unit,
    onClickChanged: (Boolean) -> Unit,
    onChooseExportFolder: () -> Unit,
    onPadNotesApplied: (List<Int>) -> Unit,
    onUpgradeToPremium: () -> Unit,
    onSavePerformanceClip: (PerformanceClip) -> Unit,
    onSaveAsNew: (PerformanceClip) -> Unit,
    onSelectPerformanceClip: (SavedPerformanceClip) -> Unit,
    onClearPerformanceClip: () -> Unit,
    onDeleteSavedPerformanceClip: (String) -> Unit,
    onBack: () -> Unit,
    onPanic: () -> Unit,
    onPlayClickTick: (Boolean) -> Unit,
    onNoteOn: (Int, Int) -> Unit,
    onNoteOff: (Int) -> Unit,
) {
}
