/*
 * Turns a signed license token into a License, or returns null if the token fails its structure,
 * signature, version or required-field checks. The signature is checked before the payload is
 * decoded, and runCatching turns any decode or JSON error into null. sha256Hex returns the
 * lowercase 64-character hex SHA-256 of a string's UTF-8 bytes.
 */
package com.lorrozo.app.license

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object LicenseVerifier {
    private val json = Json { ignoreUnknownKeys = true }

    // Token layout: base64url(payload JSON) "." base64url(Ed25519 signature over the payload text)
    fun parse(token: String, publicKey: ByteArray): License? = runCatching {
        val idx = token.indexOf('.')
        // The token needs exactly one dot and a non-empty payload part, so "a.b.c" or ".sig"
        // returns null.
        if (idx <= 0 || idx != token.lastIndexOf('.')) return null
        val payloadB64 = token.substring(0, idx)
        val sig = Base64.getUrlDecoder().decode(token.substring(idx + 1))
        // The signature covers the base64url text as sent, not the decoded JSON bytes.
        val sigMsg = payloadB64.toByteArray(Charsets.US_ASCII)
        if (!Ed25519.verify(publicKey, sigMsg, sig)) return null

        val obj = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payloadB64)))
            .jsonObject
        val v = obj["v"]?.jsonPrimitive?.intOrNull ?: return null
        if (v != 1) return null
        fun str(k: String) = obj[k]?.jsonPrimitive?.contentOrNull
        fun lng(k: String) = obj[k]?.jsonPrimitive?.longOrNull
        // A missing device_id, school_id, expires_at or dk rejects the token, while plan,
        // grace_days and issued_at fall back to defaults.
        License(
            deviceId = str("device_id") ?: return null,
            schoolId = str("school_id") ?: return null,
            plan = str("plan") ?: "basic",
            expiresAtMillis = lng("expires_at") ?: return null,
            graceDays = (obj["grace_days"]?.jsonPrimitive?.intOrNull) ?: 0,
            deviceKeyHash = str("dk") ?: return null,
            issuedAtMillis = lng("issued_at") ?: 0L,
        )
    }.getOrNull()

    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
