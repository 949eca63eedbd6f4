package com.melderia.voice

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Per-sender jitter buffer for Opus voice packets.
 *
 * Each sender primes up to an adaptive target depth before playout starts. Losses are covered by
 * in-band FEC, codec PLC or a pitch fill, and a growing queue is drained by WSOLA fast-forward.
 */
class VoiceJitterBuffer(
    private val frameSamples: Int = VoicePcm.frameSamples,
    private val minFrames: Int = 2,
    private val maxFrames: Int = 8,
    private val maxConcealment: Int = 75,
) {
    private companion object {
        /**
         * Fast-forward with an excess of 1 requires the frame to be quieter than this.
         */
        const val QUIET_RMS = 180.0
        const val TARGET_STEP_DOWN_TICKS = 100
        const val RAMP_SAMPLES = 32
        /**
         * Pitch fill applies only to the first 4 concealed ticks of a run.
         */
        const val MAX_PITCH_FILL_TICKS = 4
    }

    /**
     * Fields are read and written under this slot's monitor in push and poll; primed is also read
     * unlocked by the aggregate queries.
     */
    private inner class PeerSlot {
        val packets = TreeMap<Int, ByteArray>()
        var nextSeq: Int? = null
        var primed = false
        /**
         * maxFrames below 1 makes this coerceIn throw.
         */
        var target = minFrames.coerceIn(1, maxFrames)
        val late = AtomicInteger(0)
        val missing = AtomicInteger(0)
        var concealRun: Int = 0
        /** Missing frames concealed since the last real packet — used to cap blind concealment growth. */
        var underrunConcealed: Int = 0
        /** true once more than maxFrames frames were concealed with nothing buffered; cleared on the next real frame. */
        var inLossBurst = false
        /** Ticks left to wait for the buffer to refill to target after a resync. */
        var rebufferTicks: Int = 0
        /** Set once a real packet has been played. Used to count only mid-stream underruns as late. */
        var playedReal: Boolean = false
        /** Local ticks consumed by this slot (one per poll while primed). Arrival gaps are
         *  measured in these units when no arrival time is known. */
        var pollTick: Long = 0
        var lastPushTick: Long = -1
        /** System.nanoTime() of the last push — fallback clock for arrival gaps. */
        var lastWallNano: Long = 0
        // RFC 3550 inter-arrival jitter, on the push (wire) side: arrival gaps minus sender seq
        // deltas, smoothed 1/16 and expressed in frames. Drives the target floor so the buffer
        // holds enough frames to absorb the link's real burstiness.
        /** Last packet's time-of-arrival: server wire time preferred; poll-tick gaps only as fallback. */
        var lastArrivalMs: Long = Long.MIN_VALUE
        var lastPushSeq: Int = Int.MIN_VALUE
        var jitterFrames: Double = 0.0
        /** Consecutive real frames played without a concealed one. Resets on any late/concealed
         *  frame; step-down needs a sustained streak. */
        var cleanRun: Int = 0
        /** Ticks remaining before another fast-forward is allowed, so a burst shrinks over
         *  several spaced skips. */
        var accelerateCooldown: Int = 0
        /** Total WSOLA fast-forwards done by this slot. */
        var acceleratedCount: Int = 0
        /** FEC recoveries attempted (the next packet was buffered). */
        var fecRecoveredCount: Int = 0
        /** PLC-synthesized frames used. */
        var plcCount: Int = 0
        /** Rolling window: packets received vs inferred lost — drives the packet-loss percent.
         *  Halved once more than 200 packets are counted. */
        var windowReceived: Int = 0
        var windowLost: Int = 0
        // Playout is frame-based, but WSOLA fast-forward consumes two packets and yields more
        // than one frame of audio. Keep the surplus in a PCM FIFO so the next ticks play it.
        var pcmFifo = ShortArray(frameSamples * 4)
        var pcmFifoSize = 0
        var lastSample: Short = 0
        /** RMS of the most recent REAL decoded frame — gates whether a silent PLC result is a
         *  dropped-speech hole worth pitch-filling vs a genuine gap (between phrases). */
        var lastRealRms: Double = 0.0
        /** Most recent real output samples, source for the pitch-synchronous loss fill. */
        val lastOut = ShortArray(frameSamples * 2)
        /** true after a pitch-filled concealment frame — the next real frame gets a ramp. */
        var discontinuity = false

        fun pushFifo(samples: ShortArray) {
            if (samples.isEmpty()) return
            val needed = pcmFifoSize + samples.size
            if (needed > pcmFifo.size) {
                // Capacity at least doubles so repeated pushes do not reallocate each time.
                pcmFifo = pcmFifo.copyOf(maxOf(needed, pcmFifo.size * 2))
            }
            samples.copyInto(pcmFifo, destinationOffset = pcmFifoSize)
            pcmFifoSize = needed
        }

        fun popFifoFrame(): ShortArray {
            val out = ShortArray(frameSamples)
            // Exactly frameSamples are always returned, zero-padded when the FIFO holds less.
            val n = min(pcmFifoSize, frameSamples)
            pcmFifo.copyInto(out, startIndex = 0, endIndex = n)
            pcmFifo.copyInto(pcmFifo, destinationOffset = 0, startIndex = n, endIndex = pcmFifoSize)
            pcmFifoSize -= n
            return out
        }

        fun recordReceived(count: Int = 1) { windowReceived += count; decayLossWindowIfNeeded() }
        fun recordLost(count: Int = 1) {
            missing.addAndGet(count); windowLost += count
            cleanRun = 0
            decayLossWindowIfNeeded()
        }
        private fun decayLossWindowIfNeeded() {
            if (windowReceived + windowLost > 200) {
                // Halving rounds received up and lost down, keeping the ratio while the window
                // decays: 150 + 51 = 201 becomes 75 + 25 = 100.
                windowReceived = (windowReceived + 1) shr 1
                windowLost = windowLost shr 1
            }
        }
    }

    private val peers = ConcurrentHashMap<Long, PeerSlot>()

    fun clear() = peers.clear()
    fun remove(sender: Long) { peers.remove(sender) }
    fun senderCount(): Int = peers.size

    fun targetFrames(sender: Long? = null): Int {
        // An unknown sender reports minFrames, not 0.
        if (sender != null) return peers[sender]?.let { synchronized(it) { it.target } } ?: minFrames
        // Without a sender, report the largest target among primed peers.
        return peers.values.filter { it.primed }.maxOfOrNull { slot -> synchronized(slot) { slot.target } } ?: minFrames
    }

    fun queuedFrames(sender: Long): Int = peers[sender]?.let { synchronized(it) { it.packets.size } } ?: 0

    /** Current jitter estimate in ms. Per-sender when `sender` is given, otherwise the worst
     *  active peer (same aggregation style as [targetFrames]). 0 when nothing is primed. */
    fun jitterMs(sender: Long? = null): Double {
        if (sender != null) {
            // Frames are taken as 20 ms, matching the conversions in push.
            return peers[sender]?.let { synchronized(it) { it.jitterFrames * 20.0 } } ?: 0.0
        }
        return peers.values.filter { it.primed }
            .maxOfOrNull { slot -> synchronized(slot) { slot.jitterFrames * 20.0 } } ?: 0.0
    }

    /** Recent packet-loss percent over the rolling window. Returns 0 when fewer than
     *  5 packets have been observed. */
    fun lossPercent(sender: Long? = null): Int {
        var rec = 0; var lost = 0
        if (sender != null) {
            peers[sender]?.let { slot -> synchronized(slot) { rec += slot.windowReceived; lost += slot.windowLost } }
        } else {
            // Loss sums over all peers, primed or not, unlike targetFrames.
            for (slot in peers.values) synchronized(slot) { rec += slot.windowReceived; lost += slot.windowLost }
        }
        val total = rec + lost
        // Fewer than 5 observed packets report 0. Otherwise 3 lost of 60 gives 5.
        if (total < 5) return 0
        return ((lost * 100.0) / total).roundToInt().coerceIn(0, 100)
    }

    /**
     * `arrivalTimeMs`: packet arrival time in ms, preferred over local poll-tick gaps for
     * jitter. -1 when unknown — local tick tracking takes over.
     */
    fun push(sender: Long, sequence: Int, opus: ByteArray, arrivalTimeMs: Long = -1) {
        // Empty payloads are ignored entirely, including for jitter.
        if (opus.isEmpty()) return
        val slot = peers.getOrPut(sender) { PeerSlot() }
        val nowNano = System.nanoTime()
        synchronized(slot) {
            if (slot.lastPushSeq != Int.MIN_VALUE) {
                // The clamp keeps a sequence jump or restart from producing a huge transit
                // difference. A delta of 0 (a duplicate sequence) takes no jitter sample.
                val seqDelta = (sequence - slot.lastPushSeq).coerceIn(-16, 16)
                if (seqDelta != 0) {
                    // Preferred: arrival timestamps; otherwise poll-tick gaps, then wall-clock gaps.
                    val arrivalFrames: Double = when {
                        arrivalTimeMs >= 0 && slot.lastArrivalMs != Long.MIN_VALUE ->
                            (arrivalTimeMs - slot.lastArrivalMs) / 20.0
                        // pollTick advances only while primed. Before priming it equals
                        // lastPushTick, so timing falls through to the wall clock.
                        slot.pollTick != slot.lastPushTick ->
                            (slot.pollTick - slot.lastPushTick).toDouble()
                        slot.lastWallNano > 0 ->
                            ((nowNano - slot.lastWallNano) / 20_000_000.0).coerceAtLeast(0.0)
                        else -> seqDelta.toDouble() // no timing reference = no jitter
                    }
                    // Gaps of 12 frames or more are pauses rather than jitter — skip the sample.
                    if (arrivalFrames < 12.0) {
                        val transitDiff = abs(arrivalFrames - seqDelta)
                        // RFC 3550-style smoothing, J += (|D| − J) / 16. From a jitter of 0, a
                        // packet that arrives 3 frames after the previous one while its sequence
                        // advanced by 1 gives |D| = 2 and a jitter of 0.125 frames (2.5 ms).
                        slot.jitterFrames += (transitDiff - slot.jitterFrames) / 16.0
                    }
                }
            }
            slot.lastPushSeq = sequence
            slot.lastPushTick = slot.pollTick
            slot.lastWallNano = nowNano
            if (arrivalTimeMs >= 0) slot.lastArrivalMs = arrivalTimeMs
            val next = slot.nextSeq
            if (next != null && sequence < next) {
                // Inside a loss burst with an empty queue, a packet behind the cursor resyncs
                // instead of being dropped.
                if (slot.inLossBurst && slot.packets.isEmpty()) {
                    // Not in fact late: the sender's sequence restarted behind our cursor while
                    // we held through a loss burst. Resync the cursor instead of discarding it.
                    resync(slot, sequence)
                } else {
                    // Only packets up to 2·maxFrames behind the cursor (16 with the defaults)
                    // count as late; older ones are dropped without raising the target.
                    if (sequence >= next - maxFrames * 2) {
                        slot.late.incrementAndGet()
                        slot.cleanRun = 0
                    }
                    return
                }
            } else if (next != null && slot.inLossBurst && slot.packets.isEmpty() &&
                // A packet far beyond the cursor while nothing is buffered during a loss burst
                // means the sender's sequence jumped — realign instead of holding.
                sequence - next > maxFrames * 4
            ) {
                resync(slot, sequence)
            }
            // The queue is capped at 64 packets; the oldest is evicted first.
            if (slot.packets.size >= 64) slot.packets.pollFirstEntry()
            // The payload is copied because the caller's array may be reused.
            slot.packets[sequence] = opus.copyOf()
            // Real audio clears the conceal counter so separate bursts don't add up to maxConcealment.
            slot.concealRun = 0
            if (!slot.primed && slot.packets.size >= slot.target) {
                slot.primed = true
                // Playout starts at the lowest buffered sequence, not the first packet received.
                slot.nextSeq = slot.packets.firstKey()
            }
        }
    }

    /** Moves the cursor to `sequence` after a sequence restart or jump and waits up to
     *  `target` ticks for the buffer to refill. */
    private fun resync(slot: PeerSlot, sequence: Int) {
        // Buffered packets are kept; only the cursor moves.
        slot.nextSeq = sequence
        slot.inLossBurst = false
        slot.underrunConcealed = 0
        slot.rebufferTicks = slot.target
    }

    fun poll(
        sender: Long,
        decode: (ByteArray) -> ShortArray?,
        plc: () -> ShortArray?,
        fec: (ByteArray) -> ShortArray?,
    ): JitterFrame? {
        val slot = peers[sender] ?: return null
        return synchronized(slot) {
            // An unprimed slot yields null (nothing to play), not concealment.
            if (!slot.primed) return@synchronized null
            slot.pollTick++
            if (slot.accelerateCooldown > 0) slot.accelerateCooldown--
            adaptTarget(slot)

            var next = slot.nextSeq ?: slot.packets.firstKey().also { slot.nextSeq = it }
            // Drop stale packets older than the playback cursor; future audio stays buffered.
            if (slot.packets.isNotEmpty() && slot.packets.firstKey() < next) {
                // headMap with inclusive = false removes strictly older packets; the packet at the
                // cursor stays.
                slot.packets.headMap(next, false).clear()
            }
            // Rebuffering after a resync: conceal until the buffer holds `target` frames or the
            // ticks run out.
            if (slot.rebufferTicks > 0) {
                // Rebuffering lasts at most target ticks, then plays whatever is queued.
                if (slot.packets.size < slot.target) {
                    slot.rebufferTicks--
                    return@synchronized conceal(slot, plc)
                }
                slot.rebufferTicks = 0// target reached early — resume dripping immediately
            }
            // After an underrun, a cursor below the first available packet means the sender has
            // already advanced: skip ahead by at most the number of concealed frames.
            if (slot.underrunConcealed > 0 && slot.packets.isNotEmpty()) {
                val firstAvail = slot.packets.firstKey()
                if (firstAvail > next) {
                    // The skip is bounded by the concealed count so the cursor never runs ahead of
                    // the ticks that elapsed. With cursor 100, 3 concealed and first buffered 110,
                    // it skips 3 to 103 and records 3 lost.
                    val skipped = minOf(firstAvail - next, slot.underrunConcealed)
                    slot.recordLost(skipped) // packets that died while the buffer refilled
                    next += skipped
                    slot.nextSeq = next
                }
            }
            val packet = slot.packets.remove(next)
            if (packet != null) {
                slot.concealRun = 0
                slot.underrunConcealed = 0
                slot.inLossBurst = false // real audio resumed
                slot.playedReal = true  // later missing frames count as mid-stream underruns
                slot.recordReceived(1)
                slot.cleanRun++
                val pcm1 = decode(packet) ?: silence()
                slot.lastRealRms = VoicePcm.rms(pcm1)
                // The cursor advances before the fast-forward decision, which may move it by one
                // more.
                slot.nextSeq = next + 1
                // WSOLA fast-forward: when the queue runs above target and the next packet is
                // already here, play two packets in one tick — at once when two or more frames
                // over, otherwise only on quiet audio. A large excess skips without cooldown.
                val nextQueued = slot.packets.containsKey(next + 1)
                val excess = slot.packets.size - slot.target
                // With an excess of exactly 1, frames are skipped only if the decoded frame's RMS
                // is below QUIET_RMS.
                val fastForward = excess > 0 && slot.accelerateCooldown == 0 && nextQueued &&
                    (excess >= 2 || VoicePcm.rms(pcm1) < QUIET_RMS)
                if (fastForward) {
                    // nextQueued was checked under the same lock, so this remove returns the
                    // packet.
                    val nextPacket = slot.packets.remove(next + 1)!!
                    slot.nextSeq = next + 2
                    slot.recordReceived(1)
                    val pcm2 = decode(nextPacket) ?: silence()
                    // An excess of 4 or more frames allows another skip on the very next tick; a
                    // smaller excess waits 2 ticks.
                    slot.accelerateCooldown = if (excess >= 4) 0 else 2
                    slot.acceleratedCount++
                    return@synchronized emit(slot, combineWithFifo(slot, pcm1, pcm2), concealed = false, accelerated = true)
                }
                // Normal frames also pass through the FIFO, so surplus left by a fast-forward
                // plays first and ordering is kept.
                slot.pushFifo(pcm1)
                emit(slot, slot.popFifoFrame(), concealed = false)
            } else {
                slot.concealRun += 1
                // With defaults, 75 consecutive concealed ticks (about 1.5 s at 20 ms) with an
                // empty queue drop the slot. The two-argument remove only removes this exact
                // instance.
                if (slot.concealRun >= maxConcealment && slot.packets.isEmpty()) {
                    peers.remove(sender, slot)
                    return@synchronized null
                }
                // Packets are buffered beyond the hole: count it as lost and advance the cursor.
                if (slot.packets.isNotEmpty()) {
                    slot.inLossBurst = false // partial-conceal threshold only — no rebuffer
                    slot.nextSeq = next + 1
                    slot.underrunConcealed = 0
                    slot.recordLost(1)
                    // inband-FEC first: if next+1 is buffered, it carries an in-band LBRR for the
                    // packet we lost (next) — real codec recovery beats any waveform synthesis.
                    val followingPacket = slot.packets[next + 1]
                    // The following packet is only read for its FEC data and stays buffered, so it
                    // is still decoded normally on the next tick.
                    return@synchronized if (followingPacket != null) {
                        slot.fecRecoveredCount++
                        emitConcealment(slot, fec(followingPacket) ?: plc())
                    } else {
                        // No FEC available: let the codec synthesize the missing frame (PLC).
                        slot.plcCount++
                        emitConcealment(slot, plc())
                    }
                }
                slot.cleanRun = 0
                // Nothing buffered: count consecutive underruns. Past maxFrames this is a loss
                // burst, and the cursor advances with every concealed frame.
                if (!slot.inLossBurst) {
                    slot.underrunConcealed += 1
                    // The first underrun after real audio was played counts as a late event.
                    if (slot.underrunConcealed == 1 && slot.playedReal) slot.late.incrementAndGet()
                    // After maxFrames+1 consecutive empty underruns (9 with the defaults) the slot
                    // enters a loss burst. Zeroing the counter disables the skip-ahead above, and
                    // the cursor then advances every tick instead.
                    if (slot.underrunConcealed > maxFrames) {
                        slot.inLossBurst = true
                        slot.underrunConcealed = 0
                    }
                }
                if (slot.inLossBurst) slot.nextSeq = next + 1
                conceal(slot, plc)
            }
        }
    }

    private fun conceal(slot: PeerSlot, plc: () -> ShortArray?): JitterFrame {
        slot.plcCount++ // outage filler: codec concealment with running history, not a repeat
        return emitConcealment(slot, plc())
    }

    private fun emitConcealment(slot: PeerSlot, codecPcm: ShortArray?): JitterFrame {
        // PLC output shorter than a frame is replaced by silence.
        val pcm = if (codecPcm != null && codecPcm.size >= frameSamples) {
            codecPcm
        } else {
            silence()
        }
        // Dropped-speech hole: the loss struck mid-phrase (recent real audio was loud) and PLC
        // came back quiet — fill it from the recent pitch period instead. Gaps BETWEEN
        // phrases (quiet recent audio) stay as plain PLC.
        val holeInSpeech = slot.lastRealRms >= 250.0 &&
            slot.concealRun <= MAX_PITCH_FILL_TICKS &&
            VoicePcm.rms(pcm) < maxOf(60.0, slot.lastRealRms * 0.10)
        val chosen = if (holeInSpeech) pitchFill(slot) ?: pcm else pcm
        slot.pushFifo(chosen)
        val out = slot.popFifoFrame()
        // This is set whenever a hole was detected, even if pitchFill returned null and plain PLC
        // was played.
        slot.discontinuity = holeInSpeech
        return emit(slot, out, concealed = true)
    }

    private fun emit(slot: PeerSlot, frame: ShortArray, concealed: Boolean, accelerated: Boolean = false): JitterFrame {
        // Click suppression: the first real frame after a pitch-filled gap is ramped in from
        // the last output sample.
        if (!concealed && slot.discontinuity) {
            rampFrom(slot.lastSample.toInt(), frame)
            slot.discontinuity = false
        }
        if (frame.isNotEmpty()) {
            // This is updated for concealed frames too, so ramps start from the sample actually
            // played.
            slot.lastSample = frame[frame.size - 1]
        }
        // Keep the newest real output as pitch-fill source (sliding window, no allocation).
        if (frame.isNotEmpty() && !concealed) {
            val keep = minOf(frame.size, slot.lastOut.size)
            // Shift the history left by one frame's length and append the newest real frame,
            // keeping the last two frames.
            System.arraycopy(slot.lastOut, keep, slot.lastOut, 0, slot.lastOut.size - keep)
            System.arraycopy(frame, frame.size - keep, slot.lastOut, slot.lastOut.size - keep, keep)
        }
        return JitterFrame(frame, concealed, accelerated)
    }

    /**
     * Phase-matched loss fill: estimate the recent pitch period by normalized autocorrelation
     * and extend the last cycle with a fade. Returns null when the history is too short or
     * too quiet.
     */
    private fun pitchFill(slot: PeerSlot): ShortArray? {
        val hist = slot.lastOut
        val minPeriod = frameSamples / 20
        // For a 960-sample frame the search spans periods 48 to 720. The tail window of
        // 2·minPeriod plus maxPeriod still fits in the 2-frame history.
        val maxPeriod = min(hist.size / 2, frameSamples * 3 / 4)
        if (maxPeriod <= minPeriod) return null
        // Correlation compares the latest window against one lag behind it.
        val ref = minPeriod * 2
        val tailStart = hist.size - ref
        var bestP = 0
        var bestCorr = Double.NEGATIVE_INFINITY
        var p = minPeriod
        while (p <= maxPeriod) {
            // Both lag and samples step by 2, so odd periods are never tried.
            val corr = normalizedCorrelation(hist, tailStart - p, tailStart, ref, 2)
            if (corr > bestCorr) {
                bestCorr = corr
                bestP = p
            }
            p += 2
        }
        // History quieter than RMS 60 is not worth repeating; PLC output is used instead.
        if (bestP == 0 || VoicePcm.rms(hist) < 60.0) return null
        val out = ShortArray(frameSamples)
        val base = hist.size - bestP
        // Each further pitch-fill in a run plays at 0.7× the previous level, and every frame
        // fades from 0.85 down to 0.40, so a long hole decays instead of droning on one cycle.
        val runGain = 0.7.pow((slot.concealRun - 1).coerceAtLeast(0))
        for (i in 0 until frameSamples) {
            // The per-frame fade runs from 0.85 at the first sample to just above 0.40 at the
            // last.
            val gain = (0.85 - 0.45 * i / frameSamples) * runGain
            // The modulo repeats the last bestP samples of history cyclically.
            out[i] = (hist[base + (i % bestP)] * gain).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        rampFrom(slot.lastSample.toInt(), out)
        return out
    }

    /** Ramps a frame's first samples from `prev` toward its own start when the jump exceeds a
     *  small threshold — masks discontinuities at real/concealed seams without touching frames
     *  whose start already continues smoothly. */
    private fun rampFrom(prev: Int, frame: ShortArray) {
        if (frame.isEmpty()) return
        // Jumps of 64 or less are left untouched.
        if (abs(frame[0].toInt() - prev) > 64) {
            val ramp = min(RAMP_SAMPLES, frame.size)
            for (i in 0 until ramp) {
                // The raised-cosine weight never reaches exactly 0 or 1; with 32 samples the first
                // weight is about 0.009.
                val weight = 0.5 * (1.0 - cos(Math.PI * (i + 1) / (ramp + 1)))
                frame[i] = (prev * (1.0 - weight) + frame[i] * weight).roundToInt().coerceIn(-32768, 32767).toShort()
            }
        }
    }

    private fun adaptTarget(slot: PeerSlot) {
        // Jitter-driven floor: target ≥ ⌈2·jitter⌉+1 frames, recomputed live — maxFrames clamp
        // limits the damage from a single outlier.
        val jitterTarget = ceil(slot.jitterFrames * 2.0 + 1.0).toInt().coerceIn(minFrames, maxFrames)
        // Two late events step the target up by one, or straight to the jitter floor if that is
        // higher.
        if (slot.late.get() >= 2) {
            // Any step-up resets the clean streak.
            slot.target = min(maxFrames, maxOf(slot.target + 1, jitterTarget))
            slot.late.set(0)
            slot.cleanRun = 0
            return
        }
        // The jitter floor reacts upward immediately; only the step-down below keeps its
        // hysteresis.
        if (jitterTarget > slot.target) {
            slot.target = jitterTarget
            return
        }
        // Step down by one after a streak of clean real frames (~2 s).
        if (slot.cleanRun >= TARGET_STEP_DOWN_TICKS && slot.target > maxOf(minFrames, jitterTarget)) {
            slot.target = maxOf(minFrames, slot.target - 1)
            slot.cleanRun = 0
        }
    }

    fun primedSenders(): List<Long> = peers.filterValues { it.primed }.keys.toList()

    /**
     * WSOLA-lite acceleration: joins the FIFO remainder with two decoded frames and, when that
     * is long enough, shortens it at the best-correlating splice instead of dropping a frame.
     * Returns the next output frame; the rest stays in the FIFO.
     */
    private fun combineWithFifo(slot: PeerSlot, pcm1: ShortArray, pcm2: ShortArray): ShortArray {
        val totalLen = slot.pcmFifoSize + pcm1.size + pcm2.size
        val concat = ShortArray(totalLen)
        var pos = 0
        if (slot.pcmFifoSize > 0) {
            System.arraycopy(slot.pcmFifo, 0, concat, 0, slot.pcmFifoSize)
            pos += slot.pcmFifoSize
            slot.pcmFifoSize = 0
        }
        System.arraycopy(pcm1, 0, concat, pos, pcm1.size); pos += pcm1.size
        System.arraycopy(pcm2, 0, concat, pos, pcm2.size)
        // Below two frames the audio is queued uncompressed, and the surplus plays on later ticks.
        if (totalLen < frameSamples * 2) { // need at least 2 spans in window
            slot.pushFifo(concat)
            return slot.popFifoFrame()
        }
        val compressed = wsolaCompressBuffer(concat)
        slot.pushFifo(compressed)
        return slot.popFifoFrame()
    }

    /**
     * WSOLA compression of a short buffer: max-correlation splice across the window.
     * Output is shorter than input by the chosen shift.
     */
    private fun wsolaCompressBuffer(concat: ShortArray): ShortArray {
        val headKeep = frameSamples / 4
        val overlap = frameSamples / 4
        // Skip-offset range: between 3/4 frame (meaningful skip) and 1 frame.
        val minShift = frameSamples * 3 / 4
        // The upper bound keeps the overlap read at headKeep + shift + overlap inside the buffer.
        // For a 960-sample frame and an empty FIFO, 1920 samples compress by 720–960 to 960–1200
        // samples.
        val maxShift = min(frameSamples, concat.size - headKeep - overlap - 1)
        if (maxShift <= minShift) return concat
        val bestShift = findBestCorrelationShift(concat, headKeep, overlap, minShift, maxShift)
        val outLen = concat.size - bestShift
        val out = ShortArray(outLen)
        concat.copyInto(out, startIndex = 0, endIndex = headKeep)
        for (i in 0 until overlap) {
            // The crossfade weight rises from 0 to just under 1 across the overlap.
            val w = 0.5 * (1.0 - cos(Math.PI * i / overlap))
            val a = concat[headKeep + i].toDouble()
            val b = concat[headKeep + bestShift + i].toDouble()
            out[headKeep + i] = (a * (1 - w) + b * w).roundToInt().coerceIn(-32768, 32767).toShort()
        }
        val tailSrc = headKeep + bestShift + overlap
        val tailDst = headKeep + overlap
        // This makes tailSrc + tailLen equal concat.size, so the copy ends exactly at the buffer's
        // end.
        val tailLen = outLen - tailDst
        if (tailLen > 0) concat.copyInto(out, tailDst, tailSrc, tailSrc + tailLen)
        return out
    }

    /**
     * Finds the shift in [minShift, maxShift] that maximizes normalized cross-correlation
     * between the current output position and the future splice position. Uses step=2 for
     * speed (search range), then refines with step=1 around the best coarse result.
     */
    private fun findBestCorrelationShift(buf: ShortArray, refStart: Int, overlap: Int, minShift: Int, maxShift: Int): Int {
        var bestCorr = Double.NEGATIVE_INFINITY
        var bestShift = maxShift
        // Coarse pass (step=2)
        var s = minShift
        while (s <= maxShift) {
            val corr = normalizedCorrelation(buf, refStart, refStart + s, overlap, step = 2)
            if (corr > bestCorr) { bestCorr = corr; bestShift = s }
            s += 2
        }
        // Refine around best coarse shift (±1 with step=1)
        val lo = maxOf(minShift, bestShift - 1)
        val hi = minOf(maxShift, bestShift + 1)
        for (shift in lo..hi) {
            val corr = normalizedCorrelation(buf, refStart, refStart + shift, overlap, step = 1)
            if (corr > bestCorr) { bestCorr = corr; bestShift = shift }
        }
        return bestShift
    }

    /**
     * Normalized cross-correlation between the `len` samples starting at `aStart` and at
     * `bStart`, taking every `step`-th sample (decimation factor).
     * Returns correlation in [-1, 1]; higher = better splice point.
     */
    private fun normalizedCorrelation(buf: ShortArray, aStart: Int, bStart: Int, len: Int, step: Int = 1): Double {
        var dot = 0.0; var eA = 0.0; var eB = 0.0
        for (i in 0 until len step step) {
            val a = buf[aStart + i].toDouble()
            val b = buf[bStart + i].toDouble()
            dot += a * b; eA += a * a; eB += b * b
        }
        val norm = sqrt(eA * eB)
        // Near-zero energy scores 0, so silent spans never win and nothing divides by zero.
        return if (norm < 1e-6) 0.0 else dot / norm
    }

    private fun silence() = ShortArray(frameSamples)
}

/**
 * One played frame: [concealed] when PLC, FEC or a pitch fill made it, [accelerated] when a
 * fast-forward played two packets in its tick.
 */
class JitterFrame(val pcm: ShortArray, val concealed: Boolean, val accelerated: Boolean)
