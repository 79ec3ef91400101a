/*
 * Abstracts text-to-speech: queued or immediate speaking, stopping, readiness and busy state.
 */
package com.lorrozo.app.announce

interface Speaker {

    suspend fun speak(text: String): SpeakResult

    suspend fun speakNow(text: String): SpeakResult

    fun stop()

    val readiness: TtsReadiness

    val isBusy: Boolean
}
