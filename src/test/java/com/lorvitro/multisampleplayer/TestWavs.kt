package com.lorvitro.multisampleplayer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 44-byte PCM header followed by [data] exactly as given. */
fun wavBytes(data: ByteArray, sampleRate: Int = 44_100, bits: Int = 16, channels: Int = 1): ByteArray =
    ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(sampleRate)
        .putInt(sampleRate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
        .put("data".toByteArray()).putInt(data.size).put(data)
        .array()

fun pcm16(vararg samples: Int): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        .apply { samples.forEach { putShort(it.toShort()) } }
        .array()

/** A mono square wave, loud enough to show up in a render. */
fun File.writeWav(name: String, sampleRate: Int = 44_100, frames: Int = 4_410): File =
    File(this, name).apply { writeBytes(wavBytes(pcm16(*IntArray(frames) { if (it % 100 < 50) 8_000 else -8_000 }), sampleRate)) }
