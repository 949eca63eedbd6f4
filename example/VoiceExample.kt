/*
 * Example host: joins a room on the MediaRelay stand-in with two sessions, talks a WAV file from
 * one and records what the other hears, or runs the standalone mic test on it.
 *
 *   mvn -B -q test-compile exec:exec -Dexample="udp in.wav out.wav"
 */
package com.melderia.voice.example

import com.melderia.stubs.MediaRelay
import com.melderia.stubs.WsMuxPipe
import com.melderia.syncplay.VoiceMediaParams
import com.melderia.voice.VoiceMediaSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/**
 * One 20 ms frame at 48 kHz mono; the input is cut into whole frames and a partial tail is
 * dropped, e.g. 100000 samples give 104 frames and lose the last 160.
 */
private const val FRAME = 960
/**
 * The first argument must be one of these, or only the usage line is printed.
 */
private val LANES = listOf("udp", "tcp", "ws", "mux", "mictest")

fun main(args: Array<String>) = runBlocking {
    if (args.size != 3 || args[0] !in LANES) {
        println("usage: VoiceExample <udp|tcp|ws|mux|mictest> <input.wav: 16-bit mono 48 kHz> <output.wav>")
        return@runBlocking
    }
    val (lane, inPath, outPath) = args
    val input = readWav(File(inPath))
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val heard = ArrayList<ShortArray>()
    // Every frame handed to the callback is appended under the lock on heard, the same lock the
    // final copy takes, so recording and reading never overlap.
    val record: (Long, ShortArray) -> Unit = { _, pcm -> synchronized(heard) { heard += pcm } }
    val frames = (0 until input.size / FRAME).map { input.copyOfRange(it * FRAME, (it + 1) * FRAME) }
    val channels: Int
    // The mic test uses a single session and no relay, and its frames are offered back to back
    // rather than paced at 20 ms.
    if (lane == "mictest") {
        val session = VoiceMediaSession(scope, record)
        session.startStandaloneMicTest()
        // The WAV header takes its channel count from the session that recorded, so it matches the
        // frames the callback received.
        channels = session.activeChannels
        for (frame in frames) session.offerCapturePcm(frame)
        println("loopbackPacketsCount: ${session.loopbackPacketsCount}")
        println("micTestLevel: ${session.micTestLevel}")
        session.setMicTest(false)
    } else {
        // A random 64-bit token and 32-byte key make up the relay's only room, and both sessions
        // are seated in it with the same values.
        val random = SecureRandom()
        val token = random.nextLong()
        val key = ByteArray(32).also { random.nextBytes(it) }
        val relay = MediaRelay(mapOf(token to key)).start()
        val pipes = ArrayList<WsMuxPipe>()
        // The token is written as 16 zero-padded hex digits, e.g. 171 becomes "00000000000000ab",
        // and the key as standard Base64.
        fun seat(): VoiceMediaParams {
            val base = VoiceMediaParams(
                host = "127.0.0.1", udpPort = relay.udpPort, tcpPort = relay.tcpPort,
                token = "%016x".format(token), key = Base64.getEncoder().encodeToString(key),
                fingerprint = relay.fingerprint,
            )
            // Each call in mux mode opens its own pipe, so the talker and the listener each get
            // one, and the pipes list keeps them for closing at the end.
            return when (lane) {
                "tcp" -> base.copy(forceTcp = true)
                "ws" -> base.copy(syncplayPort = relay.wsPort, wsPath = "/voice")
                "mux" -> base.copy(syncplayMux = WsMuxPipe("ws://127.0.0.1:${relay.wsPort}/syncplay").also { pipes += it })
                else -> base
            }
        }
        val talker = VoiceMediaSession(scope)
        val listener = VoiceMediaSession(scope, record)
        // Because of the short-circuit, the listener is not connected at all if the talker fails,
        // and either failure ends the run.
        check(talker.connect(seat()) && listener.connect(seat())) { "connect failed" }
        channels = listener.activeChannels
        delay(200)
        talker.isTransmitting = true
        // A capture frame every 20 ms by the clock, as a microphone delivers them.
        val start = System.nanoTime()
        for ((i, frame) in frames.withIndex()) {
            talker.offerCapturePcm(frame)
            // Each wait is measured against an absolute deadline, so lateness does not pile up: if
            // frame 4 (due at 100 ms) is sent at 93 ms, the wait is 7 ms, and a deadline already
            // passed gives a delay that returns at once.
            delay((start + (i + 1) * 20_000_000L - System.nanoTime()) / 1_000_000L)
        }
        println("lane: $lane usingTcp=${talker.usingTcp} usingSyncplayWs=${talker.usingSyncplayWs} usingSyncplayMux=${talker.usingSyncplayMux}")
        println("sentPacketsCount: ${talker.sentPacketsCount}")
        println("receivedInbound: ${listener.receivedInbound}")
        println("decodedAudio: ${listener.decodedAudio}")
        println("lastRemoteRms: ${"%.1f".format(listener.lastRemoteRms)}")
        println("audibleSenderIds: ${listener.audibleSenderIds()}")
        talker.isTransmitting = false
        delay(200)
        talker.disconnect()
        listener.disconnect()
        // The pipes are closed only after both sessions disconnect, and the relay is closed last.
        pipes.forEach { it.close() }
        relay.close()
    }
    // The scope is cancelled before heard is read.
    scope.cancel()
    // The frames are joined in the order the callback received them.
    val pcm = synchronized(heard) { heard.flatMap { it.asList() }.toShortArray() }
    writeWav(File(outPath), pcm, channels)
    println("wrote $outPath: ${pcm.size / channels} samples, $channels channel(s)")
    // The HTTP clients' idle threads would keep the JVM up for another minute.
    exitProcess(0)
}

