/*
 * Stand-in for the YV1 media server, which is outside code and not part of this library.
 * Written from what the client lanes in src/main do: a small relay on loopback for the tests and
 * the example, never shipped in the library jar.
 */
package com.melderia.stubs

import com.melderia.voice.Yv1Packet
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Relays sealed YV1 packets between the members of a room, on three lanes: UDP (one datagram per
 * packet), TLS-TCP (u16 big-endian length, then the packet) and WebSocket (one binary frame per
 * packet, on any path).
 *
 * A packet is opened with the key of the room named by header bytes 4..11; what does not open is
 * dropped. A peer (one UDP address, one TCP or WebSocket connection) joins its room with its
 * first good packet and gets its own sender id. A keepalive is answered to that peer alone;
 * audio is sealed anew with the sender's id (the header is authenticated), sequence and timestamp
 * kept, and sent to every other member; a BYE or a closed connection makes the peer leave.
 *
 * For example, `MediaRelay(mapOf(token to key)).start()` serves one room on [udpPort], [tcpPort]
 * and [wsPort], with [fingerprint] to pin the TLS lane.
 */
class MediaRelay(rooms: Map<Long, ByteArray>) : AutoCloseable {
    private val rooms = rooms.mapValues { it.value.copyOf() }
    private val loopback = InetAddress.getLoopbackAddress()
    private val nextId = AtomicLong(1)
    private val serverSeq = AtomicInteger(0)
    /** Peers by connection: an InetSocketAddress for UDP, the Socket or WebSocket otherwise. */
    private val peers = ConcurrentHashMap<Any, Peer>()
    private val members = CopyOnWriteArrayList<Peer>()
    private val tcpClients = CopyOnWriteArrayList<Socket>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    private val udp = DatagramSocket(InetSocketAddress(loopback, 0))
    private val tcp: ServerSocket = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        .sslContext().serverSocketFactory.createServerSocket(0, 50, loopback)
    private val wsStarted = CountDownLatch(1)
    private val ws = object : WebSocketServer(InetSocketAddress(loopback, 0)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = leave(conn)
        override fun onMessage(conn: WebSocket, message: String) {}
        override fun onMessage(conn: WebSocket, message: ByteBuffer) {
            val raw = ByteArray(message.remaining()).also { message.get(it) }
            handle(conn, raw) { packet -> if (conn.isOpen) conn.send(packet) }
        }
        override fun onError(conn: WebSocket?, ex: Exception) {}
        override fun onStart() = wsStarted.countDown()
    }

    val udpPort: Int get() = udp.localPort
    val tcpPort: Int get() = tcp.localPort
    val wsPort: Int get() = ws.port

    /** SHA-256 hex of the certificate's DER encoding, as the client pins it. */
    val fingerprint: String =
        MessageDigest.getInstance("SHA-256").digest(certificate.certificate.encoded).joinToString("") { "%02x".format(it) }

    private class Peer(val room: Long, val key: ByteArray, val id: Long, val send: (ByteArray) -> Unit)

    /** Member ids of a room, in join order. */
    fun members(room: Long): List<Long> = members.filter { it.room == room }.map { it.id }

    fun start(): MediaRelay {
        ws.isReuseAddr = true
        ws.start()
        check(wsStarted.await(5, TimeUnit.SECONDS)) { "WebSocket lane did not start" }
        daemon("relay-udp") {
            val buf = ByteArray(Yv1Packet.MAX_PACKET)
            while (!udp.isClosed) {
                val dp = DatagramPacket(buf, buf.size)
                runCatching { udp.receive(dp) }.onFailure { return@daemon }
                val from = dp.socketAddress
                handle(from, buf.copyOf(dp.length)) { packet ->
                    runCatching { udp.send(DatagramPacket(packet, packet.size, from)) }
                }
            }
        }
        daemon("relay-tcp") {
            while (!tcp.isClosed) {
                val client = runCatching { tcp.accept() }.getOrNull() ?: return@daemon
                tcpClients += client
                daemon("relay-tcp-peer") { serveTcp(client) }
            }
        }
        return this
    }

    private fun serveTcp(client: Socket) {
        val out = DataOutputStream(client.getOutputStream())
        val input = DataInputStream(client.getInputStream())
        try {
            while (true) {
                val len = input.readUnsignedShort()
                if (len !in Yv1Packet.MIN_PACKET..Yv1Packet.MAX_PACKET) break
                val raw = ByteArray(len).also { input.readFully(it) }
                handle(client, raw) { packet ->
                    synchronized(out) {
                        runCatching {
                            out.writeShort(packet.size)
                            out.write(packet)
                            out.flush()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A closed connection ends the peer.
        } finally {
            leave(client)
            runCatching { client.close() }
        }
    }

    private fun handle(connection: Any, raw: ByteArray, reply: (ByteArray) -> Unit) {
        if (raw.size < Yv1Packet.MIN_PACKET) return
        val room = ByteBuffer.wrap(raw, 4, 8).long
        val key = rooms[room] ?: return
        val opened = Yv1Packet.open(key, raw) ?: return
        val peer = peers.computeIfAbsent(connection) {
            Peer(room, key, nextId.getAndIncrement(), reply).also { members += it }
        }
        if (peer.room != room) return
        when (opened.type) {
            Yv1Packet.TYPE_KEEPALIVE -> Yv1Packet.seal(
                key, Yv1Packet.TYPE_KEEPALIVE, room, 0, serverSeq.getAndIncrement(), opened.timestamp, byteArrayOf(0),
            )?.let(peer.send)
            Yv1Packet.TYPE_AUDIO -> {
                val packet = Yv1Packet.seal(
                    key, Yv1Packet.TYPE_AUDIO, room, peer.id, opened.sequence, opened.timestamp, opened.plain,
                ) ?: return
                for (other in members) if (other !== peer && other.room == room) other.send(packet)
            }
            Yv1Packet.TYPE_BYE -> leave(connection)
        }
    }

    private fun leave(connection: Any) {
        peers.remove(connection)?.let { members.remove(it) }
    }

    /** Ends every socket: UDP, the TLS listener and its connections, and the WebSocket server. */
    override fun close() {
        runCatching { udp.close() }
        runCatching { tcp.close() }
        for (client in tcpClients) runCatching { client.close() }
        runCatching { ws.stop(1000) }
        peers.clear()
        members.clear()
    }

    private fun daemon(name: String, body: () -> Unit) {
        Thread(body, name).apply { isDaemon = true }.start()
    }
}
