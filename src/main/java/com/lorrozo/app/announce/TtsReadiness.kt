/*
 * Enumerates text-to-speech engine states, including a missing Arabic voice.
 */
package com.lorrozo.app.announce

enum class TtsReadiness {
    INITIALIZING,
    READY,
    ARABIC_MISSING,
    ERROR,
}
