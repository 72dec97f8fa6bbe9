/*
 * Reads a RIFF/WAVE stream chunk by chunk until the data chunk, accepting only PCM that is mono or
 * stereo, 44.1 or 48 kHz, and 16- or 24-bit. readInfo stops after the header and returns just the
 * format summary. decode parses the header and then reads the PCM bytes that follow the data chunk
 * header from the same buffered stream, producing interleaved 16-bit shorts. Both entry points
 * close the stream they are given, including when validation throws.
 */
package com.lorvitro.multisampleplayer.data

import java.io.BufferedInputStream
import java.io.InputStream
import kotlin.math.min
import kotlin.math.roundToLong

internal object WavDecoder {
    fun readInfo(input: InputStream): AudioFormatInfo = input.use { stream ->
        parseHeader(stream.bufferedForWav()).info
    }

    fun decode(input: InputStream): DecodedSample = input.use { stream ->
        val buffered = stream.bufferedForWav()
        // The header must be parsed from the same buffered wrapper that decodePcm reads, because
        // bytes it has already pulled into its buffer would be lost if the raw stream were read
        // again.
        val header = parseHeader(buffered)
        decodePcm(buffered, header)
    }

    private fun parseHeader(input: BufferedInputStream): ParsedHeader {
        val riff = ByteArray(12)
        input.readFully(riff)
        require(riff.ascii(0, 4) == "RIFF" && riff.ascii(8, 4) == "WAVE") {
            "Unsupported WAV container"
        }

        var audioFormat = -1
        var channelCount = -1
        var sampleRate = -1
        var blockAlign = -1
        var bitDepth = -1

        // The fmt chunk has to come before data; if data comes first, the format fields are still
        // -1 and the PCM checks reject the file.
        while (true) {
            // A clean end of stream before any data chunk fails here, while a partial chunk header
            // fails inside readFully.
            val chunkHeader = input.readChunkHeader() ?: error("Missing data chunk")
            val chunkId = chunkHeader.ascii(0, 4)
            val chunkSize = chunkHeader.leUInt(4)

            // Chunks with an odd size are followed by one padding byte.
            when (chunkId) {
                "fmt " -> {
                    require(chunkSize >= 16L) { "Invalid fmt chunk" }
                    val fmt = ByteArray(16)
                    input.readFully(fmt)
                    audioFormat = fmt.leUShort(0)
                    channelCount = fmt.leUShort(2)
                    sampleRate = fmt.leInt(4)
                    blockAlign = fmt.leUShort(12)
                    bitDepth = fmt.leUShort(14)
                    // Skips fmt extension bytes plus the pad byte, so a 17-byte chunk skips 1 + 1
                    // = 2 bytes and an 18-byte chunk skips 2.
                    input.skipFully(chunkSize - fmt.size + (chunkSize and 1L))
                }
                "data" -> {
                    require(audioFormat == 1) { "Only PCM WAV is supported" }
                    require(channelCount in 1..2) { "Only mono/stereo WAV is supported" }
                    require(sampleRate == 44_100 || sampleRate == 48_000) { "Only 44.1/48 kHz WAV is supported" }
                    require(bitDepth == 16 || bitDepth == 24) { "Only 16/24-bit WAV is supported" }

                    // For example, stereo 24-bit gives blockAlign 6, so a 600-byte chunk holds 100
                    // frames and 200 samples and decodes to 400 bytes, because the output is
                    // always 16-bit.
                    val bytesPerSample = bitDepth / 8
                    require(blockAlign == channelCount * bytesPerSample) { "Invalid block alignment" }
                    require(chunkSize % blockAlign.toLong() == 0L) { "Truncated WAV sample data" }
                    val frameCountLong = chunkSize / blockAlign
                    val sampleCountLong = frameCountLong * channelCount
                    // The sample count sizes a ShortArray, so it must fit in an Int.
                    require(sampleCountLong <= Int.MAX_VALUE) { "WAV is too large to decode safely" }
                    val decodedBytes = sampleCountLong * 2L
                    require(decodedBytes <= MAX_SINGLE_SAMPLE_CACHE_BYTES) {
                        "Decoded WAV exceeds the ${bytesToMiB(MAX_SINGLE_SAMPLE_CACHE_BYTES)} per-sample memory limit"
                    }

                    val info = AudioFormatInfo(
                        sampleRate,
                        bitDepth,
                        channelCount,
                        frameCountLong,
                        (frameCountLong * 1000.0 / sampleRate).roundToLong(),
                        chunkSize,
                        decodedBytes,
                    )
                    return ParsedHeader(info)
                }
                else -> input.skipFully(chunkSize + (chunkSize and 1L))
            }
        }
    }

