/*
 * Cloud link status whose default instance has linked false, an empty serverUrl, configVersion 0,
 * lastSyncAt 0 and no lastError.
 */
package com.lorrozo.app.data.cloud

data class CloudState(
    val serverUrl: String = "",
    val linked: Boolean = false,
    val schoolName: String = "",
    val plan: String = "",
    val subscriptionUntil: String? = null,
    val configVersion: Int = 0,
    val lastSyncAt: Long = 0L,
    val lastError: String? = null,
    val sectionName: String = "",
)
