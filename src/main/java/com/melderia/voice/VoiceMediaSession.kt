package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Voice media session: Opus encode/decode, jitter buffering, mixing and the encrypted media transports.
 */
class VoiceMediaSession(
    private val scope: CoroutineScope,
    /**
     * Receives mixed remote PCM from the timer playout and mic-test loopback PCM. When null, the host
     * pulls frames through [renderPlayback] / [pollMixedPcm].
     */
    private val onRemotePcm: ((senderId: Long, pcm: ShortArray) -> Unit)? = null,
) {
    private val transmitting = AtomicBoolean(false)
    private val wantTransmit = AtomicBoolean(false)
    private val selfMuted = AtomicBoolean(false)
    private val deaf = AtomicBoolean(false)
    private val micTest = AtomicBoolean(false)
    /** Standalone mic test with no voice session. */
    private val standaloneLoopback = AtomicBoolean(false)
    private val dropTail = AtomicBoolean(false)
    private var discordCapture = false
    @Volatile private var agcStageActive = false
    // Global voice defaults; discord seats clamp via opusBitrate().
    /** Preferred Opus bitrate (24–128 kb/s); applied to the live encoder right away. */
    var preferredBitrate: Int = MAX_VOICE_BITRATE
        set(bitrateBps) {
            // For example, setting 200000 stores 128000 and setting 8000 stores 24000.
            field = bitrateBps.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
            applyEncoderPreferences()
        }
    /** Output channel count for playback PCM (1 = mono, 2 = stereo). */
    @Volatile private var outputChannels: Int = DISCORD_STEREO_CHANNELS

    /**
     * 960 is used when no encoder exists, which is also the size renderMix starts with.
     */
    val frameSamples: Int get() = codec?.frameSamples ?: VoicePcm.frameSamples
    val activeBitrate: Int get() = codec?.effectiveBitrate ?: preferredBitrate
    /** Output channel count for [renderPlayback] / media callback PCM (1 or 2). */
    val activeChannels: Int get() = outputChannels
    /** Seat of the current connection; null when not connected. */
    private var connectedSeat: VoiceMediaParams? = null
    /** RMS threshold used by [capturingSpeech]. */
    private var speechThreshold = LEGACY_SPEECH_RMS
    /**
     * Without a seat, only a standalone mic test picks up new preferences, and it uses the
     * preferred bitrate unclamped by any server cap. A connected seat goes through the same
     * clamping as connect.
     */
    private fun applyEncoderPreferences() {
        val seat = connectedSeat
        if (seat == null) {
            if (standaloneLoopback.get()) {
                outputChannels = if (isPreferredStereo) 2 else 1
                codec?.setBitrate(preferredBitrate)
                loopbackCodec?.setBitrate(preferredBitrate)
            }
            return
        }
        val enc = codec ?: return
        val bitrate = opusBitrate(seat, preferredBitrate)
        outputChannels = opusChannels(seat, isPreferredStereo, bitrate)
        enc.setBitrate(bitrate)
        loopbackCodec?.setBitrate(bitrate)
    }

    fun reportPacketLoss(lossPercent: Int) {
        codec?.updatePacketLoss(lossPercent)
    }
    private var inputGain = 1.0f
    private var outputGain = 1.0f
    /** Per-sender mute / volume; applied on the shared mixed path. */
    private val peerMuted = ConcurrentHashMap<Long, Boolean>()
    private val peerVolume = ConcurrentHashMap<Long, Float>()
    /** One decoder per sender — Opus decoding is stateful (PLC memory). */
    private val peerDecoders = ConcurrentHashMap<Long, OpusCodec>()
    private var codec: OpusCodec? = null
    /** Mic-test-only decoder for the local loopback. */
    private var loopbackCodec: OpusCodec? = null
    private var transport: Yv1Transport? = null
    private var wsTransport: Yv1WsTransport? = null
    /** True while the media WebSocket is up; cleared on drop so [onTransportLost] fires once. */
    private val wsLive = AtomicBoolean(false)
    /** Fired once if the active media WebSocket drops. */
    @Volatile var onTransportLost: (() -> Unit)? = null
    private var muxTransport: Yv1MuxTransport? = null
    private var decodeJob: Job? = null
    private var playbackJob: Job? = null
    private var inbound: Channel<Triple<Long, Int, ByteArray>> = boundedInbound()
    // Decoded mic-test frames waiting for playback when there is no onRemotePcm sink.
    private val loopbackQueue = ArrayDeque<ShortArray>()
    private var loopbackPrimed = false
    private val renderLock = Any()
    private var renderMix = FloatArray(VoicePcm.frameSamples)
    private val receivedFrames = AtomicBoolean(false)
    private val sentFramesCount = AtomicInteger(0)
    private val loopbackDecodedCount = AtomicInteger(0)
    private val lastRms = AtomicReference(0.0)
    /** Captured mic level for the meter / production transmit. */
    private val captureRms = AtomicReference(0.0)
    /** Mic-test local monitor RMS (separate from remote receive [lastRms]). */
    private val loopbackRms = AtomicReference(0.0)
    /** Smoothed raw mic energy before noise/gate (Discord input meter). */
    private val pickupRms = AtomicReference(0.0)
    private val lastSender = AtomicLong(Long.MIN_VALUE)
    private val audibleSenders = AtomicReference<Set<Long>>(emptySet())
    private val jitter = VoiceJitterBuffer()

    // Per-sender decodes are summed into one float mix and limited once.
    private val noise = VoiceNoiseSuppressor()
    private val limiter = VoiceLimiter()
    private val loopbackLimiter = VoiceLimiter()
    /** Capture re-framer: splits processed capture into fixed Opus frames. */
    private val preOpus = VoicePcm.FrameAccumulator()

    val encoder: OpusCodec? get() = codec
    val jitterBuffer: VoiceJitterBuffer get() = jitter

    /** True while any transport is open or a standalone mic test runs. */
    val running: Boolean
        get() = transport != null || (wsTransport != null && wsLive.get()) || muxTransport != null ||
            standaloneLoopback.get()

    val usingTcp: Boolean get() = transport?.usingTcp ?: false

    /** Media goes over Syncplay (WebSocket or mux). */
    val usingSyncplayWs: Boolean get() = wsTransport != null || muxTransport != null

    val usingSyncplayMux: Boolean get() = muxTransport != null

    /** Whether the active transport has received any inbound packet. */
    val receivedInbound: Boolean
        get() = transport?.receivedInbound == true ||
            wsTransport?.receivedInbound == true ||
            muxTransport?.receivedInbound == true

    val decodedAudio: Boolean get() = receivedFrames.get()

    val sentPacketsCount: Int get() = sentFramesCount.get()

    val loopbackPacketsCount: Int get() = loopbackDecodedCount.get()

    fun isStandaloneLoopback(): Boolean = standaloneLoopback.get()

    /** Smoothed decoded playback RMS (meter / QA). */
    val lastRemoteRms: Double get() = lastRms.get()

    /** Normalized receive level (0–1) — remote opponent audio. */
    val receiveLevel: Float get() = (lastRms.get() / 2500.0).coerceIn(0.0, 1.0).toFloat()

    /** Smoothed capture RMS after noise suppression (QA / meter). */
    val lastCaptureRms: Double get() = captureRms.get()

    /** Mic-test local playback level (meter). */
    val micTestLevel: Float
        get() = if (!micTest.get()) 0f else (loopbackRms.get() / 2500.0).coerceIn(0.0, 1.0).toFloat()

    /**
     * Normalized capture level (0–1).
     * During mic test returns the decoded loopback monitor, never remote [lastRemoteRms].
     */
    val captureLevel: Float
        get() = when {
            micTest.get() -> micTestLevel
            !transmitting.get() || selfMuted.get() || deaf.get() -> 0f
            else -> ((if (discordCapture) pickupRms.get() else captureRms.get()) / 2500.0).coerceIn(0.0, 1.0).toFloat()
        }

    /** Sender of the last mixed frame, or null. */
    val lastRemoteSender: Long? get() = lastSender.get().takeIf { it != Long.MIN_VALUE }

    /**
     * Participants whose jitter frame in the latest mix tick was a real (not concealed) and above
     * the voice-activity floor. Empty means nobody is audibly talking (or you're deafened) — the
     * UI "speaking" highlight keys off this, not the raw packet in [lastSender].
     */
    fun audibleSenderIds(): Set<Long> = if (deaf.get()) emptySet() else audibleSenders.get()

    /** Discord-style VAD: capture path is live and above the open-mic RMS gate. */
    fun capturingSpeech(): Boolean =
        if (micTest.get()) false
        else transmitting.get() && !selfMuted.get() && !deaf.get() && captureRms.get() > speechThreshold

    /** Whether the host must deliver PCM to [offerCapturePcm] this tick. */
    fun shouldCaptureAudio(): Boolean = isTransmitting || micTest.get()

    /** "I'm deaf" — stop playing everyone and stop transmitting. */
    var isSelfDeaf: Boolean
        get() = deaf.get()
        set(value) {
            // While deaf, nothing is mixed or transmitted. Clearing the level here keeps the
            // meters from holding the last value.
            deaf.set(value)
            applyTransmit()
            if (value) {
                audibleSenders.set(emptySet())
                lastRms.set(0.0)
            }
            if (!transmitting.get() && !micTest.get()) requestCaptureFlush()
        }

    /** Server role changed — clear stale remote level before a fresh install. */
    fun resetReceiveStats() {
        receivedFrames.set(false)
        lastRms.set(0.0)
    }

    /** Noise suppression toggle; turning it off also resets the suppressor state. */
    fun setNoiseSuppression(on: Boolean) {
        noise.isEnabled = on
        if (!on) noise.reset()  // re-engaging must not blend with stale gate/tail state
    }

    fun isNoiseSuppressionEnabled(): Boolean = noise.isEnabled

    /** Prefer stereo playout; Discord seats also need at least [STEREO_MIN_BITRATE]. */
    var isPreferredStereo: Boolean = true
        set(value) {
            field = value
            applyEncoderPreferences()
        }

    /** Mic test without joining a voice channel; no transport is opened. */
    fun startStandaloneMicTest(): Boolean {
        // disconnect clears every flag and codec, so the mic-test state below must be set after
        // it.
        disconnect()
        discordCapture = true
        // The mic test monitors the live capture path, so the hard gate stays open.
        noise.setHardGate(false)
        speechThreshold = DISCORD_VAD_RMS
        outputChannels = if (isPreferredStereo) 2 else 1
        codec = OpusCodec(preferredBitrate, fec = true, dtx = false, sampleRate = DISCORD_CLOCK, channels = 1)
        loopbackCodec = OpusCodec(preferredBitrate, fec = true, dtx = false, sampleRate = DISCORD_CLOCK, channels = 1)
        clearLoopback()
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()
        standaloneLoopback.set(true)
        micTest.set(true)
        return true
    }

    /** Mic test: local Opus loopback (never sent on the wire). */
    fun isMicTestActive(): Boolean = micTest.get()

    fun setMicTest(active: Boolean) {
        val wasActive = micTest.getAndSet(active)
        // Setup runs only on the off-to-on transition. An existing connection encoder is reused,
        // so the monitor matches its bitrate, clock and channels.
        if (active && !wasActive) {
            val testCodec = codec ?: OpusCodec(
                preferredBitrate, fec = true, dtx = false, sampleRate = DISCORD_CLOCK, channels = 1,
            ).also {
                codec = it
                outputChannels = if (isPreferredStereo) 2 else 1
            }
            loopbackCodec = OpusCodec(
                testCodec.baseBitrate, fec = true, dtx = false,
                sampleRate = testCodec.sampleRate, channels = testCodec.channels,
            )
            clearLoopback()
            loopbackLimiter.reset()
            loopbackRms.set(0.0)
            // The capture thread drops its pending tail itself (see requestCaptureFlush).
            dropTail.set(true)
            noise.setHardGate(false)
        } else if (!active && wasActive) {
            loopbackRms.set(0.0)
            clearLoopback()
            dropTail.set(true)
            // The hard gate returns to the connection's setting: off for Discord capture and on
            // otherwise.
            noise.setHardGate(!discordCapture)
            // Ending a standalone test tears everything down, since there is no connection to
            // keep.
            if (standaloneLoopback.get()) disconnect()
        }
    }

    /**
     * Opens the media transport (Syncplay mux, then Syncplay WebSocket, then legacy UDP/TCP) and
     * starts receive jobs. Returns false if token/key are invalid or no transport starts.
     */
    suspend fun connect(seat: VoiceMediaParams): Boolean {
        // This also clears deaf, mute-independent transmit and mic-test state from any earlier
        // session.
        disconnect()
        receivedFrames.set(false)
        sentFramesCount.set(0)
        loopbackDecodedCount.set(0)
        lastRms.set(0.0)
        jitter.clear()
        peerDecoders.clear()
        limiter.reset()
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()

        // An unparsable token or key fails before any codec or transport is created.
        val token = Yv1Packet.parseTokenHex(seat.token) ?: return false
        val key = Yv1Packet.decodeKeyBase64(seat.key) ?: return false
        // Every seat encodes mono; outputChannels only shapes playout.
        val discord = seat.isDiscordLobby
        discordCapture = discord
        // Discord lobbies capture without the hard gate; other seats keep it.
        noise.setHardGate(!discord)
        speechThreshold = if (discord) DISCORD_VAD_RMS else LEGACY_SPEECH_RMS
        val bitrate = opusBitrate(seat, preferredBitrate)
        val clock = opusClock(seat)
        outputChannels = opusChannels(seat, isPreferredStereo, bitrate)
        clearLoopback()
        codec = OpusCodec(bitrate, seat.fec, dtx = false, sampleRate = clock, channels = 1)
        connectedSeat = seat
        loopbackCodec = OpusCodec(bitrate, seat.fec, dtx = false, sampleRate = clock, channels = 1)
        // A fresh channel is needed because disconnect closed the previous one, and a closed
        // channel rejects every send.
        inbound = boundedInbound()
        val inboundCh = inbound

        // trySend never suspends the transport callback. The channel drops its oldest entry when
        // full, so this only fails once the channel is closed, and then the frame is silently
        // lost. The fourth argument is ignored.
        val onAudio: (Long, ByteArray, Int, Int) -> Unit = { sender, frame, sequence, _ ->
            inboundCh.trySend(Triple(sender, sequence, frame))
        }

        val muxPipe = seat.syncplayMux
        if (muxPipe != null) {
            val t = Yv1MuxTransport(muxPipe, token, key, scope, onAudio)
            if (t.start()) {
                muxTransport = t
                decodeJob = scope.launch { ingestLoop(inboundCh) }
                playbackJob = startTimerPlayout()
                return true
            }
            t.close()
            if (seat.syncplayMediaOnly) {
                println("VoiceMediaSession Syncplay mux failed (no legacy fallback)")
                codec = null
                inboundCh.close()
                return false
            }
            println("VoiceMediaSession Syncplay mux failed; trying legacy paths")
        }

        if (seat.syncplayPort > 0) {
            val ws = Yv1WsTransport(
                host = seat.host,
                syncplayPort = seat.syncplayPort,
                secure = seat.secure,
                wsPath = seat.wsPath,
                tokenHex = seat.token,
                token = token,
                key = key,
                scope = scope,
                onAudio = onAudio,
                onClosed = { onWsDropped() },
            )
            if (ws.start()) {
                wsTransport = ws
                // wsLive must be true before the closed callback is armed; otherwise the first
                // real drop would fail the compare-and-set in onWsDropped and go unreported.
                wsLive.set(true)
                decodeJob = scope.launch { ingestLoop(inboundCh) }
                playbackJob = startTimerPlayout()
                // Socket is already open; start watching for a spontaneous drop.
                ws.armClosedCallback()
                return true
            }
            ws.close()
            if (seat.syncplayMediaOnly) {
                // Media-only seats get no legacy fallback.
                println(
                    "VoiceMediaSession Syncplay-port media failed host=${seat.host} " +
                        "port=${seat.syncplayPort} secure=${seat.secure} (no legacy 9000 fallback)",
                )
                codec = null
                inboundCh.close()
                return false
            }
            println(
                "VoiceMediaSession Syncplay-port media failed; " +
                    "falling back to legacy UDP/TCP ${seat.udpPort}/${seat.tcpPort}",
            )
        }

        val t = Yv1Transport(
            host = seat.host,
            udpPort = seat.udpPort,
            tcpPort = seat.tcpPort,
            token = token,
            key = key,
            fingerprintHex = seat.fingerprint,
            scope = scope,
            forceTcp = seat.forceTcp,
            onAudio = onAudio,
        )
        if (!t.start()) {
            t.close()
            codec = null
            inboundCh.close()
            println("VoiceMediaSession legacy media open failed host=${seat.host} udp=${seat.udpPort} tcp=${seat.tcpPort}")
            return false
        }
        transport = t
        decodeJob = scope.launch { ingestLoop(inboundCh) }
        playbackJob = startTimerPlayout()
        return true
    }

    private fun onWsDropped() {
        // The compare-and-set lets only the first drop report, and disconnect clears wsLive before
        // closing the socket. A close we start ourselves therefore never fires onTransportLost.
        if (!wsLive.compareAndSet(true, false)) return
        onTransportLost?.invoke()
    }

    fun disconnect() {
        decodeJob?.cancel()
        decodeJob = null
        playbackJob?.cancel()
        playbackJob = null
        // Closing the channel makes receiveCatching in ingestLoop return closed, which ends that
        // loop even if its job was not yet cancelled.
        inbound.close()
        transport?.close()
        transport = null
        wsLive.set(false)
        wsTransport?.close()
        wsTransport = null
        muxTransport?.close()
        muxTransport = null
        codec = null
        loopbackCodec = null
        connectedSeat = null
        transmitting.set(false)
        wantTransmit.set(false)
        deaf.set(false)
        micTest.set(false)
        standaloneLoopback.set(false)
        dropTail.set(false)
        discordCapture = false
        agcStageActive = false
        noise.setHardGate(true)
        speechThreshold = LEGACY_SPEECH_RMS
        captureRms.set(0.0)
        loopbackRms.set(0.0)
        pickupRms.set(0.0)
        audibleSenders.set(emptySet())
        peerMuted.clear()
        peerVolume.clear()
        peerDecoders.clear()
        jitter.clear()
        limiter.reset()
        loopbackLimiter.reset()
        preOpus.clear()
        noise.reset()
        // After disconnect playout is mono until a connect or mic test sets the channel count
        // again.
        outputChannels = OPUS_CHANNELS
        clearLoopback()
    }

    /** PTT / live — does not enable local loopback. */
    var isTransmitting: Boolean
        get() = transmitting.get()
        set(value) {
            // Asking to transmit while muted is recorded as not wanting to transmit.
            wantTransmit.set(value && !selfMuted.get())
            applyTransmit()
            // Stopping leaves no stale capture behind, unless the mic test still owns the meter.
            if (!transmitting.get() && !micTest.get()) requestCaptureFlush()
        }

    var isSelfMuted: Boolean
        get() = selfMuted.get()
        set(value) {
            selfMuted.set(value)
            if (value) {
                wantTransmit.set(false)
                applyTransmit()
                // A muted mic must read as silence immediately.
                if (!micTest.get()) requestCaptureFlush()
            }
        }

    private fun applyTransmit() {
        val on = wantTransmit.get() && !selfMuted.get() && !deaf.get()
        transmitting.set(on)
        if (!on) {
            captureRms.set(0.0)
            pickupRms.set(0.0)
        }
    }

    /** Asks the capture path to drop its pending tail on the next [offerCapturePcm]. */
    private fun requestCaptureFlush() {
        // The flush is deferred to the capture path so buffers are only cleared by the thread that
        // fills them; the meters drop to zero now.
        dropTail.set(true)
        captureRms.set(0.0)
        pickupRms.set(0.0)
    }

    private fun consumeCaptureFlush() {
        // getAndSet makes each request clear the buffers exactly once.
        if (!dropTail.getAndSet(false)) return
        preOpus.clear()
        noise.flushPending()
        captureRms.set(0.0)
        pickupRms.set(0.0)
    }

    fun setInputGain(gain: Float) {
        inputGain = gain.coerceIn(0f, 2f)
    }

    /** AGC stage — when true, [offerCapturePcm] skips the Discord make-up gain (capture already scaled). */
    var isAgcStageActive: Boolean
        get() = agcStageActive
        set(value) {
            agcStageActive = value
        }

    fun setOutputGain(gain: Float) {
        outputGain = gain.coerceIn(0f, 2f)
    }

    // ── Per-sender mixer actions ─────────────────────────────────────
    /** Arm/clear a per-sender mute. Applied on the shared mixed path so it also silences shared audio. */
    fun setPeerMuted(senderId: Long, muted: Boolean) {
        peerMuted[senderId] = muted
    }

    /** Arm/clear a per-sender volume (0f..2f). 1f = unity; <1 ducks, >1 gains (limiter-soft-clipped). */
    fun setPeerVolume(senderId: Long, volume: Float) {
        peerVolume[senderId] = volume.coerceIn(0f, 2f)
    }

    /** Combined per-peer factor this session applies: peer volume × own output gain. */
    fun peerGainFor(senderId: Long): Float = peerVolume.getOrDefault(senderId, 1f) * outputGain

    /** fp32 accumulate + one limiter pass; see [VoiceLimiter.mixAndLimit]. */
    fun mixParticipantsAndLimit(tracks: List<Pair<ShortArray, Float>>): ShortArray =
        limiter.mixAndLimit(tracks, frameSamples)

    /**
     * Push captured PCM for Opus encode. Gated on transmit (or mic test); applies input gain and
     * noise suppression. Returns false when there is no encoder or no transport outside a mic test.
     */
    suspend fun offerCapturePcm(pcmIn: ShortArray, pcmChannels: Int = 1): Boolean {
        // Stereo capture is folded to mono here.
        val pcm = if (pcmChannels >= 2) VoicePcm.stereoToMono(pcmIn) else pcmIn
        // Without an encoder, capture cannot be used.
        val enc = codec ?: return false
        val testing = micTest.get()
        // During mic test there is no transport — encode locally for loopback playback only
        // (never sent on the wire).
        if (!testing && transport == null && wsTransport == null && muxTransport == null) return false
        // Empty input returns before the pending flush is consumed, so the flush waits for real
        // PCM.
        if (pcm.isEmpty()) return true
        consumeCaptureFlush()
        // Capture offered while not transmitting is dropped, but any pending flush has already
        // been consumed above.
        if (!testing && (!transmitting.get() || selfMuted.get() || deaf.get())) {
            captureRms.set(0.0)
            pickupRms.set(0.0)
            return true
        }
        // Discord capture and mic test apply input gain before noise suppression; otherwise the
        // gain is applied per frame below.
        val rawCapture = discordCapture || testing
        val routed = if (rawCapture) applyInputGain(pcm) else pcm
        if (rawCapture) {
            val pre = VoicePcm.rms(routed)
            // Smoothed meter, e.g. previous 1000 with a new 2000 gives 1000·0.55 + 2000·0.45 =
            // 1450.
            pickupRms.set(pickupRms.get() * 0.55 + pre * 0.45)
        }
        val denoised = noise.process(routed)
        val rms = VoicePcm.rms(denoised)
        captureRms.set(captureRms.get() * 0.55 + rms * 0.45)
        // Without raw capture there is no pre-suppression level, so the pickup meter mirrors the
        // post-suppression one.
        if (!rawCapture) pickupRms.set(captureRms.get())
        // Mic-test drives the mixer-visible local-monitor meter (separate from remote receive).
        if (testing) {
            val micTestMeterRms = maxOf(pickupRms.get(), captureRms.get())
            loopbackRms.set(loopbackRms.get() * 0.5 + micTestMeterRms * 0.5)
        }

        // Re-frame so Opus always gets fixed-size frames.
        val frames = preOpus.push(denoised)
        for (frame in frames) {
            // Transmit can stop while frames are processed; drop the rest once it does.
            if (!micTest.get() && (!transmitting.get() || selfMuted.get() || deaf.get() || dropTail.get())) {
                consumeCaptureFlush()
                return true
            }
            val stillTesting = micTest.get()
            // When this returns true the frame is skipped entirely: nothing is encoded, sent or
            // looped back.
            if (shouldDropGatedSilence(rawCapture, noise.isEnabled, noise.lastSpeech, frame)) {
                continue
            }
            // In Discord capture the input gain was already applied before noise suppression, so
            // only the make-up gain applies here. Non-Discord capture gets the input gain per
            // frame instead.
            val scaled = when {
                // Fixed Discord make-up gain, unless the AGC stage already scaled the capture.
                discordCapture && !agcStageActive ->
                    VoicePcm.scale(frame, VoicePcm.discordMakeupGain(false))
                !rawCapture && inputGain != 1.0f -> applyInputGain(frame)
                else -> frame.copyOf()
            }
            val opus = enc.encode(scaled) ?: continue
            if (stillTesting) {
                // With no loopback decoder, the encoder instance itself decodes the monitor frame.
                val monitorDecoder = loopbackCodec ?: enc
                // Decode locally so the monitor plays exactly what would be sent.
                val decoded = monitorDecoder.decode(opus) ?: continue
                val mix = FloatArray(decoded.size)
                loopbackLimiter.accumulateFloat(mix, decoded, outputGain)
                val monitor = loopbackLimiter.limitToPcm16(mix, decoded.size)
                val monitorRms = VoicePcm.rms(monitor)
                loopbackRms.set(loopbackRms.get() * 0.45 + monitorRms * 0.55)
                loopbackDecodedCount.incrementAndGet()
                val callback = onRemotePcm
                if (callback != null) {
                    // Loopback audio is reported with sender id 0.
                    callback(0L, upmix(monitor, outputChannels))
                } else {
                    synchronized(loopbackQueue) {
                        loopbackQueue.addLast(monitor)
                        // The queue holds at most 4 frames (80 ms at 20 ms frames), and the oldest
                        // is dropped, so a stalled consumer cannot build up latency.
                        while (loopbackQueue.size > LOOPBACK_MAX_FRAMES) {
                            loopbackQueue.removeFirst()
                        }
                    }
                }
                continue
            }
            val samplesPerFrame = enc.frameSamples
            val mux = muxTransport
            val ws = wsTransport
            val legacy = transport
            // Only one transport is set after connect; the order mirrors connect's preference of
            // mux, then WebSocket, then legacy.
            when {
                mux != null -> mux.sendAudio(opus, samplesPerFrame)
                ws != null -> ws.sendAudio(opus, samplesPerFrame)
                legacy != null -> legacy.sendAudio(opus, samplesPerFrame)
            }
            sentFramesCount.incrementAndGet()
        }
        return true
    }

    /**
     * Renders one mixed frame synchronously into [out] in [activeChannels] layout; returns false
     * (filled with silence) when no frame is ready. Mic test drains the loopback queue instead.
     */
    fun renderPlayback(out: ShortArray): Boolean {
        // The layout is chosen by buffer size. For example, with 960-sample frames an out of 1920
        // or more is filled as interleaved stereo, and anything smaller as mono.
        val outCh = if (out.size >= frameSamples * 2) 2 else 1
        if (micTest.get()) {
            val frame = pollLoopback()
            // Without this the remote jitter queues would keep growing for as long as the monitor
            // runs.
            if (connectedSeat != null) mixTick() // keep the remote jitter buffer draining while monitoring
            if (frame == null) {
                out.fill(0)
                return false
            }
            writeLayout(frame, out, outCh)
            return true
        }
        val mono = mixTick()
        if (mono == null || deaf.get()) {
            out.fill(0)
            return false
        }
        writeLayout(mono, out, outCh)
        return true
    }

    /** Mic test only: pop one decoded loopback frame; returns the number of samples written. */
    fun pollMixedPcm(out: ShortArray): Int {
        if (!micTest.get()) return 0
        val frame = pollLoopback(prebuffer = false) ?: return 0
        val outCh = if (out.size >= frameSamples * 2) 2 else 1
        writeLayout(frame, out, outCh)
        // This returns the samples written. For example, a 960-sample frame into a 1920 stereo
        // buffer gives 1920, and it never exceeds out.size.
        return kotlin.math.min(out.size, frame.size * outCh)
    }

    /**
     * Pops one loopback frame. With [prebuffer], playout only starts once
     * [LOOPBACK_PREBUFFER_FRAMES] frames are queued.
     */
    private fun pollLoopback(prebuffer: Boolean = true): ShortArray? = synchronized(loopbackQueue) {
        // Playout waits until 2 frames are queued. An empty pop clears the primed flag, so every
        // underrun re-primes before sound resumes.
        if (prebuffer && !loopbackPrimed) {
            if (loopbackQueue.size < LOOPBACK_PREBUFFER_FRAMES) return null
            loopbackPrimed = true
        }
        loopbackQueue.removeFirstOrNull().also { if (it == null) loopbackPrimed = false }
    }

    private fun clearLoopback() {
        synchronized(loopbackQueue) {
            loopbackQueue.clear()
            loopbackPrimed = false
        }
    }

    private fun writeLayout(mono: ShortArray, out: ShortArray, channels: Int) {
        if (channels == 2) {
            // Each mono sample is written to both channels. Any space in out beyond the source
            // frame is zero-filled, so stale samples never play.
            val frames = kotlin.math.min(mono.size, out.size / 2)
            for (i in 0 until frames) {
                val s = mono[i]
                out[i * 2] = s
                out[i * 2 + 1] = s
            }
            if (frames * 2 < out.size) out.fill(0, frames * 2, out.size)
        } else {
            val frames = kotlin.math.min(mono.size, out.size)
            System.arraycopy(mono, 0, out, 0, frames)
            if (frames < out.size) out.fill(0, frames, out.size)
        }
    }

    private fun upmix(mono: ShortArray, channels: Int): ShortArray {
        // For mono the same array is returned, not a copy.
        if (channels < 2) return mono
        val stereo = ShortArray(mono.size * 2)
        writeLayout(mono, stereo, 2)
        return stereo
    }

    /**
     * At unity gain the input array is returned as is. Otherwise samples are rounded and clamped,
     * e.g. 20000 × 1.8 = 36000 becomes 32767.
     */
    private fun applyInputGain(pcm: ShortArray): ShortArray =
        if (inputGain == 1f) pcm
        else ShortArray(pcm.size) { i ->
            (pcm[i] * inputGain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

    private suspend fun ingestLoop(inbox: Channel<Triple<Long, Int, ByteArray>>) {
        while (scope.isActive) {
            val (sender, sequence, frame) = inbox.receiveCatching().getOrNull() ?: break
            jitter.push(sender, sequence, frame)
        }
    }

    private fun decoderFor(sender: Long, template: OpusCodec): OpusCodec =
        peerDecoders.getOrPut(sender) {
            OpusCodec(
                template.baseBitrate, fec = true, dtx = false,
                sampleRate = template.sampleRate, channels = template.channels,
            )
        }

    private fun startTimerPlayout(): Job? =
        onRemotePcm?.let { callback ->
            scope.launch {
                // The schedule advances by 20 ms per tick. If it falls more than 40 ms (two
                // frames) behind, it restarts from now instead of bursting frames to catch up.
                var next = System.nanoTime()
                while (isActive) {
                    val now = System.nanoTime()
                    // 20 ms cadence; resync when more than two frames behind.
                    if (now > next + 40_000_000L) next = now
                    next += 20_000_000L
                    // During a mic test the timer mixes nothing; loopback frames go straight to
                    // the callback from offerCapturePcm.
                    if (!micTest.get()) {
                        val mono = mixTick()
                        if (mono != null && !deaf.get()) {
                            // The callback gets the last sender mixed this tick, or 0 when none is
                            // recorded.
                            callback(lastSender.get().takeIf { it != Long.MIN_VALUE } ?: 0L,
                                upmix(mono, outputChannels))
                        }
                    }
                    // The wait is clamped to 1–20 ms. For example, 15.3 ms left gives delay(15),
                    // and an overdue tick still yields for 1 ms instead of spinning.
                    delay(((next - System.nanoTime()) / 1_000_000L).coerceIn(1L, 20L))
                }
            }
        }

    /** Pop one jitter tick and decode each sender on its own persistent stateful decoder. */
    private fun mixTick(): ShortArray? {
        // renderPlayback and the timer playout can both call this, so renderLock keeps them from
        // polling the jitter buffer or sharing renderMix at the same time.
        synchronized(renderLock) {
        val senders = jitter.primedSenders()
        if (senders.isEmpty()) { audibleSenders.set(emptySet()); return null }
        val enc = codec ?: return null
        val samplesPerFrame = enc.frameSamples
        // The buffer is reallocated only when the encoder's frame size changes, e.g. 960 samples
        // for 20 ms at 48 kHz.
        if (renderMix.size != samplesPerFrame) renderMix = FloatArray(samplesPerFrame)
        val mix = renderMix
        // Feed the measured loss back to the encoder every 10 ticks.
        if (++lossFeedbackTick >= 10) {
            lossFeedbackTick = 0
            enc.updatePacketLoss(jitter.lossPercent())
        }

        // Deaf: drain each sender's jitter queue without decoding, and surface nothing
        // (nothing is heard; nothing to animate speaking).
        if (deaf.get()) {
            audibleSenders.set(emptySet()); lastRms.set(0.0)
            for (sid in senders) {
                val frame = jitter.poll(
                    sid,
                    decode = { null },
                    plc = { null },
                    fec = { null },
                )
                // A null poll also means a dead sender while deaf, so peers are forgotten here the
                // same way as in the normal path.
                if (frame == null) forgetPeer(sid)
            }
            return null
        }

        val audible = LinkedHashSet<Long>()
        mix.fill(0f)
        var contributions = 0
        for (sid in senders) {
            val dec = decoderFor(sid, enc)
            val frame = jitter.poll(
                sid,
                decode = { p -> dec.decode(p) },
                plc = { dec.decodePlc() },
                fec = { nxt -> dec.decodeFec(nxt) },
            )
            // Null is a dead sender: forget it entirely so its decoder + mute/volume entries
            // can't accumulate across a long session.
            if (frame == null) { forgetPeer(sid); continue }
            // A muted sender is still polled, so its queue drains and its decoder state keeps
            // advancing; it only stays out of the mix, the meter and the audible set.
            if (peerMuted[sid] == true) continue            // armed mute: dropped pre-mix
            val pcm = frame.pcm
            lastSender.set(sid)
            // Effective gain feeds both the level meter and the mix.
            val gain = peerVolume.getOrDefault(sid, 1f) * outputGain
            // The level is measured after gain. For example, a frame with RMS 100 at gain 0.5
            // reads as 50, below AUDIBLE_RMS (80), so it is not highlighted. With gain 0 it reads
            // as 0.
            var gainSq = 0.0
            if (gain > 0f) for (v in pcm) {
                val g = v.toDouble() * gain
                gainSq += g * g
            }
            val gained = kotlin.math.sqrt(gainSq / pcm.size.coerceAtLeast(1))
            // A concealed (PLC) frame must not make this user highlight as talking.
            if (!frame.concealed && gained >= AUDIBLE_RMS) audible.add(sid)
            limiter.accumulateFloat(mix, pcm, gain)
            contributions++
        }
        audibleSenders.set(audible)
        // audibleSenders is already updated (possibly empty) before this early return. A tick
        // where every sender was muted or dropped yields no frame.
        if (contributions == 0) return null
        // One limiter pass over the whole float mix.
        val mixed = limiter.limitToPcm16(mix, samplesPerFrame)
        val rms = VoicePcm.rms(mixed)
        lastRms.set(rms)
        receivedFrames.set(true)
        return mixed
        }
    }

    private var lossFeedbackTick = 0

    /**
     * True skips the frame entirely. Only the hard-gated path drops: not raw capture, suppression
     * on, no speech judged, and the gate has left the frame as digital silence.
     */
    private fun shouldDropGatedSilence(
        rawCapture: Boolean,
        noiseEnabled: Boolean,
        lastSpeech: Boolean,
        frame: ShortArray,
    ): Boolean = !rawCapture && noiseEnabled && !lastSpeech && frame.all { it.toInt() == 0 }

    private fun forgetPeer(sender: Long) {
        peerMuted.remove(sender)
        peerVolume.remove(sender)
        peerDecoders.remove(sender)
    }

    companion object {
        /** RMS speech threshold for non-Discord seats. */
        const val LEGACY_SPEECH_RMS = 120.0

        /** Discord voice activity threshold: -60 dBFS on the 16-bit RMS scale. */
        val DISCORD_VAD_RMS: Double = 32768.0 * 10.0.pow(-3.0)
        const val DISCORD_BITRATE = 64_000
        /** Opus clock rate for Discord seats. */
        const val DISCORD_CLOCK = 48_000
        /** Mono playout channel count for Discord seats. */
        const val DISCORD_CHANNELS = 1
        /** Stereo playout channel count for Discord seats. */
        const val DISCORD_STEREO_CHANNELS = 2
        const val OPUS_CHANNELS = 1
        /** Lowest voice bitrate. */
        const val MIN_VOICE_BITRATE = 24_000
        /** Highest voice bitrate. */
        const val MAX_VOICE_BITRATE = 128_000
        const val LEGACY_MAX_BITRATE = 64_000
        /** Server default max bitrate; Discord seats don't treat it as a cap. */
        const val SERVER_DEFAULT_MAX_BITRATE = 32_000
        /** Discord seats below this bitrate play out mono. */
        const val STEREO_MIN_BITRATE = 32_000
        /** Loopback frames queued before mic-test playout starts. */
        private const val LOOPBACK_PREBUFFER_FRAMES = 2
        private const val LOOPBACK_MAX_FRAMES = 4
        private const val AUDIBLE_RMS = 80.0
        // Newest wins: when full, the oldest inbound frame is dropped.
        private fun boundedInbound() = Channel<Triple<Long, Int, ByteArray>>(
            INBOUND_CAP,
            BufferOverflow.DROP_OLDEST,
        )
        private const val INBOUND_CAP = 64

        fun opusBitrate(seat: VoiceMediaParams): Int = opusBitrate(seat, MAX_VOICE_BITRATE)

        /**
         * For example, a Discord seat reporting 32000 (the server default) is uncapped, so
         * preferring 96000 gives 96000; a seat reporting 48000 gives 48000.
         */
        fun opusBitrate(seat: VoiceMediaParams, preferredBitrate: Int): Int =
            if (seat.isDiscordLobby) {
                // The server cap applies unless it is absent or the server default.
                val serverCap = if (seat.maxBitrate > 0 && seat.maxBitrate != SERVER_DEFAULT_MAX_BITRATE) {
                    seat.maxBitrate.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
                } else {
                    MAX_VOICE_BITRATE
                }
                minOf(preferredBitrate.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE), serverCap)
                    .coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE)
            } else {
                // For example, a non-Discord seat with no cap and a 128000 preference gets 64000.
                // A cap of 16000 is raised to 24000, and a cap of 100000 still ends at 64000.
                val cap = if (seat.maxBitrate > 0) seat.maxBitrate else LEGACY_MAX_BITRATE
                minOf(preferredBitrate.coerceIn(MIN_VOICE_BITRATE, MAX_VOICE_BITRATE), cap)
                    .coerceIn(MIN_VOICE_BITRATE, LEGACY_MAX_BITRATE)
            }

        fun opusClock(seat: VoiceMediaParams): Int =
            if (seat.isDiscordLobby) DISCORD_CLOCK else seat.clockRate

        fun opusChannels(seat: VoiceMediaParams): Int = opusChannels(seat, true)

        fun opusChannels(
            seat: VoiceMediaParams,
            preferredStereo: Boolean,
            negotiatedBitrate: Int = opusBitrate(seat, MAX_VOICE_BITRATE),
        ): Int =
            if (!seat.isDiscordLobby) {
                // Any seat channel count below 1 is raised to 1.
                seat.channels.coerceAtLeast(OPUS_CHANNELS)
            } else if (preferredStereo && negotiatedBitrate >= STEREO_MIN_BITRATE) {
                DISCORD_STEREO_CHANNELS
            } else {
                DISCORD_CHANNELS
            }
    }
}
