package com.melderia.voice

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * yv1 binary uplink: one UDP datagram per packet, with the same packets
 * framed over TLS-TCP when UDP gets nothing back.
 * [sendLock] serializes the socket writes.
 *
 * Transport selection: send a keepalive over UDP right away; if no inbound
 * packet arrives within [UDP_FALLBACK_MS], fall back to TCP (when a TLS
 * fingerprint is configured).
 */
class Yv1Transport(
    private val host: String,
    private val udpPort: Int,
    private val tcpPort: Int,
    private val token: Long,
    private val key: ByteArray,
    /** SHA-256 hex of the server cert — pins the TCP TLS connection. */
    private val fingerprintHex: String,
    private val scope: CoroutineScope,
    private val forceTcp: Boolean = false,
    private val onAudio: (sender: Long, opus: ByteArray, sequence: Int, timestamp: Int) -> Unit,
) {
  private val seq = AtomicInteger((Math.random() * Int.MAX_VALUE).toInt())
  /** Sample clock — advanced by frameSamples per sent Opus frame. */
  private val timestampSamples = AtomicInteger(0)
  private val closed = AtomicBoolean(false)
  private val receivedAny = AtomicBoolean(false)
  private val useTcp = AtomicBoolean(false)
  private val sendLock = Mutex()

  private var udp: DatagramSocket? = null
  private var udpAddress: InetAddress? = null
  private var tcpSocket: SSLSocket? = null
  private var tcpOut: DataOutputStream? = null
  private val jobs = mutableListOf<Job>()

  val usingTcp: Boolean get() = useTcp.get()
  val receivedInbound: Boolean get() = receivedAny.get()

  /** Open the socket (UDP, or TLS-TCP when forced) and start keepalives + receive loop. Returns false if it can't open. */
  suspend fun start(): Boolean = withContext(Dispatchers.IO) {
    if (closed.get()) return@withContext false
    val addr = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return@withContext false
    udpAddress = addr
    if (forceTcp) {
      openTcpFallback()
      if (!useTcp.get()) return@withContext false
      track {
        scope.launch {
          while (isActive && !closed.get()) {
            delay(KEEPALIVE_MS)
            sendKeepalive()
          }
        }
      }
      return@withContext true
    }
    val sock = DatagramSocket()
    // Zero means receive() blocks with no timeout; only closing the socket wakes the loop.
    sock.soTimeout = 0
    // Publishing under the jobs lock means a close() that already ran never sees this socket, so
    // it is closed here.
    val publish = synchronized(jobs) {
      if (closed.get()) false
      else {
        udp = sock
        true
      }
    }
    if (!publish) {
      sock.close()
      return@withContext false
    }
    track {
      scope.launch(Dispatchers.IO) { udpReceiveLoop(sock) }
    }
    sendKeepalive()
    track {
      scope.launch {
        while (isActive && !closed.get()) {
          delay(KEEPALIVE_MS)
          sendKeepalive()
        }
      }
    }
    // If UDP delivers no inbound packet within UDP_FALLBACK_MS, switch to TLS-TCP.
    track {
      scope.launch {
        // At 3000 ms this runs before the first periodic keepalive at 5000 ms, so only the
        // keepalive sent at start has had a chance to draw a reply.
        delay(UDP_FALLBACK_MS)
        if (!closed.get() && !receivedAny.get()) openTcpFallback()
      }
    }
    true
  }

  /** Idempotent teardown — BYE, close sockets, cancel child jobs (keepalive, receive loops). */
  fun close() {
    // Only the first caller proceeds, so repeated close() calls send a single BYE and tear down
    // once.
    if (!closed.compareAndSet(false, true)) return
    val (j, tcp, udpSock) = synchronized(jobs) {
      val copy = jobs.toList()
      jobs.clear()
      // BYE is sent before the socket fields are cleared, so it still goes out over whichever
      // transport is active.
      runCatching { sendBye() }
      val t = tcpSocket.also {
        tcpSocket = null
        tcpOut = null
      }
      val u = udp
      udp = null
      Triple(copy, t, u)
    }
    // Receive loops can be blocked in socket reads that don't wake on coroutine
    // cancellation; closing the sockets makes those calls fail.
    for (job in j) job.cancel()
    runCatching { udpSock?.close() }
    runCatching { tcp?.close() }
  }

  /**
   * closed is checked under the same lock that close() uses to drain jobs, so a job started after
   * close() began is cancelled here instead of being kept.
   */
  private fun track(job: () -> Job) {
    synchronized(jobs) {
      if (closed.get()) return
      val started = job()
      if (closed.get()) started.cancel() else jobs.add(started)
    }
  }

  suspend fun sendAudio(opus: ByteArray, frameSamples: Int = VoicePcm.frameSamples) {
    if (opus.isEmpty() || closed.get()) return
    // getAndAdd returns the old value: three 960-sample frames get timestamps 0, 960 and 1920.
    val ts = timestampSamples.getAndAdd(frameSamples)
    send(Yv1Packet.TYPE_AUDIO, opus, ts)
  }

  internal suspend fun sendKeepalive() {
    // The one-byte payload keeps keepalives non-empty; they reuse the current timestamp without
    // advancing it.
    send(Yv1Packet.TYPE_KEEPALIVE, byteArrayOf(0), timestampSamples.get())
  }

  private fun sendBye() {
    val pkt = Yv1Packet.seal(
      key,
      Yv1Packet.TYPE_BYE,
      token,
      0L,
      seq.getAndIncrement(),
      timestampSamples.get(),
      ByteArray(0),
    ) ?: return
    // With forceTcp the UDP socket is never opened, so writeUdp returns without sending.
    if (useTcp.get()) runCatching { writeTcp(pkt) }
    else runCatching { writeUdp(pkt) }
  }

  private suspend fun send(type: Byte, plain: ByteArray, timestamp: Int) {
    // Sequence numbers are taken before the lock, and are consumed even when seal returns null.
    val pkt = Yv1Packet.seal(key, type, token, 0L, seq.getAndIncrement(), timestamp, plain) ?: return
    sendLock.withLock {
      if (closed.get()) return
      // A write that fails (the server dropped TCP, the network is unreachable) loses this packet
      // only; it must not end the keepalive loop, the host's scope or the capture call.
      if (useTcp.get()) {
        withContext(Dispatchers.IO) { runCatching { writeTcp(pkt) } }
      } else {
        withContext(Dispatchers.IO) { runCatching { writeUdp(pkt) } }
      }
    }
  }

  private fun writeUdp(packet: ByteArray) {
    val sock = udp ?: return
    val addr = udpAddress ?: return
    sock.send(DatagramPacket(packet, packet.size, addr, udpPort))
  }

  private fun writeTcp(packet: ByteArray) {
    val out = tcpOut ?: return
    // Packets outside 56..1200 bytes are dropped silently; the receive loop rejects the same
    // range.
    if (packet.size !in Yv1Packet.MIN_PACKET..Yv1Packet.MAX_PACKET) return
    // A 200-byte packet is preceded by the bytes 0x00 0xC8.
    out.writeShort(packet.size) // u16 big-endian length + payload
    out.write(packet)
    out.flush()
  }

  private fun udpReceiveLoop(sock: DatagramSocket) {
    val buf = ByteArray(Yv1Packet.MAX_PACKET)
    while (!closed.get() && !sock.isClosed) {
      try {
        val pkt = DatagramPacket(buf, buf.size)
        sock.receive(pkt)
        // buf is reused on the next receive, so each datagram is copied before handling.
        val data = buf.copyOf(pkt.length)
        handlePacket(data)
      } catch (e: Exception) {
        if (closed.get() || sock.isClosed) return
      }
    }
  }

  private fun handlePacket(raw: ByteArray) {
    val opened = Yv1Packet.open(key, raw) ?: return
    // Any packet that opens with the key counts, including keepalives, which is what stops the TCP
    // fallback.
    receivedAny.set(true)
    if (opened.type == Yv1Packet.TYPE_AUDIO && opened.plain.isNotEmpty()) {
      // onAudio runs on the receive loop's thread.
      onAudio(opened.sender, opened.plain, opened.sequence, opened.timestamp)
    }
  }

  private suspend fun openTcpFallback() = withContext(Dispatchers.IO) {
    if (closed.get() || useTcp.get()) return@withContext
    val factory = pinnedSocketFactory(fingerprintHex) ?: return@withContext
    val raw = Socket()
    try {
      raw.connect(InetSocketAddress(host, tcpPort), TCP_CONNECT_TIMEOUT_MS)
      // autoClose=true makes closing the SSL socket also close raw.
      val ssl = factory.createSocket(raw, host, tcpPort, true) as SSLSocket
      ssl.useClientMode = true
      // Bounds the handshake to 5 s; reset to 0 afterwards so the receive loop can wait
      // indefinitely.
      raw.soTimeout = TCP_CONNECT_TIMEOUT_MS
      try {
        ssl.startHandshake()
      } finally {
        runCatching { raw.soTimeout = 0 }
      }
      // Re-checks the leaf fingerprint after the handshake in addition to the trust manager.
      val cert = ssl.session.peerCertificates.firstOrNull() as? X509Certificate
      if (cert == null || !fingerprintMatches(cert, fingerprintHex)) {
        ssl.close()
        return@withContext
      }
      val started = synchronized(jobs) {
        if (closed.get()) {
          false
        } else {
          tcpSocket = ssl
          tcpOut = DataOutputStream(ssl.outputStream)
          // Set under the jobs lock, so close() either sees the TLS socket or this branch never
          // runs; later sends go over TCP.
          useTcp.set(true)
          jobs += scope.launch(Dispatchers.IO) { tcpReceiveLoop(ssl) }
          true
        }
      }
      if (!started) {
        runCatching { ssl.close() }
        return@withContext
      }
      sendKeepalive()
    } catch (e: Exception) {
      runCatching { raw.close() }
    }
  }

  private fun tcpReceiveLoop(ssl: SSLSocket) {
    val input = DataInputStream(ssl.inputStream)
    while (!closed.get() && !ssl.isClosed) {
      try {
        val len = input.readUnsignedShort()
        // A length outside the range ends the loop because the stream can no longer be framed.
        if (len !in Yv1Packet.MIN_PACKET..Yv1Packet.MAX_PACKET) break
        val buf = ByteArray(len)
        input.readFully(buf)
        handlePacket(buf)
      } catch (e: Exception) {
        return
      }
    }
  }

  companion object {
    /** Silent UDP switches to TLS-TCP after this long. */
    const val UDP_FALLBACK_MS = 3000L
    private const val TCP_CONNECT_TIMEOUT_MS = 5_000
    private const val KEEPALIVE_MS = 5_000L

    /**
     * Whether the SHA-256 fingerprint of the certificate's DER encoding equals
     * [expectedHex] (hex, case-insensitive, surrounding whitespace ignored).
     */
    fun fingerprintMatches(cert: X509Certificate, expectedHex: String): Boolean {
      val der = cert.encoded
      val digest = MessageDigest.getInstance("SHA-256").digest(der)
      // Lowercase two-digit hex per byte: 0xAB becomes "ab", 64 characters in all.
      val hex = digest.joinToString("") { "%02x".format(it) }
      val expected = expectedHex.trim().lowercase(Locale.ROOT)
      return hex == expected || hex.equals(expectedHex.trim(), ignoreCase = true)
    }

    /**
     * Socket factory that trusts only a server certificate whose SHA-256
     * fingerprint matches [expectedFingerprint] via [fingerprintMatches].
     * Returns null when the fingerprint is blank.
     */
    fun pinnedSocketFactory(expectedFingerprint: String): SSLSocketFactory? {
      // A blank fingerprint disables TCP: fallback does nothing and a forced-TCP start() returns
      // false.
      if (expectedFingerprint.isBlank()) return null
      val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
          throw CertificateException("client certificates are not accepted")
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
          val leaf = chain.firstOrNull() ?: throw CertificateException("empty certificate chain")
          if (!fingerprintMatches(leaf, expectedFingerprint)) {
            throw CertificateException("certificate fingerprint mismatch")
          }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
      }
      val ctx = SSLContext.getInstance("TLS")
      ctx.init(null, arrayOf<TrustManager>(trust), SecureRandom())
      return ctx.socketFactory
    }
  }
}
