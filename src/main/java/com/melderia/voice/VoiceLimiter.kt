package com.melderia.voice

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.tanh

/**
 * Float mix bus and its limiter: tracks are summed in float, then one pass brings the sum back to
 * 16 bits without wrapping. The gain envelope carries from frame to frame, so a loud talker is
 * turned down smoothly instead of clipped every frame.
 */
class VoiceLimiter {
    private companion object {
        /** Peaks are held under about −0.5 dBFS. */
        const val CEILING = 31_000f
        const val FULL_SCALE = 32_767f
        /** Per-sample approach toward a lower gain (fast attack, a few samples). */
        const val ATTACK = 0.5f
        /** Per-sample approach back toward unity (slow release, about 40 ms at 48 kHz). */
        const val RELEASE = 0.0005f
    }

    private var envelope = 1f

    /** Envelope back to unity. */
    fun reset() {
        envelope = 1f
    }

    /** Adds [pcm] × [gain] into [mix] over their common length. */
    fun accumulateFloat(mix: FloatArray, pcm: ShortArray, gain: Float) {
        val n = min(mix.size, pcm.size)
        for (i in 0 until n) mix[i] += pcm[i] * gain
    }

    /**
     * One limiter pass over the first [samples] of [mix]. For example, two full-scale tracks summed
     * to 60000 leave at about 31000 once the envelope has attacked, and the soft clip keeps the
     * first samples of the attack under 32767 as well.
     */
    fun limitToPcm16(mix: FloatArray, samples: Int): ShortArray {
        val out = ShortArray(samples)
        val n = min(samples, mix.size)
        for (i in 0 until n) {
            val x = mix[i]
            val peak = abs(x)
            val wanted = if (peak > CEILING) CEILING / peak else 1f
            envelope += (wanted - envelope) * (if (wanted < envelope) ATTACK else RELEASE)
            val y = x * envelope
            val mag = abs(y)
            // Soft clip: what is still over the ceiling is folded into the headroom above it.
            val clipped = if (mag <= CEILING) y
            else (CEILING + (FULL_SCALE - CEILING) * tanh((mag - CEILING) / (FULL_SCALE - CEILING))) * (if (y < 0) -1f else 1f)
            out[i] = clipped.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** Each track with its gain into a fresh float mix, then one limiter pass. */
    fun mixAndLimit(tracks: List<Pair<ShortArray, Float>>, frameSamples: Int): ShortArray {
        val mix = FloatArray(frameSamples)
        for ((pcm, gain) in tracks) accumulateFloat(mix, pcm, gain)
        return limitToPcm16(mix, frameSamples)
    }
}
