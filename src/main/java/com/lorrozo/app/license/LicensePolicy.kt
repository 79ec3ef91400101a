package com.lorrozo.app.license

/**
 * Решает статус лицензии — чистая логика без Android.
 *
 * Таблица:
 *  - нет device_key       → [LicenseStatus.Locked] (NOT_ACTIVATED)
 *  - нет license.jwt      → в пределах грейса считаем ограниченный режим.
 *                           Отсчёт идёт от [bootstrapSince]: пока он не задан
 *                           (активация ещё не состоялась) — от [now], и грейс
 *                           стоит полным; после — от реального момента активации.
 *                           Окно фиксированное ([BOOTSTRAP_DAYS]), без lock-края.
 *  - лицензия                → парсим + верифицируем подпись; проверяем,
 *                           что её device_key_hash совпадает с нашим
 *                           device_key (защита от переноса jwt на другой
 *                           девайс); по сроку отдаём Valid/Grace/Locked
 *                           со сдвигом lock = expires + grace_days.
 */
object LicensePolicy {

    /** Длительность грейса (в днях), пока лицензии ещё нет. */
    const val BOOTSTRAP_DAYS = 14L

    fun evaluate(
        token: String?,
        publicKey: ByteArray,
        deviceKey: String?,
        now: Long,
        /**
         * Момент активации — от него отсчитывается грейс, пока лицензии нет.
         * null = ещё не активированы (тогда как [now]).
         */
        bootstrapSince: Long? = null,
    ): LicenseStatus {
        // Checked before the token, so even a valid token gives NOT_ACTIVATED without a device
        // key.
        if (deviceKey.isNullOrBlank()) {
            return LicenseStatus.Locked(LicenseStatus.Reason.NOT_ACTIVATED)
        }

        if (token.isNullOrBlank()) {
            // Лицензии нет: грейс от момента активации. Пока активация ещё
            // не случилась ([bootstrapSince] == null) считаем от [now] —
            // полное окно.
            val since = bootstrapSince ?: now
            // With bootstrapSince null this is now plus 1,209,600,000 ms, so the result is always
            // Grace with 14 days.
            val gracedUntil = since + BOOTSTRAP_DAYS * License.DAY_MS
            return if (now < gracedUntil) {
                LicenseStatus.Grace(license = null, daysLeft = ceilDays(gracedUntil - now))
            } else {
                LicenseStatus.Locked(LicenseStatus.Reason.NO_LICENSE)
            }
        }

        val license = LicenseVerifier.parse(token, publicKey)
            ?: return LicenseStatus.Locked(LicenseStatus.Reason.INVALID)

        // A correctly signed token issued for another device key still locks here.
        if (license.deviceKeyHash != LicenseVerifier.sha256Hex(deviceKey)) {
            return LicenseStatus.Locked(LicenseStatus.Reason.WRONG_DEVICE, license)
        }

        return when {
            // The expiry instant itself is still Valid, with daysLeft 0.
            now <= license.expiresAtMillis ->
                LicenseStatus.Valid(
                    license,
                    daysLeft = ceilDays(license.expiresAtMillis - now),
                )
            // Strict, so at exactly lockAtMillis the license is Locked.
            now < license.lockAtMillis ->
                LicenseStatus.Grace(
                    license,
                    daysLeft = ceilDays(license.lockAtMillis - now),
                )
            else ->
                LicenseStatus.Locked(LicenseStatus.Reason.EXPIRED, license)
        }
    }

    /**
     * Rounds up, so 1 ms gives 1 day, 86,400,000 gives 1, and 86,400,001 gives 2.
     */
    private fun ceilDays(ms: Long): Long =
        (ms + License.DAY_MS - 1) / License.DAY_MS
}
