/*
 * Seals and opens voice packets with AES-GCM. A 40-byte plaintext header holds the type, room
 * token, sender, sequence, timestamp and a random 12-byte nonce, and it is authenticated as
 * additional data. seal builds the header, then encrypts the payload into the bytes after it. open
 * checks the size, magic and version before any crypto, then decrypts and reads the header fields
 * back only once the tag has verified. Both share a per-thread Cipher holder that caches the most
 * recent key spec.
 */
package com.melderia.voice

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * UDP voice codec.
 *
 * Формат: `[40-байтный открытый заголовок][ciphertext + tag(16)]`
 *   • offset  0..1 : magic "YV"
 *   • offset    2 : version (= 1)
 *   • offset    3 : type (1=audio, 2=keepalive, 3=bye)
 *   • offset 4..11 : roomToken u64 BE
 *   • offset12..19 : senderId u64 BE
 *   • offset20..23 : sequence u32 BE
 *   • offset24..27 : timestamp u32 BE
 *   • offset28..39 : nonce (12 random bytes)
 * AAD = первые 40 байт заголовка.
 * Cipher = AES-256-GCM, ключ = 32 байта.
 */
object Yv1Packet {

    const val VERSION: Byte = 1
    const val TYPE_AUDIO: Byte = 1
    const val TYPE_KEEPALIVE: Byte = 2
    const val TYPE_BYE: Byte = 3

    const val HEADER_LEN = 40
    const val TAG_LEN = 16
    const val NONCE_LEN = 12
    const val MIN_PACKET = HEADER_LEN + TAG_LEN            // 56
    const val MAX_PACKET = 1200

    private val MAGIC = byteArrayOf('Y'.code.toByte(), 'V'.code.toByte())
    private val random = SecureRandom()

    // Per-thread reusable Cipher.
    private val crypto = object : ThreadLocal<Crypto>() {
        override fun initialValue(): Crypto = Crypto()
    }

    /**
     * Each thread gets its own holder because a Cipher keeps state between init and doFinal and
     * cannot be shared by concurrent callers.
     */
    private class Crypto {
        val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
        private var keyBytes: ByteArray? = null
        private var keySpec: SecretKeySpec? = null
        fun key(key: ByteArray): SecretKeySpec {
            val cachedBytes = keyBytes
            val cachedSpec = keySpec
            // The cached spec is reused only when the key bytes match by content, so a different
            // array holding the same key also hits the cache.
            if (cachedBytes != null && cachedSpec != null && cachedBytes.contentEquals(key)) {
                return cachedSpec
            }
            val spec = SecretKeySpec(key, "AES")
            // A copy is kept so that later changes to the caller's array cannot make a different
            // key appear to match the cached spec.
            keyBytes = key.copyOf()
            keySpec = spec
            return spec
        }
    }

    data class Opened(
        val type: Byte,
        val sender: Long,
        val sequence: Int,
        val timestamp: Int,
        val plain: ByteArray,
    )

    fun seal(
        key: ByteArray,
        type: Byte,
        token: Long,
        sender: Long,
        sequence: Int,
        timestamp: Int,
        plain: ByteArray,
    ): ByteArray? {
        if (key.size != 32) return null
        /**
         * Every packet gets a fresh random nonce, because GCM must not reuse a nonce under the
         * same key.
         */
        val nonce = ByteArray(NONCE_LEN)
        random.nextBytes(nonce)
        val header = header(type, token, sender, sequence, timestamp, nonce)
        return try {
            val c = crypto.get()
            // The tag length is given in bits: 16 * 8 = 128.
            c.cipher.init(Cipher.ENCRYPT_MODE, c.key(key), GCMParameterSpec(TAG_LEN * 8, nonce))
            c.cipher.updateAAD(header)
            // The output is sized for header, ciphertext and tag, so a 100-byte payload gives 40 +
            // 100 + 16 = 156 bytes.
            val ct = ByteArray(HEADER_LEN + plain.size + TAG_LEN)
            System.arraycopy(header, 0, ct, 0, HEADER_LEN)
            val n = c.cipher.doFinal(plain, 0, plain.size, ct, HEADER_LEN)
            if (HEADER_LEN + n == ct.size) ct else ct.copyOf(HEADER_LEN + n)
        } catch (e: Exception) {
            null
        }
    }

    fun open(key: ByteArray, packet: ByteArray): Opened? {
        if (key.size != 32) return null
        // Both limits are inclusive, so a packet with an empty payload is exactly 56 bytes and
        // passes.
        if (packet.size < MIN_PACKET || packet.size > MAX_PACKET) return null
        if (packet[0] != MAGIC[0] || packet[1] != MAGIC[1] || packet[2] != VERSION) return null
        return try {
            val c = crypto.get()
            // The nonce is read straight from header offset 28.
            c.cipher.init(
                Cipher.DECRYPT_MODE,
                c.key(key),
                GCMParameterSpec(TAG_LEN * 8, packet, 28, NONCE_LEN),
            )
            // The whole header is authenticated. Any changed byte makes doFinal throw, and open
            // then returns null.
            c.cipher.updateAAD(packet, 0, HEADER_LEN)
            val plain = c.cipher.doFinal(packet, HEADER_LEN, packet.size - HEADER_LEN)
            val buf = ByteBuffer.wrap(packet, 0, HEADER_LEN)
            // Reading starts at 12, which skips the token. It then reads sender, sequence and
            // timestamp in ByteBuffer's default big-endian order.
            buf.position(12)
            Opened(
                type = packet[3],
                sender = buf.long,
                sequence = buf.int,
                timestamp = buf.int,
                plain = plain,
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun header(
        type: Byte,
        token: Long,
        sender: Long,
        sequence: Int,
        timestamp: Int,
        nonce: ByteArray,
    ): ByteArray {
        val h = ByteArray(HEADER_LEN)
        h[0] = MAGIC[0]
        h[1] = MAGIC[1]
        h[2] = VERSION
        h[3] = type
        // ByteBuffer writes big-endian by default, which matches how open reads the fields.
        ByteBuffer.wrap(h, 4, 8).putLong(token)
        ByteBuffer.wrap(h, 12, 8).putLong(sender)
        ByteBuffer.wrap(h, 20, 4).putInt(sequence)
        ByteBuffer.wrap(h, 24, 4).putInt(timestamp)
        System.arraycopy(nonce, 0, h, 28, NONCE_LEN)
        return h
    }

    /** roomToken из hex-строки (16 символов, строчные). */
    fun parseTokenHex(hex: String): Long? {
        if (hex.length != 16) return null
        // Uppercase hex digits are rejected.
        if (hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        // The value goes through ULong so that tokens with the top bit set still parse, for
        // example "ffffffffffffffff" gives -1.
        return hex.toULong(16).toLong()
    }

    /** E2E base64 (standard) → 32 байта. */
    fun decodeKeyBase64(b64: String): ByteArray? {
        return try {
            val key = Base64.getDecoder().decode(b64)
            // Malformed base64 throws, and the exception is caught below, so both a bad string and
            // a wrong length yield null.
            if (key.size == 32) key else null
        } catch (e: Exception) {
            null
        }
    }
}
