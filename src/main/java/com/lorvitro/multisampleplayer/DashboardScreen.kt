package com.lorvitro.multisampleplayer

import androidx.compose.runtime.Composable
import com.lorvitro.multisampleplayer.data.BundledSamplePack
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.InstrumentLibrarySnapshot

@Composable
fun DashboardScreen(
    instrument: Instrument?,
    status: String,
    isBusy: Boolean,
    loadProgress: String,
    librarySnapshot: InstrumentLibrarySnapshot,
    libraryStatus: String,
    libraryBusy: Boolean,
    velocity: Int,
    volume: Float,
    attack: Float,
    release: Float,
    samplePacks: List<BundledSamplePack>,
    sequencerUnlocked: Boolean,
    onFilesSelected: () -> Unit,
    onRefreshLibrary: () -> Unit,
    onLoadPack: (BundledSamplePack) -> Unit,
    onPlayInstrument: () -> Unit,
    onVelocityChanged: (Int) -> Unit,
    onVolumeChanged: (Float) -> Unit,
    onAttackChanged: (Float) -> Unit,
    onReleaseChanged: (Float) -> Unit,
    onPanic: () -> Unit,
) {
}
