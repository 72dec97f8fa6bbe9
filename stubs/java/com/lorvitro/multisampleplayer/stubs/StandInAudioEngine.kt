package com.lorvitro.multisampleplayer.stubs

/**
 * Stand-in only: reads back the state of the stand-in native engine (stubs/native), so tests can
 * see what the app asked the engine to do.
 */
object StandInAudioEngine {
    external fun soundingNotes(): IntArray
    external fun loadedSampleCount(): Int
    external fun lastNoteOnSample(): Long
    external fun masterVolume(): Float
    external fun attackMs(): Float
    external fun releaseMs(): Float
    external fun isStarted(): Boolean

    init {
        System.loadLibrary("multi_sample_audio")
    }
}
