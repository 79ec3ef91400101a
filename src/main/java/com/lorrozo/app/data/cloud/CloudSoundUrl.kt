/*
 * Holds a sound's plain url together with its signed url; both are required.
 */
package com.lorrozo.app.data.cloud

data class CloudSoundUrl(val url: String, val signedUrl: String)
