package com.lorrozo.app.announce

/**
 * What playing an announcement produced — passed to [AnnouncementPlayer.start]'s
 * onFinished callback together with the [Announcement].
 */
enum class AnnouncementOutcome {
    /** The text was spoken. */
    SPOKEN,

    /** The engine has no Arabic voice. */
    TTS_ARABIC_MISSING,

    /** The TTS engine was unusable. */
    TTS_UNAVAILABLE,

    /** Stopped before it finished. */
    STOPPED,
}
