package com.melderia.voice

import kotlin.math.roundToInt
import kotlin.math.sqrt

/** 16-bit PCM helpers shared by capture, the jitter buffer and the mixer. */
object VoicePcm {
    /** 20 ms at 48 kHz. */
    const val frameSamples = 960

    /**
     * Fixed make-up gain for Discord capture without an AGC stage: about +3 dB, e.g. a sample of
     * 10000 is sent as 14000.
     */
    private const val DISCORD_MAKEUP_GAIN = 1.4f

    /** Root mean square of the samples; 0.0 for an empty array. */
    fun rms(pcm: ShortArray): Double {
        if (pcm.isEmpty()) return 0.0
        var sum = 0.0
        for (s in pcm) sum += s.toDouble() * s
        return sqrt(sum / pcm.size)
    }

    /** Interleaved L/R averaged into mono, e.g. [100, 300, -50, 50] gives [200, 0]. */
    fun stereoToMono(pcm: ShortArray): ShortArray =
        ShortArray(pcm.size / 2) { i -> ((pcm[i * 2] + pcm[i * 2 + 1]) / 2).toShort() }

    /** Rounded and clamped to 16 bits, e.g. 20000 × 1.8 = 36000 becomes 32767. */
    fun scale(pcm: ShortArray, gain: Float): ShortArray =
        ShortArray(pcm.size) { i ->
            (pcm[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

    /** 1 when the AGC stage already scaled the capture, else the fixed make-up gain. */
    fun discordMakeupGain(agcActive: Boolean): Float = if (agcActive) 1f else DISCORD_MAKEUP_GAIN

    /**
     * Splits a capture stream of any chunk size into whole frames. For example, with 960-sample
     * frames a push of 1500 samples gives one frame and keeps 540; a push of 420 more gives the
     * second.
     */
    class FrameAccumulator(private val frameSamples: Int = VoicePcm.frameSamples) {
        private val pending = ShortArray(frameSamples)
        private var filled = 0

        /** Every whole frame now complete; the remainder waits for the next push. */
        fun push(pcm: ShortArray): List<ShortArray> {
            val frames = ArrayList<ShortArray>()
            var pos = 0
            while (pos < pcm.size) {
                val n = minOf(frameSamples - filled, pcm.size - pos)
                pcm.copyInto(pending, filled, pos, pos + n)
                filled += n
                pos += n
                if (filled == frameSamples) {
                    frames.add(pending.copyOf())
                    filled = 0
                }
            }
            return frames
        }

        fun clear() {
            filled = 0
        }
    }
}
