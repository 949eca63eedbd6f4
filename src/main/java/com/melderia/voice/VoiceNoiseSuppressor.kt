package com.melderia.voice

import kotlin.math.roundToInt

/**
 * Energy gate on the capture path. It follows the background noise floor, judges a block as
 * speech when its level stands well over that floor (with a short hangover so word endings are
 * kept), and gates or attenuates the rest with a short ramp so there are no clicks.
 *
 * Audio is processed in 10 ms blocks (480 samples at 48 kHz); what does not fill a block waits
 * for the next call. For example, a call with 1000 samples returns 960 and keeps 40.
 */
class VoiceNoiseSuppressor {
    private companion object {
        const val BLOCK = 480
        /** A block is speech when its RMS is over floor × SPEECH_RATIO (about 10 dB) ... */
        const val SPEECH_RATIO = 3.0
        /** ... and over this absolute level. */
        const val SPEECH_MIN_RMS = 40.0
        const val INITIAL_FLOOR = 30.0
        const val MIN_FLOOR = 5.0
        /** Blocks still judged speech after the level drops (200 ms). */
        const val HANGOVER_BLOCKS = 20
        /** Outside speech the floor follows the level at this rate per block ... */
        const val FLOOR_FOLLOW = 0.1
        /** ... during speech it only creeps up (doubling in about 14 s), so a steady hum is learned. */
        const val FLOOR_CREEP = 1.0005
        /** Gain outside speech with the hard gate off (about −12 dB). */
        const val ATTENUATION = 0.25f
        /** Samples a gain change is spread over (2 ms at 48 kHz). */
        const val RAMP = 96
    }

    /** On by default; when off, [process] returns its input unchanged. */
    var isEnabled = true

    /** Whether the latest processed block was judged speech. */
    var lastSpeech = false
        private set

    private var hardGate = true
    private var floor = INITIAL_FLOOR
    private var hangover = 0
    private var gain = 0f
    private val blocks = VoicePcm.FrameAccumulator(BLOCK)

    /** On: audio judged not speech is zeroed. Off: it is only attenuated. */
    fun setHardGate(on: Boolean) {
        hardGate = on
    }

    fun process(pcm: ShortArray): ShortArray {
        if (!isEnabled) return pcm
        val whole = blocks.push(pcm)
        val out = ShortArray(whole.size * BLOCK)
        for ((i, block) in whole.withIndex()) processBlock(block, out, i * BLOCK)
        return out
    }

    private fun processBlock(block: ShortArray, out: ShortArray, at: Int) {
        val level = VoicePcm.rms(block)
        if (level > floor * SPEECH_RATIO && level > SPEECH_MIN_RMS) {
            hangover = HANGOVER_BLOCKS
            floor *= FLOOR_CREEP
        } else {
            if (hangover > 0) hangover--
            floor += (level - floor) * FLOOR_FOLLOW
        }
        floor = floor.coerceAtLeast(MIN_FLOOR)
        lastSpeech = hangover > 0
        val target = if (lastSpeech) 1f else if (hardGate) 0f else ATTENUATION
        for (i in 0 until BLOCK) {
            if (gain < target) gain = minOf(target, gain + 1f / RAMP)
            else if (gain > target) gain = maxOf(target, gain - 1f / RAMP)
            out[at + i] = (block[i] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Drops the tail carried between calls; the learned floor stays. */
    fun flushPending() {
        blocks.clear()
    }

    /** Also forgets the floor and the gate state; [isEnabled] and the hard gate stay. */
    fun reset() {
        flushPending()
        floor = INITIAL_FLOOR
        hangover = 0
        gain = 0f
        lastSpeech = false
    }
}
