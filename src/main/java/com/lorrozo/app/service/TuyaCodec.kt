package com.lorrozo.app.service

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * تغليف/فك بروتوكول تويا v3.x (بدون مكتبة — AES-ECB عبر javax.crypto فقط).
 * الإطار: prefix 0x000055aa | seq | cmd(4) | len(4) | payload | crc(4) | suffix 0x0000aa55.
 */
object TuyaCodec {

    const val CMD_DP_QUERY = 0x0A
    const val CMD_CONTROL = 0x07

    private const val PREFIX = 0x000055AA
    private const val SUFFIX = 0x0000AA55

    // ---- AES-ECB (PKCS5Padding) عبر javax.crypto ----
    fun aesEncryptEcb(key: String, data: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, key).doFinal(data)

    fun aesDecryptEcb(key: String, data: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key).doFinal(data)

    /**
     * The UTF-8 bytes of key are the AES key, so they must be 16, 24 or 32 bytes long or init
     * throws.
     */
    private fun cipher(mode: Int, key: String): Cipher {
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return c
    }

    // ---- بناء حمولة v3.x المُشفّرة (3.3 خام / 3.1 مع Base64 وبصمة MD5) ----
    fun encryptControl(version: String, key: String, json: String): ByteArray {
        val raw = json.toByteArray(Charsets.UTF_8)
        val encrypted = aesEncryptEcb(key, raw)
        return when (version) {
            "3.3" -> encrypted
            "3.1" -> {
                val b64 = Base64.getEncoder().encodeToString(encrypted)
                // Hex characters 8 to 23 of the MD5 form the 16-character signature.
                val hash = md5Hex("data=$b64||lpv=3.1||$key").substring(8, 24)
                ("3.1" + hash + b64).toByteArray(Charsets.UTF_8)
            }
            else -> throw IllegalArgumentException("إصدار بروتوكول غير مدعوم: $version")
        }
    }

    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ---- بناء الإطار ----
    fun frame(command: Int, seq: Int, payload: ByteArray): ByteArray {
        // Length counts the payload plus CRC and suffix: a 32-byte payload gives 40, in a 56-byte
        // frame.
        val length = payload.size + 8
        val head = ByteBuffer.allocate(16)
            .putInt(PREFIX).putInt(seq).putInt(command).putInt(length).array()
        val body = head + payload
        // The CRC covers header and payload, not the tail it is written into.
        val crc = CRC32().apply { update(body) }.value.toInt()
        val tail = ByteBuffer.allocate(8).putInt(crc).putInt(SUFFIX).array()
        return body + tail
    }

    /**
     * فك حمولة v3.3 من إطار وارد → نص، أو null عند الفشل.
     * البنية بعد الإطار: [4 إصدار 0000][15 بايت:3.3..][AES].
     */
    fun decode33Payload(key: String, frame: ByteArray): String? {
        return try {
            // 24 bytes is a frame with an empty payload: a 16-byte header plus an 8-byte tail.
            if (frame.size < 24) return null
            val buf = ByteBuffer.wrap(frame)
            val prefix = buf.int
            if (prefix != PREFIX) throw IllegalArgumentException("bad prefix")
            buf.int // seq
            buf.int // command
            val length = buf.int
            // Length includes the 8-byte tail, so the payload ends at 16 + (length - 8); a length
            // that overruns the frame throws and yields null.
            val payload = frame.copyOfRange(16, 8 + length)

            var p = payload
            // إزالة بادئة إصدار 4 بايت صفرية (إن وُجدت)
            if (p.size >= 4 && p[0] == 0.toByte() && p[1] == 0.toByte()) {
                p = p.copyOfRange(4, p.size)
            }
            // إزالة ترويسة v3.3 ذات 15 بايت (تبدأ بـ "3." و حجمها > 15)
            if (p.size > 15 && p[0] == 0x33.toByte() && p[1] == 0x2E.toByte()) {
                p = p.copyOfRange(15, p.size)
            }
            val plain = aesDecryptEcb(key, p)
            String(plain, Charsets.UTF_8).trimEnd('\u0000')
        } catch (e: Throwable) {
            // Any failure, such as a wrong key or bad padding, gives null instead of throwing.
            null
        }
    }
}
