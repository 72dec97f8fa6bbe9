/*
 * PCM audio decoded to 16-bit samples, with channels interleaved frame by frame.
 */
package com.lorvitro.multisampleplayer.data

data class DecodedSample(
    val sampleRate: Int,
    val channelCount: Int,
    val frameCount: Int,
    val pcm16Interleaved: ShortArray,
)
