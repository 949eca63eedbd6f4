package com.melderia.voice

import com.melderia.stubs.MediaRelay
import com.melderia.stubs.WsMuxPipe
import com.melderia.syncplay.VoiceMediaParams
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertTrue

/** The level of each frame a listener's playout was handed. */
class Heard {
    val levels = CopyOnWriteArrayList<Double>()

    /** The median: the steady level, whatever a few frames at a seam do. */
    fun level(): Double = levels.sorted().let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
}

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

    /** A session whose timer playout is recorded. */
    fun listener(): Pair<VoiceMediaSession, Heard> {
        val heard = Heard()
        return VoiceMediaSession(scope) { _, pcm -> heard.levels += VoicePcm.rms(pcm) } to heard
    }

    /** Connects and waits until the relay counts [members] in the room. */
    suspend fun join(session: VoiceMediaSession, seat: VoiceMediaParams, members: Int): Boolean =
        session.connect(seat) && await { relay.members(token).size == members }

    /**
     * [talker] sends a 440 Hz tone for half a second, every 20 ms; returns the ids the listener
     * marked audible meanwhile, and [heard] holds the frames it played.
     */
    suspend fun talk(talker: VoiceMediaSession, listener: VoiceMediaSession, heard: Heard): Set<Long> {
        heard.levels.clear()
        talker.isTransmitting = true
        val audible = HashSet<Long>()
        for (f in 0 until 25) {
            talker.offerCapturePcm(tone(f))
            audible += listener.audibleSenderIds()
            delay(20)
        }
        talker.isTransmitting = false
        assertTrue(heard.level() > 2000.0, "heard RMS ${heard.level()}")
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
