/*
 * Checks LicensePolicy.evaluate for each status and at the edges of its time windows. The tokens
 * are signed here with a fresh Ed25519 key pair, and its public key is the one evaluate verifies
 * against.
 */
package com.lorrozo.app.license

import com.lorrozo.app.license.LicenseStatus.Locked
import com.lorrozo.app.license.LicenseStatus.Reason
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tokens here are signed with a key pair made by the test itself and handed to [LicensePolicy.evaluate]. */
@RunWith(RobolectricTestRunner::class)
class LicensePolicyTest {
    private fun keyPair(): AsymmetricCipherKeyPair =
        Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()

    private val keys = keyPair()
    private val publicKey = (keys.public as Ed25519PublicKeyParameters).encoded
    /**
     * A fixed clock. Every expiry and window is counted from it in days of License.DAY_MS.
     */
    private val now = 1_750_000_000_000L
    private val day = License.DAY_MS

    /**
     * Builds a token as a base64url payload, a dot, and the base64url Ed25519 signature over the
     * payload's ASCII text. dk is the SHA-256 hex of the device key, and the grace is 7 days.
     */
    private fun token(expiresAt: Long, deviceKey: String = "dev-1", signer: AsymmetricCipherKeyPair = keys): String {
        val payload = """{"v":1,"device_id":"d1","school_id":"s1","plan":"pro","expires_at":$expiresAt,"grace_days":7,""" +
            """"dk":"${LicenseVerifier.sha256Hex(deviceKey)}","issued_at":${now - 30 * day}}"""
        val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
        val message = b64.toByteArray(Charsets.US_ASCII)
        val signature = Ed25519Signer().apply { init(true, signer.private); update(message, 0, message.size) }.generateSignature()
        return b64 + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature)
    }

    private fun evaluate(token: String?, deviceKey: String? = "dev-1", at: Long = now, since: Long? = null) =
        LicensePolicy.evaluate(token, publicKey, deviceKey, at, since)

    @Test fun eachOutcome() {
        val good = token(expiresAt = now + 30 * day)
        // A good token is refused while the device has no key.
        assertEquals(Locked(Reason.NOT_ACTIVATED), evaluate(good, deviceKey = null))
        // No token and no activation time gives the full 14-day grace.
        assertEquals(LicenseStatus.Grace(null, 14), evaluate(null))
        // A token signed by another key fails verification.
        assertEquals(Locked(Reason.INVALID), evaluate(token(now + 30 * day, signer = keyPair())))
        assertEquals(Reason.WRONG_DEVICE, (evaluate(token(now + 30 * day, deviceKey = "dev-2")) as Locked).reason)
        val valid = evaluate(good) as LicenseStatus.Valid
        assertEquals(30L to "s1", valid.daysLeft to valid.license.schoolId)
        // Expired 2 days ago with 7 days of grace leaves 7 - 2 = 5 days.
        assertEquals(5L, (evaluate(token(now - 2 * day)) as LicenseStatus.Grace).daysLeft)
        // 8 days past expiry is beyond the 7-day grace.
        assertEquals(Reason.EXPIRED, (evaluate(token(now - 8 * day)) as Locked).reason)
    }

    @Test fun edgesOfTheWindows() {
        // Without a token the 14 days run from activation, not from now.
        assertEquals(LicenseStatus.Grace(null, 4), evaluate(null, since = now - 10 * day))
        // At exactly 14 days the window is closed.
        assertEquals(Locked(Reason.NO_LICENSE), evaluate(null, since = now - 14 * day))
        // The expiry instant is still valid; the lock instant (expiry + grace) is locked.
        assertTrue(evaluate(token(expiresAt = now)) is LicenseStatus.Valid)
        assertEquals(Reason.EXPIRED, (evaluate(token(expiresAt = now - 7 * day)) as Locked).reason)
        // A payload changed after signing no longer verifies.
        val good = token(now + 30 * day)
        // The payload is decoded, its plan is changed, and it is re-encoded while the old
        // signature is kept.
        val forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
            String(Base64.getUrlDecoder().decode(good.substringBefore('.'))).replace("\"pro\"", "\"max\"").toByteArray())
        assertEquals(Locked(Reason.INVALID), evaluate(forged + "." + good.substringAfter('.')))
    }
}