    private fun decodePcm(input: BufferedInputStream, header: ParsedHeader): DecodedSample {
        val info = header.info
        // The Int conversion cannot overflow because parseHeader already bounded the sample count.
        val pcm = ShortArray((info.frameCount * info.channelCount).toInt())
        val bytesPerSample = info.bitDepth / 8
        val buffer = ByteArray(STREAM_BUFFER_BYTES)
        var output = 0
        var remainingBytes = info.dataBytes
        while (remainingBytes > 0L) {
            // 65,532 divides evenly by 2, 3, 4 and 6, so every full read ends on a frame boundary,
            // and the final partial read is a remainder of a multiple of blockAlign.
            val toRead = min(buffer.size.toLong(), remainingBytes).toInt()
            require(toRead % bytesPerSample == 0) { "Truncated WAV sample data" }
            input.readFully(buffer, 0, toRead)
            var offset = 0
            // The output < pcm.size guard stops writes past the array if the data holds more
            // samples than the header declared.
            while (offset < toRead && output < pcm.size) {
                // For 24-bit data, bytes FF FF 7F read as 8,388,607, and shifting right by 8 gives
                // 32,767.
                pcm[output++] = when (info.bitDepth) {
                    16 -> buffer.leShort(offset)
                    // 24-bit samples keep their upper 16 bits.
                    else -> (buffer.le24(offset) shr 8).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                offset += bytesPerSample
            }
            remainingBytes -= toRead
        }
        // Every expected sample must have been written before the result is returned.
        require(output == pcm.size) { "Truncated WAV sample data" }

        return DecodedSample(
            info.sampleRate,
            info.channelCount,
            info.frameCount.toInt(),
            pcm,
        )
    }

    /**
     * A stream that is already buffered is reused so it is not wrapped in a second buffer.
     */
    private fun InputStream.bufferedForWav(): BufferedInputStream =
        this as? BufferedInputStream ?: BufferedInputStream(this, STREAM_BUFFER_BYTES)

    private fun InputStream.readChunkHeader(): ByteArray? {
        val header = ByteArray(8)
        // Reading the first byte on its own lets a clean end of stream return null, while a
        // partial header throws instead.
        val first = read()
        if (first < 0) return null
        header[0] = first.toByte()
        readFully(header, 1, header.size - 1)
        return header
    }

    private fun InputStream.readFully(buffer: ByteArray, offset: Int = 0, length: Int = buffer.size - offset) {
        var cursor = offset
        val end = offset + length
        while (cursor < end) {
            val count = read(buffer, cursor, end - cursor)
            // read returns -1 at end of stream, and a zero count is also treated as truncation so
            // the loop cannot spin.
            require(count > 0) { "Truncated WAV file" }
            cursor += count
        }
    }

    private fun InputStream.skipFully(byteCount: Long) {
        var remaining = byteCount
        while (remaining > 0L) {
            // skip may return 0 before the end of the stream, so a single-byte read both advances
            // the stream and detects a real end.
            val skipped = skip(remaining)
            if (skipped <= 0L) {
                require(read() >= 0) { "Truncated WAV chunk" }
                remaining -= 1L
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * Holds only the parsed AudioFormatInfo.
     */
    private data class ParsedHeader(
        val info: AudioFormatInfo,
    )

    private fun ByteArray.ascii(offset: Int, length: Int): String = String(this, offset, length, Charsets.US_ASCII)

    private fun ByteArray.leShort(offset: Int): Short =
        (((this[offset + 1].toInt() and 0xff) shl 8) or (this[offset].toInt() and 0xff)).toShort()

    /**
     * Masking makes the value unsigned, so bytes FF FF give 65,535 rather than -1.
     */
    private fun ByteArray.leUShort(offset: Int): Int = leShort(offset).toInt() and 0xffff

    private fun ByteArray.leInt(offset: Int): Int =
        (this[offset].toInt() and 0xff) or
            ((this[offset + 1].toInt() and 0xff) shl 8) or
            ((this[offset + 2].toInt() and 0xff) shl 16) or
            ((this[offset + 3].toInt() and 0xff) shl 24)

    private fun ByteArray.leUInt(offset: Int): Long = leInt(offset).toLong() and 0xffff_ffffL

    private fun ByteArray.le24(offset: Int): Int {
        val value = (this[offset].toInt() and 0xff) or
            ((this[offset + 1].toInt() and 0xff) shl 8) or
            ((this[offset + 2].toInt() and 0xff) shl 16)
        // Copies bit 23 into the top byte as a sign extension, so FF FF FF becomes -1.
        return if (value and 0x800000 != 0) value or 0xff000000.toInt() else value
    }

    private const val STREAM_BUFFER_BYTES = 65_532
}
