/*
 * Checks two local paths of VoiceMediaSession that need no relay. The first is the standalone mic
 * test, which feeds encoded capture back into the playout mix. The second mixes near-full-scale
 * tracks through the limiter. tone builds the 440 Hz frames that the voice tests use. The scope is
 * cancelled after each test, which ends any coroutines the session started in it.
 */
package com.melderia.voice

import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A 440 Hz tone at 48 kHz, one 20 ms frame per index. */
fun tone(frame: Int, amplitude: Double = 8000.0, samples: Int = 960): ShortArray =
    ShortArray(samples) { i -> (amplitude * sin(2 * PI * 440 * (frame * samples + i) / 48_000.0)).toInt().toShort() }

class VoiceMediaSessionTest {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun tearDown() = scope.cancel()

    @Test
    fun standaloneMicTestMonitorsTheEncodedCapture() = runBlocking<Unit> {
        val session = VoiceMediaSession(scope)
        assertTrue(session.startStandaloneMicTest())
        val out = ShortArray(960)
        val levels = ArrayList<Double>()
        for (f in 0 until 10) {
            assertTrue(session.offerCapturePcm(tone(f)))
            // pollMixedPcm returns how many samples it wrote, and only polls that fill the whole
            // 960-sample frame are measured.
            if (session.pollMixedPcm(out) == 960) levels += VoicePcm.rms(out)
        }
        // Each of the ten offered frames counts as one loopback packet.
        assertEquals(10, session.loopbackPacketsCount)
        assertTrue(session.micTestLevel > 0f)
        // Steady frames come back near the input's level (tone RMS ≈ 5657, times the make-up gain).
        val steady = levels.drop(3).average()
        assertTrue(steady in 4000.0..9000.0, "monitor RMS $steady")
        // With no call running, ending the mic test stops the whole session, and polling then
        // yields no samples.
        session.setMicTest(false)
        assertFalse(session.isMicTestActive())
        assertFalse(session.running)
        assertEquals(0, session.pollMixedPcm(out))
    }

    @Test
    fun mixingNearFullScaleTracksNeverWraps() {
        val session = VoiceMediaSession(scope)
        // Two tracks of alternating ±30 000 at unity gain sum to ±60 000, past the 16-bit limit of
        // 32 767, so a plain short cast would flip the sign.
        val loud = ShortArray(960) { if (it % 2 == 0) 30_000 else -30_000 }
        val mixed = session.mixParticipantsAndLimit(listOf(loud to 1f, loud to 1f))
        for (i in mixed.indices) {
            // Same sign as the input at every sample: no wrap.
            assertTrue(mixed[i] * loud[i] > 0, "sample $i = ${mixed[i]}")
        }
        // After the first 100 samples every magnitude lies between 20 000 and 31 500, so the
        // limiter keeps the signal loud and below full scale.
        assertTrue(mixed.drop(100).all { kotlin.math.abs(it.toInt()) in 20_000..31_500 })
    }
}