/** The samples of a 16-bit mono 48 kHz PCM WAV file. */
private fun readWav(file: File): ShortArray {
    val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // The bytes are read little-endian, and the file needs at least 12 bytes, with the expected
    // ids at offsets 0 and 8.
    require(buf.remaining() >= 12 && buf.getInt(0) == 0x46464952 && buf.getInt(8) == 0x45564157) { "$file is not a WAV file" }
    var pos = 12
    var format: Triple<Int, Int, Int>? = null
    // Chunks are walked as an 8-byte id and size followed by the body, and an odd size is padded
    // by one byte, e.g. a 17-byte chunk advances pos by 26.
    while (pos + 8 <= buf.limit()) {
        val id = buf.getInt(pos)
        val size = buf.getInt(pos + 4)
        // From this chunk the code reads the channel count at offset 10, the rate at 12 and the
        // bits per sample at 22.
        if (id == 0x20746d66) format = Triple(buf.getShort(pos + 10).toInt(), buf.getInt(pos + 12), buf.getShort(pos + 22).toInt())
        if (id == 0x61746164) {
            // A data chunk met before any format chunk leaves format null, so the requirement
            // fails.
            require(format == Triple(1, 48_000, 16)) { "$file must be 16-bit mono 48 kHz, not channels/rate/bits $format" }
            // The size is clamped to the bytes actually present, so a truncated file yields what
            // it holds, and an odd trailing byte is dropped.
            val n = minOf(size, buf.limit() - pos - 8) / 2
            return ShortArray(n) { buf.getShort(pos + 8 + it * 2) }
        }
        pos += 8 + size + (size and 1)
    }
    error("$file has no data chunk")
}

/**
 * The file gets a fixed 44-byte header before the samples, with byte rate and block align derived
 * from channels, e.g. two channels give 192000 and 4.
 */
private fun writeWav(file: File, pcm: ShortArray, channels: Int) {
    val buf = ByteBuffer.allocate(44 + pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.putInt(0x46464952).putInt(36 + pcm.size * 2).putInt(0x45564157)
    buf.putInt(0x20746d66).putInt(16).putShort(1).putShort(channels.toShort()).putInt(48_000)
        .putInt(48_000 * channels * 2).putShort((channels * 2).toShort()).putShort(16)
    buf.putInt(0x61746164).putInt(pcm.size * 2)
    for (s in pcm) buf.putShort(s)
    file.writeBytes(buf.array())
}
