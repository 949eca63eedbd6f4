/*
 * Checks the YV1 packet codec on its own. Sealing and opening must round-trip the type, sender,
 * sequence, timestamp and payload. Any single changed byte or a wrong key makes open return null,
 * and so do sizes outside MIN_PACKET..MAX_PACKET and keys that are not 32 bytes. The token and
 * Base64 key parsers must accept only their exact forms and return null for anything else.
 */
package com.melderia.voice

import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class Yv1PacketTest {
    /**
     * 32 bytes is the only key length that seal and open accept.
     */
    private val key = ByteArray(32) { it.toByte() }
    private val payload = ByteArray(160) { (it * 7).toByte() }

    @Test
    fun sealedPacketOpensWithItsKeyOnly() {
        // A negative room token and Int.MAX_VALUE as the sequence check that signed extremes
        // survive the header.
        val packet = Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, -2L, 42L, Int.MAX_VALUE, 1920, payload)!!
        // The sealed size is header plus payload plus tag, with no padding.
        assertEquals(Yv1Packet.HEADER_LEN + payload.size + Yv1Packet.TAG_LEN, packet.size)
        val opened = Yv1Packet.open(key, packet)!!
        assertEquals(Yv1Packet.TYPE_AUDIO, opened.type)
        assertEquals(42L, opened.sender)
        assertEquals(Int.MAX_VALUE, opened.sequence)
        assertEquals(1920, opened.timestamp)
        assertArrayEquals(payload, opened.plain)
        // Changing one key byte makes open return null rather than wrong plaintext.
        assertNull(Yv1Packet.open(key.copyOf().also { it[0] = 9 }, packet))
        // Every header, payload and tag byte is covered: magic, version, token, nonce alike.
        for (i in packet.indices) {
            assertNull(Yv1Packet.open(key, packet.copyOf().also { it[i] = (it[i] + 1).toByte() }), "byte $i")
        }
    }

    @Test
    fun sizesOutsideThePacketRangeAndBadKeysGiveNull() {
        val empty = Yv1Packet.seal(key, Yv1Packet.TYPE_KEEPALIVE, 1, 0, 0, 0, ByteArray(0))!!
        // An empty keepalive seals to exactly MIN_PACKET, which is header plus tag; one byte
        // shorter does not open.
        assertEquals(Yv1Packet.MIN_PACKET, empty.size)
        assertEquals(0, Yv1Packet.open(key, empty)!!.plain.size)
        assertNull(Yv1Packet.open(key, empty.copyOf(Yv1Packet.MIN_PACKET - 1)))
        val largest = Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, 1, 0, 0, 0, ByteArray(1144))!!
        // 1144 payload bytes is the largest that opens. seal still builds a packet with 1145 bytes
        // of payload, but open refuses it.
        assertEquals(1144, Yv1Packet.open(key, largest)!!.plain.size)
        val tooLarge = Yv1Packet.seal(key, Yv1Packet.TYPE_AUDIO, 1, 0, 0, 0, ByteArray(1145))!!
        assertNull(Yv1Packet.open(key, tooLarge))
        // A 16-byte key cannot seal, and a 31-byte key cannot open.
        assertNull(Yv1Packet.seal(ByteArray(16), Yv1Packet.TYPE_AUDIO, 1, 0, 0, 0, payload))
        assertNull(Yv1Packet.open(ByteArray(31), empty))
    }

    @Test
    fun tokenAndKeyParsingAcceptExactlyTheirForm() {
        // Tokens are 16 lowercase hex digits, read as a 64-bit pattern into a signed Long, so all
        // f is -1 and a leading 8 gives Long.MIN_VALUE.
        assertEquals(0xabL, Yv1Packet.parseTokenHex("00000000000000ab"))
        assertEquals(-1L, Yv1Packet.parseTokenHex("ffffffffffffffff"))
        assertEquals(Long.MIN_VALUE, Yv1Packet.parseTokenHex("8000000000000000"))
        // Uppercase digits, 15 or 17 digits, a sign and an inner space are each refused.
        for (bad in listOf("00000000000000AB", "0000000000000ab", "000000000000000ab", "+00000000000000a", "00000000 000000a", "")) {
            assertNull(Yv1Packet.parseTokenHex(bad), bad)
        }
        val raw = ByteArray(32) { (it * 8 + 3).toByte() }
        // A key must decode from standard Base64 to exactly 32 bytes. 31 or 33 bytes and text that
        // is not Base64 all give null.
        assertArrayEquals(raw, Yv1Packet.decodeKeyBase64(Base64.getEncoder().encodeToString(raw)))
        assertNull(Yv1Packet.decodeKeyBase64(Base64.getEncoder().encodeToString(ByteArray(31))))
        assertNull(Yv1Packet.decodeKeyBase64(Base64.getEncoder().encodeToString(ByteArray(33))))
        assertNull(Yv1Packet.decodeKeyBase64("not base64!"))
        // URL-safe Base64 ('-' and '_') is not the standard alphabet.
        val urlSafe = Base64.getUrlEncoder().encodeToString(ByteArray(32) { -5 })
        assertNull(Yv1Packet.decodeKeyBase64(urlSafe))
    }
}
