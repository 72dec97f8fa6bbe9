/*
 * Declares JNI entry points into the native multi_sample_audio library for playback control,
 * sample upload and envelope settings.
 */
package com.lorvitro.multisampleplayer.audio

class NativeAudioBridge {
    external fun init(): Boolean
    external fun start(): Boolean
    external fun stop()
    external fun noteOn(midiNote: Int, velocity: Int, sampleId: Long, rootMidiNote: Int, detuneCents: Float)
    external fun noteOff(midiNote: Int)
    external fun panic()
    external fun loadSample(
        sampleId: Long,
        sampleRate: Int,
        channelCount: Int,
        frames: Int,
        pcm16Interleaved: ShortArray
    ): Boolean
    external fun unloadAllSamples()
    external fun setMasterVolume(value: Float)
    external fun setSineTestEnabled(enabled: Boolean)
    external fun setEnvelope(attackMs: Float, releaseMs: Float)

    companion object {
        // Companion init runs with the class's static initialization, so the library is loaded
        // before any external call.
        init {
            System.loadLibrary("multi_sample_audio")
        }
    }
}
