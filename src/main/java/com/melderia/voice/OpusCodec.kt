package com.melderia.voice

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * One Opus stream over concentus: the session's own encoder, or the decoder of one remote
 * sender (and of the mic-test loopback).
 *
 * Encoder and decoder are each made when first needed and each guarded by its own lock, since
 * encode runs on the capture path and decode on the playout path. For example, a 48 kHz mono
 * codec takes and gives 960-sample frames (20 ms).
 */
class OpusCodec(
    /** The bitrate the codec was made with, in bits per second. */
    val baseBitrate: Int,
    private val fec: Boolean,
    private val dtx: Boolean,
    val sampleRate: Int,
    val channels: Int,
) {
    /** Samples per channel in one 20 ms frame, e.g. 960 at 48 kHz and 320 at 16 kHz. */
    val frameSamples: Int = sampleRate / 50

    private val encodeLock = Any()
    private val decodeLock = Any()
    private var encoder: OpusEncoder? = null
    private var decoder: OpusDecoder? = null
    private var lossPercent = 0

    /** The bitrate the encoder applies now; [setBitrate] changes it. */
    @Volatile var effectiveBitrate: Int = baseBitrate
        private set

    /** Applies to the live encoder, or to the one made later. */
    fun setBitrate(bitrateBps: Int) {
        synchronized(encodeLock) {
            effectiveBitrate = bitrateBps
            encoder?.bitrate = bitrateBps
        }
    }

    /** The encoder's expected loss; with [fec] on, a loss above 0 makes it add in-band FEC. */
    fun updatePacketLoss(percent: Int) {
        synchronized(encodeLock) {
            lossPercent = percent.coerceIn(0, 100)
            encoder?.packetLossPercent = lossPercent
        }
    }

    /** Encodes one frame (frameSamples × channels samples); null when Opus refuses it. */
    fun encode(pcm: ShortArray): ByteArray? = synchronized(encodeLock) {
        try {
            val enc = encoder ?: OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP).also {
                it.bitrate = effectiveBitrate
                it.useInbandFEC = fec
                it.useDTX = dtx
                it.packetLossPercent = lossPercent
                encoder = it
            }
            // The payload must fit one Yv1Packet: 1200 − 56 = 1144 bytes.
            val out = ByteArray(Yv1Packet.MAX_PACKET - Yv1Packet.MIN_PACKET)
            val n = enc.encode(pcm, 0, pcm.size / channels, out, 0, out.size)
            if (n > 0) out.copyOf(n) else null
        } catch (e: Exception) {
            null
        }
    }

    /** Decodes one packet; null for a corrupt packet. */
    fun decode(packet: ByteArray): ShortArray? = decodeInto(packet, fec = false)

    /** One concealed frame, synthesized from the decoder's history. */
    fun decodePlc(): ShortArray? = decodeInto(null, fec = false)

    /** The frame lost before [next], rebuilt from the in-band FEC that [next] carries. */
    fun decodeFec(next: ByteArray): ShortArray? = decodeInto(next, fec = true)

    private fun decodeInto(packet: ByteArray?, fec: Boolean): ShortArray? = synchronized(decodeLock) {
        try {
            val dec = decoder ?: OpusDecoder(sampleRate, channels).also { decoder = it }
            val out = ShortArray(frameSamples * channels)
            val n = dec.decode(packet, 0, packet?.size ?: 0, out, 0, frameSamples, fec)
            if (n > 0) out.copyOf(n * channels) else null
        } catch (e: Exception) {
            null
        }
    }
}
