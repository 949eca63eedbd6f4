package com.melderia.syncplay

/**
 * The media seat the Syncplay server hands the client for one voice connection.
 *
 * For example, a legacy seat on a media server at 127.0.0.1 with UDP 9000 and TCP 9001 is
 * `VoiceMediaParams(host = "127.0.0.1", udpPort = 9000, tcpPort = 9001, token = "00000000000000ab",
 * key = "<Base64 of 32 bytes>", fingerprint = "<64 hex>")`; setting [syncplayPort] or [syncplayMux]
 * moves the media onto the Syncplay connection instead.
 */
data class VoiceMediaParams(
    val host: String,
    val udpPort: Int,
    val tcpPort: Int,
    /** Room token, 16 lowercase hex characters. */
    val token: String,
    /** E2E key, standard Base64 of 32 bytes. */
    val key: String,
    /** SHA-256 hex of the media server's TLS certificate; blank disables TCP. */
    val fingerprint: String = "",
    val forceTcp: Boolean = false,
    val clockRate: Int = 48_000,
    val channels: Int = 1,
    /** 0 = no cap. */
    val maxBitrate: Int = 0,
    val fec: Boolean = true,
    val isDiscordLobby: Boolean = false,
    /** 0 = no Syncplay WebSocket lane. */
    val syncplayPort: Int = 0,
    /** wss rather than ws. */
    val secure: Boolean = false,
    val wsPath: String = "",
    /** No legacy UDP/TCP fallback when the Syncplay lane fails. */
    val syncplayMediaOnly: Boolean = false,
    /** null = no mux lane. */
    val syncplayMux: SyncplayMuxPipe? = null,
)
