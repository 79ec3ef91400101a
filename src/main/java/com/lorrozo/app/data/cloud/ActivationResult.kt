/*
 * Holds the fields returned by a device activation; license defaults to null.
 */
package com.lorrozo.app.data.cloud

data class ActivationResult(
    val deviceKey: String,
    val schoolId: String?,
    val schoolName: String,
    val plan: String,
    val subscriptionUntil: String?,
    val license: String? = null,
)
