package com.melderia.voice

import com.melderia.syncplay.SyncplayMuxPipe
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * YV1 over the host's own Syncplay connection: the same lane protocol as [Yv1WsTransport], one
 * sealed Yv1Packet per message handed to [pipe], with a YV1 keepalive at start and then
 * periodically.
 */
internal class Yv1MuxTransport(
  private val pipe: SyncplayMuxPipe,
  private val token: Long,
  private val key: ByteArray,
  private val scope: CoroutineScope,
  private val onAudio: (sender: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit,
) {
  // The sequence starts at a random value in [0, Int.MAX_VALUE).
  private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
  private val timestampSamples = AtomicInteger(0)
  private val closed = AtomicBoolean(false)
  private val receivedAny = AtomicBoolean(false)

  // Serializes pipe sends between the keepalive job and the audio sender.
  private val sendLock = Mutex()

  private var keepaliveJob: Job? = null

  val receivedInbound: Boolean get() = receivedAny.get()

  /**
   * Attaches the receiver and sends the first keepalive. Returns false, with the receiver
   * detached, when the lane is closed or the pipe refuses the keepalive.
   */
  suspend fun start(): Boolean {
    if (closed.get()) return false
    pipe.setReceiver { raw -> handlePacket(raw) }
    if (!sendKeepaliveNow()) {
      pipe.setReceiver(null)
      return false
    }
    keepaliveJob = scope.launch {
      while (isActive && !closed.get()) {
        delay(KEEPALIVE_INTERVAL_MS)
        sendKeepaliveNow()
      }
    }
    // A close() during the setup above may have missed the job: cancel it here.
    if (closed.get()) {
      keepaliveJob?.cancel()
      pipe.setReceiver(null)
      return false
    }
    return true
  }

  /** Idempotent and never throws; sends a best-effort BYE on the first call, then detaches. */
  fun close() {
    if (!closed.compareAndSet(false, true)) return
    keepaliveJob?.cancel()
    keepaliveJob = null
    runCatching { sendBye() }
    runCatching { pipe.setReceiver(null) }
  }

  /** One pipe message per packet. */
  suspend fun sendAudio(opus: ByteArray, frameSamples: Int) {
    if (opus.isEmpty() || closed.get()) return
    // Each frame takes the running sample count, then advances it: three 960-sample frames get
    // timestamps 0, 960 and 1920.
    val ts = timestampSamples.getAndAdd(frameSamples)
    send(Yv1Packet.TYPE_AUDIO, opus, ts)
  }

  private suspend fun sendKeepaliveNow(): Boolean =
    // A keepalive reuses the current timestamp without advancing it.
    send(Yv1Packet.TYPE_KEEPALIVE, byteArrayOf(0x00), timestampSamples.get())

  /** Best-effort BYE sent from close(), directly on the pipe without sendLock. */
  private fun sendBye() {
    val packet = Yv1Packet.seal(key, Yv1Packet.TYPE_BYE, token, 0, seq.getAndIncrement(), timestampSamples.get(), ByteArray(0))
      ?: return
    pipe.send(packet)
  }

  /** Seals and sends one packet under sendLock; false when it was dropped or the pipe refused it. */
  private suspend fun send(type: Byte, plain: ByteArray, timestamp: Int): Boolean {
    val packet = Yv1Packet.seal(key, type, token, 0, seq.getAndIncrement(), timestamp, plain) ?: return false
    return sendLock.withLock {
      // closed is checked again under the lock because close() may have run while this send
      // waited.
      !closed.get() && pipe.send(packet)
    }
  }

  private fun handlePacket(raw: ByteArray) {
    // Packets that fail to open are dropped and do not count as received.
    val opened = Yv1Packet.open(key, raw) ?: return
    receivedAny.set(true)
    // Only non-empty audio packets are delivered.
    if (opened.type == Yv1Packet.TYPE_AUDIO && opened.plain.isNotEmpty()) {
      onAudio(opened.sender, opened.plain, opened.sequence, opened.timestamp)
    }
  }

  companion object {
    private const val KEEPALIVE_INTERVAL_MS = 5_000L
  }
}
