/*
 * Tests VoiceJitterBuffer against a real Opus encoder and decoder pair. Packets of a 440 Hz tone
 * are encoded up front and pushed by sequence number. Polling goes through an extension that sends
 * decode, concealment and FEC to one shared decoder and counts the concealment and FEC calls. The
 * cases cover priming and reordering, rebuilding a lost packet, late and duplicate packets,
 * fast-forwarding a long queue, and dropping a sender that has gone silent.
 */
package com.melderia.voice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceJitterBufferTest {
    private val sender = 7L
    private val encoder = OpusCodec(32_000, fec = true, dtx = false, sampleRate = 48_000, channels = 1)
        .also { it.updatePacketLoss(20) }
    /**
     * One decoder keeps the stream's history across polls, which concealment needs in order to
     * continue the tone.
     */
    private val decoder = OpusCodec(32_000, fec = true, dtx = false, sampleRate = 48_000, channels = 1)
    private var fecCalls = 0
    private var plcCalls = 0

    /** Packets 0 until [count] of a 440 Hz tone; packet n at amplitude [amplitude] (n). */
    private fun packets(count: Int, amplitude: (Int) -> Double = { 8000.0 }) =
        List(count) { encoder.encode(tone(it, amplitude(it)))!! }

    private fun VoiceJitterBuffer.poll(): JitterFrame? = poll(
        sender,
        decode = { decoder.decode(it) },
        plc = { plcCalls++; decoder.decodePlc() },
        fec = { fecCalls++; decoder.decodeFec(it) },
    )

    @Test
    fun primesAtTargetAndPlaysInSequenceOrder() {
        val jitter = VoiceJitterBuffer()
        // Amplitudes are 1000, 4000, 7000 and 10000, and packets 103 and 102 are pushed out of
        // order so that playout has to sort them.
        val p = packets(4) { 1000.0 + 3000.0 * it }
        jitter.push(sender, 101, p[1])
        assertEquals(emptyList<Long>(), jitter.primedSenders())
        assertNull(jitter.poll())
        jitter.push(sender, 100, p[0])
        assertEquals(listOf(sender), jitter.primedSenders())
        assertEquals(2, jitter.targetFrames(sender))
        val levels = ArrayList<Double>()
        levels += VoicePcm.rms(jitter.poll()!!.pcm)
        jitter.push(sender, 103, p[3])
        jitter.push(sender, 102, p[2])
        repeat(3) { levels += VoicePcm.rms(jitter.poll()!!.pcm) }
        // Amplitudes rise with the sequence, so the levels must rise in playout order.
        assertEquals(levels.sorted(), levels, "levels $levels")
        assertEquals(1, jitter.senderCount())
    }

    @Test
    fun lossIsRebuiltFromFecOrConcealed() {
        val jitter = VoiceJitterBuffer()
        val p = packets(12)
        jitter.push(sender, 0, p[0])
        jitter.push(sender, 1, p[1])
        for (seq in 2 until 12) {
            // Packet 6 never arrives; playout runs two behind, so it is due when 8 arrives, with 7
            // queued behind the hole.
            if (seq != 6) jitter.push(sender, seq, p[seq])
            val frame = jitter.poll()!!
            assertEquals(seq == 8, frame.concealed, "seq $seq")
        }
        // A single FEC call and no concealment call show that the hole at 6 was filled from packet
        // 7's FEC.
        assertEquals(1, fecCalls)
        assertEquals(0, plcCalls)
        assertEquals(10, jitter.lossPercent(sender)) // 1 lost of 10 played
        // The queue runs dry: concealment with nothing queued.
        while (jitter.queuedFrames(sender) > 0) jitter.poll()
        val concealed = jitter.poll()!!
        assertTrue(concealed.concealed)
        assertEquals(1, plcCalls)
        assertTrue(VoicePcm.rms(concealed.pcm) > 500, "PLC continues the tone")
    }

    @Test
    fun latePacketsAreDroppedAndRaiseTheTarget() {
        val jitter = VoiceJitterBuffer()
        val p = packets(8)
        for (seq in 0 until 4) jitter.push(sender, seq, p[seq])
        jitter.poll()
        jitter.poll()
        // Packet 0 again, behind the cursor: dropped.
        jitter.push(sender, 0, p[0])
        assertEquals(2, jitter.queuedFrames(sender))
        jitter.poll()
        assertEquals(2, jitter.targetFrames(sender))
        // Packet 1 arrives behind the cursor after 2 has played, and this late arrival raises the
        // target from 2 to 3.
        jitter.push(sender, 1, p[1])
        jitter.poll()
        assertEquals(3, jitter.targetFrames(sender))
        assertEquals(3, jitter.targetFrames())
    }

    @Test
    fun growingQueueIsFastForwarded() {
        val jitter = VoiceJitterBuffer()
        val p = packets(10)
        // Ten queued frames against a target of 2 make the first poll accelerated: it consumes two
        // packets but still returns one 960-sample frame.
        for (seq in 0 until 10) jitter.push(sender, seq, p[seq])
        val first = jitter.poll()!!
        assertTrue(first.accelerated)
        assertFalse(first.concealed)
        // Two packets played in one tick.
        assertEquals(8, jitter.queuedFrames(sender))
        assertEquals(960, first.pcm.size)
    }

    @Test
    fun silentSenderIsDroppedAfterMaxConcealment() {
        // After the two real frames, four polls conceal, and the next poll returns null and
        // removes the sender.
        val jitter = VoiceJitterBuffer(maxConcealment = 5)
        val p = packets(2)
        jitter.push(sender, 0, p[0])
        jitter.push(sender, 1, p[1])
        jitter.poll()
        jitter.poll()
        repeat(4) { assertTrue(jitter.poll()!!.concealed) }
        assertNull(jitter.poll())
        assertEquals(emptyList<Long>(), jitter.primedSenders())
        assertEquals(0, jitter.senderCount())
    }
}
