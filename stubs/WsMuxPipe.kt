/*
 * Stand-in for the host's Syncplay connection, which lives in the host app and not in this
 * library: it carries the mux lane's packets as binary WebSocket frames to the MediaRelay stand-in.
 */
package com.melderia.stubs

import com.melderia.syncplay.SyncplayMuxPipe
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** A Syncplay connection to `url` (e.g. `ws://127.0.0.1:port/syncplay`); [send] is false once closed. */
class WsMuxPipe(url: String) : SyncplayMuxPipe, AutoCloseable {
    private val closed = AtomicBoolean(false)
    @Volatile private var receiver: ((ByteArray) -> Unit)? = null
    private val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            receiver?.invoke(bytes.toByteArray())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            closed.set(true)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            closed.set(true)
        }
    })

    override fun send(packet: ByteArray): Boolean = !closed.get() && socket.send(packet.toByteString())

    override fun setReceiver(receiver: ((ByteArray) -> Unit)?) {
        this.receiver = receiver
    }

    override fun close() {
        closed.set(true)
        socket.close(1000, null)
    }
}
