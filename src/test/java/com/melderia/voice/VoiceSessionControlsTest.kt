/*
 * Covers the controls of a joined VoiceMediaSession: pull playout by buffer size, a mic test
 * during a call, transmit, mute and deaf gating, peer and output gains, encoder bitrate and
 * channel rules, noise suppression and the AGC stage. offer feeds frames back to back, so send
 * counters can be read as soon as it returns. assertNothingHeard paces frames at 20 ms so relay
 * delivery has time to show up. Each test joins sessions through the room's relay and measures
 * what the listener heard.
 */
package com.melderia.voice

import com.melderia.syncplay.VoiceMediaParams
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VoiceSessionControlsTest {
    private val room = RelayRoom()
    /**
     * 960 zero samples make one 20 ms frame of digital silence at 48 kHz.
     */
    private val silence = ShortArray(960)

    @AfterEach
    fun tearDown() = room.close()

    private suspend fun offer(session: VoiceMediaSession, frames: Int, pcm: (Int) -> ShortArray = ::tone) {
        for (f in 0 until frames) session.offerCapturePcm(pcm(f))
    }

    /** [talker] talks for 300 ms while [listener] plays nothing and marks nobody audible. */
    private suspend fun assertNothingHeard(talker: VoiceMediaSession, listener: VoiceMediaSession, heard: Heard) {
        // Levels heard before this call are dropped, so only this window counts.
        heard.levels.clear()
        talker.isTransmitting = true
        for (f in 0 until 15) {
            talker.offerCapturePcm(tone(f))
            delay(20)
            // Nobody may be audible on any 20 ms tick, not just at the end.
            assertEquals(emptySet<Long>(), listener.audibleSenderIds())
        }
        assertEquals(emptyList<Double>(), heard.levels)
    }

    @Test
    fun pullPlayoutRendersMonoOrStereoBySize() = runBlocking<Unit> {
        val talker = VoiceMediaSession(room.scope)
        val puller = VoiceMediaSession(room.scope)
        assertTrue(room.join(talker, room.seat(), 1))
        assertTrue(room.join(puller, room.seat(), 2))
        // One mono frame is filled with ones, so a render with nothing to play visibly clears it
        // to zero.
        val mono = ShortArray(960) { 1 }
        assertFalse(puller.renderPlayback(mono))
        assertTrue(mono.all { it.toInt() == 0 })
        // 1920 samples is the same 20 ms as interleaved stereo pairs.
        val stereo = ShortArray(1920)
        var heardMono = false
        var heardStereo = false
        talker.isTransmitting = true
        for (f in 0 until 50) {
            talker.offerCapturePcm(tone(f))
            delay(20)
            // Even ticks pull mono and odd ticks pull stereo, so both sizes render from one
            // stream. An RMS above 2000 counts as hearing the tone, which is sent at about 5657.
            if (f % 2 == 0 && puller.renderPlayback(mono)) heardMono = heardMono || VoicePcm.rms(mono) > 2000
            if (f % 2 == 1 && puller.renderPlayback(stereo)) {
                // Each interleaved pair holds the same sample twice, so stereo output is the mono
                // mix copied into both channels.
                assertTrue((0 until 960).all { stereo[it * 2] == stereo[it * 2 + 1] })
                heardStereo = heardStereo || VoicePcm.rms(stereo) > 2000
            }
            if (heardMono && heardStereo) break
        }
        assertTrue(heardMono && heardStereo)
    }

    @Test
    fun micTestDuringACallMonitorsLocallyAndSendsNothing() = runBlocking<Unit> {
        val (session, heard) = room.listener()
        assertTrue(room.join(session, room.seat(), 1))
        session.isTransmitting = true
        offer(session, 3)
        // Three frames offered while transmitting give three sent packets.
        assertEquals(3, session.sentPacketsCount)
        // While the mic test runs, capture is still wanted, but frames go only to the local
        // loopback. The sent count stays at 3 while the loopback count reaches 5.
        session.setMicTest(true)
        assertTrue(session.shouldCaptureAudio())
        offer(session, 5)
        assertEquals(3, session.sentPacketsCount)
        assertEquals(5, session.loopbackPacketsCount)
        assertTrue(heard.level() > 2000, "monitor RMS ${heard.level()}")
        // During the mic test, captureLevel reports the mic-test level, and the session does not
        // report speech capture.
        assertTrue(session.micTestLevel > 0f && session.captureLevel == session.micTestLevel)
        assertFalse(session.capturingSpeech())
        // Ending the mic test keeps the call running, and the next frame is sent again, making
        // four.
        session.setMicTest(false)
        assertTrue(session.running)
        offer(session, 1)
        assertEquals(4, session.sentPacketsCount)
    }

    @Test
    fun transmitControlsGateCaptureAndDeafSilencesPlayout() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        assertTrue(room.join(a, room.seat(), 1))
        assertTrue(room.join(b, room.seat(), 2))
        val idA = room.relay.members(room.token)[0]
        offer(a, 3)
        // Before isTransmitting is set, nothing is sent, capture is not wanted and no level is
        // metered.
        assertEquals(0, a.sentPacketsCount)
        assertFalse(a.shouldCaptureAudio())
        assertEquals(0f, a.captureLevel)
        a.isTransmitting = true
        offer(a, 3)
        assertEquals(3, a.sentPacketsCount)
        assertTrue(a.captureLevel > 0f && a.capturingSpeech())
        // Ten silent frames end the speech state that the tone frames started.
        offer(a, 10) { silence }
        assertFalse(a.capturingSpeech())
        val sent = a.sentPacketsCount
        // Self-mute clears isTransmitting and refuses to set it true again until mute is lifted.
        a.isSelfMuted = true
        offer(a, 3)
        assertFalse(a.isTransmitting)
        a.isTransmitting = true
        assertFalse(a.isTransmitting)
        a.isSelfMuted = false
        a.isTransmitting = true
        // Self-deaf stops sending and metering but leaves isTransmitting set, as the check after
        // deaf is cleared shows.
        a.isSelfDeaf = true
        offer(a, 3)
        assertEquals(sent, a.sentPacketsCount)
        assertEquals(0f, a.captureLevel)
        a.isSelfDeaf = false
        assertTrue(a.isTransmitting)

        assertEquals(setOf(idA), room.talk(a, b, heardByB))
        assertEquals(idA, b.lastRemoteSender)
        assertTrue(b.receiveLevel > 0f)
        b.isSelfDeaf = true
        // A playout tick already mixing when deaf was set still counts; this waits it out.
        assertFalse(b.renderPlayback(ShortArray(960)))
        // Receive stats are cleared so that lastRemoteRms and decodedAudio cover only the deaf
        // window.
        b.resetReceiveStats()
        assertNothingHeard(a, b, heardByB)
        assertEquals(0.0, b.lastRemoteRms)
        assertFalse(b.decodedAudio)
    }

    @Test
    fun peerMuteAndVolumesShapeTheMix() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        assertTrue(room.join(a, room.seat(), 1))
        assertTrue(room.join(b, room.seat(), 2))
        val idA = room.relay.members(room.token)[0]
        room.talk(a, b, heardByB)
        val unity = heardByB.level()
        b.setPeerVolume(idA, 1.5f)
        b.setOutputGain(0.5f)
        // Peer gain is the peer volume times the output gain: 1.5 × 0.5 = 0.75.
        assertEquals(0.75f, b.peerGainFor(idA), 1e-6f)
        room.talk(a, b, heardByB)
        // The heard RMS scales by that same 0.75, within 0.08.
        assertEquals(0.75, heardByB.level() / unity, 0.08)
        // The talker's input gain scales what it sends (legacy capture applies it per frame).
        a.setInputGain(0.5f)
        room.talk(a, b, heardByB)
        // The talker's 0.5 multiplies with the listener's 0.75, so the result is 0.375 of the
        // unity level.
        assertEquals(0.375, heardByB.level() / unity, 0.05)
        // Muting the peer silences it whatever the gains are.
        b.setPeerMuted(idA, true)
        assertNothingHeard(a, b, heardByB)
    }

    @Test
    fun encoderPreferencesFollowTheSeatRules() = runBlocking<Unit> {
        val session = VoiceMediaSession(room.scope)
        assertTrue(session.connect(room.seat()))
        // A default legacy seat starts at 64 000 bps in mono.
        assertEquals(64_000, session.activeBitrate)
        assertEquals(1, session.activeChannels)
        session.preferredBitrate = 40_000
        assertEquals(40_000, session.activeBitrate)
        // Asking for 200 000 stores 128 000 as the preferred rate, but this seat still caps the
        // active rate at 64 000.
        session.preferredBitrate = 200_000
        assertEquals(128_000, session.preferredBitrate)
        assertEquals(64_000, session.activeBitrate)
        session.preferredBitrate = 8_000
        // A preferred 8 000 is raised to a floor of 24 000.
        assertEquals(24_000, session.activeBitrate)
        session.reportPacketLoss(10)

        session.preferredBitrate = 96_000
        val discord = room.seat().copy(isDiscordLobby = true, maxBitrate = 32_000, clockRate = 16_000)
        assertTrue(session.connect(discord))
        assertEquals(96_000, session.activeBitrate)
        assertEquals(2, session.activeChannels)
        // The frame stays at 960 samples, 20 ms at the 48 kHz clock that opusClock picks for a
        // Discord lobby, although the seat says 16 000.
        assertEquals(960, session.frameSamples)
        session.isPreferredStereo = false
        assertEquals(1, session.activeChannels)
        session.isPreferredStereo = true
        // Dropping to 24 000 forces mono even with stereo preferred.
        session.preferredBitrate = 24_000
        assertEquals(1, session.activeChannels)

        val legacy = VoiceMediaParams(host = "h", udpPort = 1, tcpPort = 2, token = "", key = "", clockRate = 16_000)
        assertEquals(48_000, VoiceMediaSession.opusBitrate(discord.copy(maxBitrate = 48_000), 96_000))
        assertEquals(64_000, VoiceMediaSession.opusBitrate(legacy))
        // On a legacy seat the rate stays within 24 000..64 000, whether maxBitrate is 16 000, 100
        // 000 or unset.
        assertEquals(24_000, VoiceMediaSession.opusBitrate(legacy.copy(maxBitrate = 16_000)))
        assertEquals(64_000, VoiceMediaSession.opusBitrate(legacy.copy(maxBitrate = 100_000)))
        assertEquals(48_000, VoiceMediaSession.opusClock(discord))
        assertEquals(16_000, VoiceMediaSession.opusClock(legacy))
        // A channel count of 0 falls back to mono. A seat asking for 2 channels stays stereo even
        // when stereo is not preferred.
        assertEquals(1, VoiceMediaSession.opusChannels(legacy.copy(channels = 0)))
        assertEquals(2, VoiceMediaSession.opusChannels(legacy.copy(channels = 2), preferredStereo = false))
    }

    @Test
    fun noiseSuppressionHardGatesLegacySilenceOnly() = runBlocking<Unit> {
        val session = VoiceMediaSession(room.scope)
        assertTrue(session.connect(room.seat()))
        session.isTransmitting = true
        offer(session, 5) { silence }
        // With suppression on, a legacy seat sends no silent frames but sends each tone frame.
        assertEquals(0, session.sentPacketsCount)
        offer(session, 5)
        assertEquals(5, session.sentPacketsCount)
        session.setNoiseSuppression(false)
        assertFalse(session.isNoiseSuppressionEnabled())
        offer(session, 5) { silence }
        // With suppression off, silence goes out too: 5 + 5 = 10.
        assertEquals(10, session.sentPacketsCount)

        session.setNoiseSuppression(true)
        // After this reconnect the sent count starts over, so 5 means every silent frame was sent.
        // On a Discord lobby seat the hard gate does not apply.
        assertTrue(session.connect(room.seat().copy(isDiscordLobby = true)))
        session.isTransmitting = true
        offer(session, 5) { silence }
        assertEquals(5, session.sentPacketsCount)
    }

    @Test
    fun agcStageSkipsTheDiscordMakeupGain() = runBlocking<Unit> {
        val (a, _) = room.listener()
        val (b, heardByB) = room.listener()
        val discord = room.seat().copy(isDiscordLobby = true)
        assertTrue(room.join(a, discord, 1))
        assertTrue(room.join(b, discord, 2))
        room.talk(a, b, heardByB)
        val withMakeup = heardByB.level()
        a.isAgcStageActive = true
        room.talk(a, b, heardByB)
        // With the AGC stage active the Discord make-up gain is left out, so the level before
        // divided by the level after equals discordMakeupGain(false), within 0.1.
        assertEquals(VoicePcm.discordMakeupGain(false).toDouble(), withMakeup / heardByB.level(), 0.1)
    }
}
