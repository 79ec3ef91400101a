package com.lorrozo.app.license

import kotlin.ranges.coerceIn

/**
 * Распарсенная лицензия. Полезная нагрузка токена подписана приватным
 * ключом издателя — [LicenseVerifier] гарантирует, что поля не подделаны.
 */
data class License(
    val deviceId: String,
    val schoolId: String,
    val plan: String,
    val expiresAtMillis: Long,
    val graceDays: Int,
    /** SHA-256 (hex) от device_key устройства — лицензия привязана к железу. */
    val deviceKeyHash: String,
    val issuedAtMillis: Long,
) {
    /** Момент, когда лицензия «жёстко» блокируется (=не раньше него). */
    val lockAtMillis: Long
        get() = expiresAtMillis + graceDays.coerceIn(0, MAX_GRACE_DAYS) * DAY_MS

    /**
     * A graceDays of 90 counts as 60 and a negative one as 0, so lockAtMillis equals
     * expiresAtMillis plus between 0 and 5,184,000,000 ms.
     */
    companion object {
        /** Дней грейса, которые принимаем, даже если сервер прислал больше. */
        const val MAX_GRACE_DAYS = 60
        /**
         * 86,400,000 ms; Long, so multiplying by an Int day count cannot overflow Int.
         */
        const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
