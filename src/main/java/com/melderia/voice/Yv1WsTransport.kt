package com.melderia.voice

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Client half of the YV1 WebSocket transport. Connects `wss://host:port<path>?t=<tokenHex>`,
 * then runs the same lane protocol as [Yv1Transport]: one binary frame = one sealed
 * Yv1Packet. A YV1 keepalive is sent on open and then periodically, on top of the
 * WebSocket's own ping/pong.
 */
internal class Yv1WsTransport(
  private val host: String,
  private val syncplayPort: Int,
  private val secure: Boolean,
  private val wsPath: String,
  private val tokenHex: String,
  private val token: Long,
  private val key: ByteArray,
  private val scope: CoroutineScope,
  private val onAudio: (sender: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit,
  private val client: OkHttpClient = defaultClient,
  private val onClosed: () -> Unit = {},
) {
  // The sequence starts at a random value in [0, Int.MAX_VALUE).
  private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
  private val timestampSamples = AtomicInteger(0)
  private val closed = AtomicBoolean(false)
  private val receivedAny = AtomicBoolean(false)
  private val accepted = AtomicBoolean(false)
  private val armed = AtomicBoolean(false)

  // Serializes socket sends between the keepalive job and the audio sender.
  private val sendLock = Mutex()

  // Guards the publish-or-cancel handshake with close() (see start()).
  private val life = Any()

  private var socket: WebSocket? = null
  private var keepaliveJob: Job? = null

  // Diagnostics.
  val receivedInbound: Boolean get() = receivedAny.get()
  val isClosed: Boolean get() = closed.get()

  /**
   * Opens the WebSocket and waits up to OPEN_TIMEOUT_MS for onOpen before starting the
   * keepalive loop. Returns false if the lane is closed, the port is unset, or the open
   * fails or times out.
   */
  suspend fun start(): Boolean {
    if (closed.get() || syncplayPort <= 0) return false
    // "voice" becomes "/voice".
    val path = if (wsPath.startsWith("/")) wsPath else "/$wsPath"
    val scheme = if (secure) "wss" else "ws"
    // IPv6 literals need brackets before the port: "::1" becomes "[::1]".
    val hostPart = if (host.contains(':') && !host.startsWith('[')) "[$host]" else host
    val url = "$scheme://$hostPart:$syncplayPort$path?t=$tokenHex"
    val logUrl = redactToken(url)
    val opened = CompletableDeferred<Boolean>()
    val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        opened.complete(true)
      }

      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        handlePacket(bytes.toByteArray())
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Before open, completing false makes start() return false; once open has already
        // completed, a failure is a remote drop.
        if (!opened.complete(false)) noteRemoteClose()
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answers the peer's close handshake with a normal close.
        webSocket.close(1000, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // A close after a successful open is a remote drop.
        if (!opened.complete(false)) noteRemoteClose()
      }
    })
    socket = ws
    // A timeout, a failed open, or a close() during the wait all end here, and the half-open
    // socket is cancelled.
    if (withTimeoutOrNull(OPEN_TIMEOUT_MS) { opened.await() } != true || closed.get()) {
      runCatching { ws.cancel() }
      socket = null
      println("Yv1WsTransport open failed url=$logUrl")
      return false
    }
    // Keepalive: one right away, then one every KEEPALIVE_INTERVAL_MS while the lane is open.
    sendKeepaliveNow()
    keepaliveJob = scope.launch {
      while (isActive && !closed.get()) {
        delay(KEEPALIVE_INTERVAL_MS)
        sendKeepaliveNow()
      }
    }
    // Publishing under life is atomic with close(): if close() ran during the setup
    // above, the lane is never accepted, so onClosed can never fire for it.
    val live = synchronized(life) {
      if (closed.get()) false else { accepted.set(true); true }
    }
    if (!live) {
      keepaliveJob?.cancel()
      keepaliveJob = null
      runCatching { ws.cancel() }
      socket = null
      return false
    }
    println("Yv1WsTransport open ok url=$logUrl")
    return true
  }

  /**
   * Arms the onClosed callback. Has no effect before start() succeeded; fires onClosed
   * at once if the lane has already closed.
   */
  fun armClosedCallback() {
    val notify = synchronized(life) {
      if (!accepted.get()) return
      armed.set(true)
      closed.get()
    }
    // onClosed runs outside life, so the callback never runs while that lock is held.
    if (notify) onClosed()
  }

  /**
   * Idempotent and never throws; sends a best-effort BYE on the first call, then closes
   * the socket. close() never fires onClosed.
   */
  fun close() {
    // Claiming closed under life keeps close() and noteRemoteClose() from both winning the first
    // close, so onClosed cannot fire after close().
    val first = synchronized(life) { closed.compareAndSet(false, true) }
    keepaliveJob?.cancel()
    keepaliveJob = null
    // The BYE goes out before socket is cleared below, since sendBye() reads socket.
    if (first) {
      runCatching { sendBye() }
    }
    val ws = socket
    socket = null
    runCatching { ws?.close(1000, null) }
  }

  /**
   * The socket ended on its own: fires onClosed once, only if the lane was accepted and
   * armed and close() hasn't already run.
   */
  private fun noteRemoteClose() {
    val notify = synchronized(life) {
      // A remote close also sets closed, so a later close() sends no BYE.
      val first = closed.compareAndSet(false, true)
      first && accepted.get() && armed.get()
    }
    if (notify) onClosed()
  }

  /** One binary frame per packet. */
  suspend fun sendAudio(opus: ByteArray, frameSamples: Int = VoicePcm.frameSamples) {
    if (opus.isEmpty() || closed.get()) return
    // Each frame takes the running sample count, then advances it: three 960-sample frames get
    // timestamps 0, 960 and 1920.
    val ts = timestampSamples.getAndAdd(frameSamples)
    send(Yv1Packet.TYPE_AUDIO, opus, ts)
  }

  private suspend fun sendKeepaliveNow() {
    // A keepalive reuses the current timestamp without advancing it.
    send(Yv1Packet.TYPE_KEEPALIVE, byteArrayOf(0x00), timestampSamples.get())
  }

  /** Best-effort BYE sent from close(), directly on the socket without sendLock. */
  private fun sendBye() {
    // close() cannot suspend, so it cannot take the sendLock Mutex; this frame may interleave with
    // a locked send.
    val packet = Yv1Packet.seal(key, Yv1Packet.TYPE_BYE, token, 0, seq.getAndIncrement(), timestampSamples.get(), ByteArray(0))
      ?: return
    socket?.send(packet.toByteString())
  }

  /**
   * Seals and sends one packet under sendLock; the packet is dropped if sealing fails or
   * the lane is closed.
   */
  private suspend fun send(type: Byte, plain: ByteArray, timestamp: Int) {
    // The sequence number is used up even if the packet is then dropped because the lane closed.
    val packet = Yv1Packet.seal(key, type, token, 0, seq.getAndIncrement(), timestamp, plain) ?: return
    sendLock.withLock {
      // closed is checked again under the lock because close() may have run while this send
      // waited.
      if (closed.get()) return
      socket?.send(packet.toByteString())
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
    private const val OPEN_TIMEOUT_MS = 5_000L
    private const val KEEPALIVE_INTERVAL_MS = 5_000L
    private val defaultClient = OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS) // keepalive loop, not a read timeout, owns liveness
      .writeTimeout(5, TimeUnit.SECONDS)
      .pingInterval(20, TimeUnit.SECONDS)    // WebSocket keepalive on top of the lane keepalive
      .build()

    // Masks the ?t= token value so the URL can be logged.
    internal fun redactToken(url: String): String =
      url.replace(Regex("([?&]t=)[^&#]*"), "$1…")
  }
}
