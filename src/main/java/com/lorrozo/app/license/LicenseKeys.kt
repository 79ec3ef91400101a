package com.lorrozo.app.license

import java.util.Base64

/**
 * Публичный ключ издателя лицензий для проверки подписи токенов.
 * Приватная часть ключа в APK не попадает.
 */
object LicenseKeys {

    /**
     * Decoded lazily on first use of publicKey; a malformed string throws there.
     */
    private const val PUBLIC_KEY_B64 = "u97pBwtO2HCeHr/rkv+LmigRQzK+bi/IRuVSrMeDjrk="

    /** Публичный ключ издателя (32 байта). */
    val publicKey: ByteArray by lazy { Base64.getDecoder().decode(PUBLIC_KEY_B64) }
}
