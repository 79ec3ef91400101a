/*
 * Three license check outcomes: Valid and Grace carry remaining days, Locked carries a reason.
 */
package com.lorrozo.app.license

sealed class LicenseStatus {
    data class Valid(val license: License, val daysLeft: Long) : LicenseStatus()
    data class Grace(val license: License?, val daysLeft: Long) : LicenseStatus()
    data class Locked(val reason: Reason, val license: License? = null) : LicenseStatus()

    enum class Reason { NOT_ACTIVATED, EXPIRED, INVALID, WRONG_DEVICE, NO_LICENSE }

    /**
     * Grace stays operational; only Locked is not.
     */
    val operational: Boolean
        get() = this !is Locked
}
