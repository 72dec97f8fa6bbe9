/*
 * Loads an instrument's WAV samples into a native audio bridge and plays notes on it with
 * humanized velocity and pitch. The controller holds the playback settings, and its setters clamp
 * them and push volume and envelope to the bridge. The same values are also sent on init and after
 * an output restart. loadInstrument decodes each layer on the IO dispatcher and hands the PCM to
 * the bridge. Only once every layer has loaded is the instrument published, and noteOn uses it to
 * pick a layer or falls back to a sine tone.
 */
package com.lorvitro.multisampleplayer.audio

import android.content.ContentResolver
import android.net.Uri
import com.lorvitro.multisampleplayer.data.Instrument
import com.lorvitro.multisampleplayer.data.WavDecoder
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AudioEngineController(
    private val contentResolver: ContentResolver,
    private val bridge: NativeAudioBridge = NativeAudioBridge()
) {
    private var instrument: Instrument? = null

    /**
     * noteOn uses this when no touch velocity is given; only setVelocity clamps it to 1..127.
     */
    var selectedVelocity: Int = 84
    var masterVolume: Float = 0.82f
    var attackMs: Float = 4f
    var releaseMs: Float = 90f
    var humanizeAmount: Float = 0.35f

    /**
     * Volume and envelope are sent before start, so output begins with the current settings.
     */
    fun init() {
        bridge.init()
        bridge.setMasterVolume(masterVolume)
        bridge.setEnvelope(attackMs, releaseMs)
        bridge.start()
    }

    suspend fun loadInstrument(
        instrument: Instrument,
        onProgress: (loaded: Int, total: Int, fileName: String) -> Unit
    ) = withContext(Dispatchers.IO) {
        bridge.panic()
        bridge.unloadAllSamples()
        // The old instrument's samples are gone, so it is dropped until the new one has loaded.
        this@AudioEngineController.instrument = null

        // A layer that fails to open or decode throws, which leaves instrument null while the
        // layers loaded before it stay in the bridge.
        val total = instrument.samples.size
        instrument.samples.forEachIndexed { index, layer ->
            val decoded = openSampleStream(layer.uri)?.use { WavDecoder.decode(it) }
                ?: error("Could not decode ${layer.fileName}")
            bridge.loadSample(
                sampleId = layer.nativeSampleId,
                sampleRate = decoded.sampleRate,
                channelCount = decoded.channelCount,
                frames = decoded.frameCount,
                pcm16Interleaved = decoded.pcm16Interleaved
            )
            onProgress(index + 1, total, layer.fileName)
        }

        this@AudioEngineController.instrument = instrument
    }

    /**
     * File URIs are read straight from their path, and any other scheme goes through the
     * ContentResolver; a file URI with no path gives null.
     */
    private fun openSampleStream(uri: Uri): InputStream? {
        return if (uri.scheme == "file") {
            uri.path?.let { path -> FileInputStream(File(path)) }
        } else {
            contentResolver.openInputStream(uri)
        }
    }

    fun setVelocity(value: Int) {
        selectedVelocity = value.coerceIn(1, 127)
    }

    fun setVolume(value: Float) {
        masterVolume = value.coerceIn(0f, 1f)
        bridge.setMasterVolume(masterVolume)
    }

    fun setAttackRelease(attack: Float, release: Float) {
        attackMs = attack.coerceIn(0f, 500f)
        releaseMs = release.coerceIn(5f, 3000f)
        bridge.setEnvelope(attackMs, releaseMs)
    }

    fun setHumanize(value: Float) {
        humanizeAmount = value.coerceIn(0f, 1f)
    }

    fun noteOn(midiNote: Int, touchVelocity: Int? = null) {
        val baseVelocity = touchVelocity?.coerceIn(1, 127) ?: selectedVelocity
        // With humanize 0.35 this is 0.35*14+2=6.9, which rounds to 7, so a base of 84 becomes
        // 77..91 before clamping.
        val velocityJitter = (humanizeAmount * 14f + 2f).roundToInt()
        val jitteredVelocity = if (humanizeAmount <= 0f) {
            baseVelocity
        } else {
            val offset = Random.nextInt(-velocityJitter, velocityJitter + 1)
            (baseVelocity + offset).coerceIn(1, 127)
        }
        // At 0.35 the detune falls in -1.75 up to just under +1.75 cents, because nextDouble
        // excludes its upper bound.
        val detuneRange = humanizeAmount * 5.0
        val detuneCents = if (humanizeAmount <= 0f) {
            0f
        } else {
            Random.nextDouble(-detuneRange, detuneRange).toFloat()
        }
        // This is null while no instrument is loaded, including during loadInstrument.
        val selectedLayer = instrument?.closestPlayableLayer(midiNote, jitteredVelocity)

        if (selectedLayer != null) {
            bridge.setSineTestEnabled(false)
            bridge.noteOn(
                midiNote = midiNote,
                velocity = jitteredVelocity,
                sampleId = selectedLayer.layer.nativeSampleId,
                rootMidiNote = selectedLayer.rootMidiNote,
                detuneCents = detuneCents
            )
        } else {
            // No playable sample for this note: fall back to the sine test tone.
            bridge.setSineTestEnabled(true)
            bridge.noteOn(
                midiNote = midiNote,
                velocity = jitteredVelocity,
                sampleId = 0L,
                rootMidiNote = midiNote,
                detuneCents = detuneCents
            )
        }
    }

    fun noteOff(midiNote: Int) {
        bridge.noteOff(midiNote)
    }

    fun panic() {
        bridge.panic()
    }

    /**
     * Voices are silenced before the stop, and volume and envelope are sent again once output
     * restarts.
     */
    @Synchronized
    fun recoverOutputRoute() {
        bridge.panic()
        bridge.stop()
        bridge.start()
        bridge.setMasterVolume(masterVolume)
        bridge.setEnvelope(attackMs, releaseMs)
    }

    /**
     * Samples stay loaded in the bridge; only playback is halted.
     */
    fun shutdown() {
        bridge.panic()
        bridge.stop()
    }
}
