/*
 * Runs a voice session over each lane the relay serves: legacy UDP, TLS-TCP pinned by the
 * certificate fingerprint, UDP that falls back to TCP, WebSocket, and the mux lane over a host
 * pipe, plus refused connects and reconnecting. Most tests make two sessions with room.listener(),
 * join both, have one talk, and compare the relay member ids the other heard. Relay member ids are
 * read with room.relay.members, which lists them in the order each peer's first good packet
 * arrived. The room is closed after every test.
 */
package com.melderia.voice

import java.net.DatagramSocket
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceLanesTest {
    /**
     * JUnit 5 makes a new instance for each test method by default, so every test gets its own
     * room.
     */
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
        // Both sessions have had keepalive replies, so both are relay members. Ids follow the
        // order of each peer's first good packet, which puts the first-joined session's id first.
        val (idA, idB) = room.relay.members(room.token)
        // The heard set must hold the talker's id alone, so the relay passed audio to the other
        // member only.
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
        // A 64-digit hex fingerprint that is not the relay's certificate hash makes connect fail,
        // and so does a blank one.
        assertFalse(a.connect(room.seat(forceTcp = true, fingerprint = "ab".repeat(32))))
        assertFalse(a.connect(room.seat(forceTcp = true, fingerprint = " ")))
        assertTrue(room.join(a, room.seat(forceTcp = true), 1))
        // The relay reports its fingerprint in lowercase hex; the uppercase copy still connects,
        // so the pin comparison ignores case.
        assertTrue(room.join(b, room.seat(forceTcp = true, fingerprint = room.relay.fingerprint.uppercase()), 2))
        assertTrue(a.usingTcp && b.usingTcp)
        assertEquals(setOf(room.relay.members(room.token)[0]), room.talk(a, b, heardByB))
        // Once the server drops the lane, frames are lost and the capture call throws nothing.
        room.relay.close()
        a.isTransmitting = true
        // Twenty-five frames at 20 ms each is half a second of capture after the relay is gone,
        // and every offer must still return true.
        for (f in 0 until 25) {
            assertTrue(a.offerCapturePcm(tone(f)))
            delay(20)
        }
    }

    @Test
    fun silentUdpFallsBackToTcp() = runBlocking<Unit> {
        DatagramSocket().use { deaf ->
            val (a, _) = room.listener()
            val (b, heardByB) = room.listener()
            // The UDP port is a bound socket that never replies, so the session's UDP traffic goes
            // unanswered and it starts out on UDP.
            assertTrue(a.connect(room.seat(udpPort = deaf.localPort)))
            assertFalse(a.usingTcp)
            // The switch to TCP must happen within Yv1Transport.UDP_FALLBACK_MS plus 2000 ms of
            // slack.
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
        // The first session leaves through its own disconnect, which must not fire
        // onTransportLost. Closing the relay then drops the other session's WebSocket from the
        // server side.
        a.disconnect()
        room.relay.close()
        // The remote drop must be reported once and stay at one through another 200 ms, with no
        // second report.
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
        // The second session must receive inbound traffic through the mux pipe before the talk
        // check runs.
        assertTrue(a.usingSyncplayMux && await { b.receivedInbound })
        assertEquals(setOf(room.relay.members(room.token)[0]), room.talk(a, b, heardByB))
    }

    @Test
    fun laneChoiceAndRefusal() = runBlocking<Unit> {
        val (a, _) = room.listener()
        // The pipe is closed before any session uses it.
        val closedPipe = room.pipe().also { it.close() }
        // The seat offers this dead pipe for the mux lane and is media-only. The later connect
        // with the flag cleared falls back to the WebSocket lane, so media-only is what makes this
        // connect fail.
        val mediaOnly = room.wsSeat().copy(syncplayMux = closedPipe, syncplayMediaOnly = true)
        assertFalse(a.connect(mediaOnly))
        // Yv1Packet.parseTokenHex accepts only lowercase hex, so this uppercase token is refused.
        assertFalse(a.connect(room.seat().copy(token = "00000000000000AB")))
        // This key decodes to 16 bytes, and decodeKeyBase64 accepts only 32.
        assertFalse(a.connect(room.seat().copy(key = Base64.getEncoder().encodeToString(ByteArray(16)))))
        delay(200)
        // After a short wait the relay still has no members, so none of the refused connects sent
        // a packet that opened.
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
        // Transmit, self-deaf and a peer volume are set here so that the checks after disconnect
        // show each one reset.
        a.isTransmitting = true
        a.isSelfDeaf = true
        a.setPeerVolume(5, 0.5f)
        a.disconnect()
        // The relay drops a peer on BYE, so membership falling to one shows that disconnect sent
        // it.
        assertTrue(await { room.relay.members(room.token).size == 1 })
        assertFalse(a.running || a.isSelfDeaf || a.receivedInbound)
        assertEquals(null, a.encoder)
        // Peer gain goes back to unity and the channel count back to mono.
        assertEquals(1f, a.peerGainFor(5))
        assertEquals(1, a.activeChannels)
        assertTrue(room.join(a, room.seat(), 2))
        // Rejoining gives a fresh relay id after the other member's, so the talker's id is now
        // second in the list.
        assertEquals(setOf(room.relay.members(room.token)[1]), room.talk(a, b, heardByB))
    }
}
