/*
 * Decodes WAV bytes built with wavBytes and checks 16-bit and 24-bit samples. It also checks the
 * error for a data chunk shorter than its header claims.
 */
package com.lorvitro.multisampleplayer.data

import com.lorvitro.multisampleplayer.pcm16
import com.lorvitro.multisampleplayer.wavBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WavDecoderTest {
    @Test
    fun decodes16BitStereo() {
        val sample = WavDecoder.decode(wavBytes(pcm16(1000, -1000, 32767, -32768), channels = 2).inputStream())
        // Four samples over two channels make two frames. The expected value reuses the decoded
        // array, and the next line checks its content.
        assertEquals(DecodedSample(44_100, 2, 2, sample.pcm16Interleaved), sample)
        assertArrayEquals(shortArrayOf(1000, -1000, 32767, -32768), sample.pcm16Interleaved)
    }

    @Test
    fun keepsTheUpper16BitsOf24BitData() {
        // These are three little-endian 24-bit samples: 0x123400, 0xFFFFFF and 0x800000. Their top
        // 16 bits are 0x1234, -1 and -32768.
        val data = byteArrayOf(0x00, 0x34, 0x12, -1, -1, -1, 0x00, 0x00, 0x80.toByte())
        val bytes = wavBytes(data, sampleRate = 48_000, bits = 24)
        assertEquals(24, WavDecoder.readInfo(bytes.inputStream()).bitDepth)
        assertArrayEquals(shortArrayOf(0x1234, -1, -32768), WavDecoder.decode(bytes.inputStream()).pcm16Interleaved)
    }

    @Test
    fun truncatedDataIsRejected() {
        // The header declares 8 data bytes, but only 6 remain.
        val cut = wavBytes(pcm16(1, 2, 3, 4)).copyOf(44 + 6)
        val error = assertThrows(IllegalArgumentException::class.java) { WavDecoder.decode(cut.inputStream()) }
        assertEquals("Truncated WAV file", error.message)
    }
}
