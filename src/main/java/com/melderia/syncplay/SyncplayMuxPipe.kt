package com.melderia.syncplay

/**
 * The host's Syncplay connection, which carries sealed YV1 packets beside its own messages.
 * The host's Syncplay client implements it and hands it in through [VoiceMediaParams.syncplayMux].
 */
interface SyncplayMuxPipe {
    /** Sends one sealed packet; false when the connection can't carry it, e.g. closed. */
    fun send(packet: ByteArray): Boolean

    /** Every packet that arrives goes to [receiver]; null detaches. */
    fun setReceiver(receiver: ((ByteArray) -> Unit)?)
}
