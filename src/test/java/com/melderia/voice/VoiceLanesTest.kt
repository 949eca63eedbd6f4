package com.melderia.voice

import com.melderia.stubs.MediaRelay
import com.melderia.stubs.WsMuxPipe
import com.melderia.syncplay.VoiceMediaParams
import java.net.DatagramSocket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One room on a relay stand-in, and the seats and sessions that join it. */
class RelayRoom : AutoCloseable {
    val token = SecureRandom().nextLong()
    val keyBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val relay = MediaRelay(mapOf(token to keyBytes)).start()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun seat(forceTcp: Boolean = false, fingerprint: String = relay.fingerprint, udpPort: Int = relay.udpPort) =
        VoiceMediaParams(
            host = "127.0.0.1", udpPort = udpPort, tcpPort = relay.tcpPort,
            token = "%016x".format(token), key = Base64.getEncoder().encodeToString(keyBytes),
            fingerprint = fingerprint, forceTcp = forceTcp,
        )

    fun wsSeat() = seat().copy(syncplayPort = relay.wsPort, wsPath = "voice")

    fun muxSeat(pipe: WsMuxPipe = pipe()) = seat().copy(syncplayMux = pipe)

    fun pipe() = WsMuxPipe("ws://127.0.0.1:${relay.wsPort}/syncplay")

    /** A session whose timer playout keeps the loudest frame it was handed. */
    fun listener(): Pair<VoiceMediaSession, AtomicReference<Double>> {
        val loudest = AtomicReference(0.0)
        val session = VoiceMediaSession(scope) { _, pcm ->
            val rms = VoicePcm.rms(pcm)
            loudest.getAndUpdate { maxOf(it, rms) }
        }
        return session to loudest
    }

    /** Connects and waits until the relay counts [members] in the room. */
    suspend fun join(session: VoiceMediaSession, seat: VoiceMediaParams, members: Int): Boolean =
        session.connect(seat) && await { relay.members(token).size == members }

    /**
     * [talker] sends a 440 Hz tone for up to a second, every 20 ms; returns the ids the listener
     * marked audible, once its playout heard the tone.
     */
    suspend fun talk(talker: VoiceMediaSession, listener: VoiceMediaSession, loudest: AtomicReference<Double>): Set<Long> {
        loudest.set(0.0)
        talker.isTransmitting = true
        val audible = HashSet<Long>()
        for (f in 0 until 50) {
            talker.offerCapturePcm(tone(f))
            audible += listener.audibleSenderIds()
            if (loudest.get() > 2000.0 && audible.isNotEmpty()) break
            delay(20)
        }
        talker.isTransmitting = false
        assertTrue(loudest.get() > 2000.0, "heard RMS ${loudest.get()}")
        return audible
    }

    override fun close() {
        relay.close()
        scope.cancel()
    }
}

suspend fun await(timeoutMs: Long = 3000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        delay(10)
    }
    return true
}

class VoiceLanesTest {
    private val room = RelayRoom()

    @AfterEach
    fun tearDown() = room.close()

    @Test
    fun legacyUdpCarriesAudioBothWays() = runBlocking<Unit> {
        val (a, heardByA) = room.listener()
        val (b, heardByB) = room.listener()
        assertTrue(room.join(a, room.seat(), 1))
        assertTrue(room.join(b, room.seat(), 2))
        // Nothing but the relay's keepalive answers has come back yet.
        assertTrue(await { a.receivedInbound && b.receivedInbound })
        val (idA, idB) = room.relay.members(room.token)
        assertEquals(setOf(idA), room.talk(a, b, heardByB))
        assertEquals(setOf(idB), room.talk(b, a, heardByA))
        assertFalse(a.usingTcp)
        assertTrue(b.decodedAudio)
        assertTrue(a.sentPacketsCount > 0)
    }

    @Test
    fun forcedTcpNeedsTheServerFingerprint() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        assertFalse(a.connect(room.seat(forceTcp = true, fingerprint = "ab".repeat(32))))
        assertFalse(a.connect(room.seat(forceTcp = true, fingerprint = " ")))
        assertTrue(room.join(a, room.seat(forceTcp = true), 1))
        assertTrue(room.join(b, room.seat(forceTcp = true, fingerprint = room.relay.fingerprint.uppercase()), 2))
        assertTrue(a.usingTcp && b.usingTcp)
        assertEquals(setOf(room.relay.members(room.token)[0]), room.talk(a, b, heardByB))
    }

    @Test
    fun silentUdpFallsBackToTcp() = runBlocking<Unit> {
        DatagramSocket().use { deaf ->
            val (a, _) = room.listener()
            val (b, heardByB) = room.listener()
            assertTrue(a.connect(room.seat(udpPort = deaf.localPort)))
            assertFalse(a.usingTcp)
            assertTrue(await(Yv1Transport.UDP_FALLBACK_MS + 2000) { a.usingTcp })
            assertTrue(room.join(b, room.seat(), 2))
            room.talk(a, b, heardByB)
        }
    }

    @Test
    fun webSocketLaneReportsOnlyRemoteDrops() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        val lostA = AtomicInteger()
        val lostB = AtomicInteger()
        a.onTransportLost = { lostA.incrementAndGet() }
        b.onTransportLost = { lostB.incrementAndGet() }
        assertTrue(room.join(a, room.wsSeat(), 1))
        assertTrue(room.join(b, room.wsSeat(), 2))
        assertTrue(a.usingSyncplayWs && !a.usingSyncplayMux)
        room.talk(a, b, heardByB)
        a.disconnect()
        room.relay.close()
        assertTrue(await { lostB.get() == 1 })
        delay(200)
        assertEquals(1, lostB.get())
        assertEquals(0, lostA.get())
    }

    @Test
    fun muxLaneCarriesAudioOverTheHostConnection() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        assertTrue(room.join(a, room.muxSeat(), 1))
        assertTrue(room.join(b, room.muxSeat(), 2))
        assertTrue(a.usingSyncplayMux && await { b.receivedInbound })
        assertEquals(setOf(room.relay.members(room.token)[0]), room.talk(a, b, heardByB))
    }

    @Test
    fun laneChoiceAndRefusal() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val closedPipe = room.pipe().also { it.close() }
        val mediaOnly = room.wsSeat().copy(syncplayMux = closedPipe, syncplayMediaOnly = true)
        assertFalse(a.connect(mediaOnly))
        assertFalse(a.connect(room.seat().copy(token = "00000000000000AB")))
        assertFalse(a.connect(room.seat().copy(key = Base64.getEncoder().encodeToString(ByteArray(16)))))
        delay(200)
        assertEquals(emptyList<Long>(), room.relay.members(room.token))
        assertFalse(a.running)
        assertTrue(a.connect(mediaOnly.copy(syncplayMediaOnly = false)))
        assertTrue(a.usingSyncplayWs && !a.usingSyncplayMux)
    }

    @Test
    fun disconnectSendsByeAndReconnectTalksAgain() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        assertTrue(room.join(a, room.seat(), 1))
        assertTrue(room.join(b, room.seat(), 2))
        a.disconnect()
        assertTrue(await { room.relay.members(room.token).size == 1 })
        assertFalse(a.running || a.isTransmitting)
        assertTrue(room.join(a, room.seat(), 2))
        assertEquals(setOf(room.relay.members(room.token)[1]), room.talk(a, b, heardByB))
    }
}
