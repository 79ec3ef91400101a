/*
 * Lists the three outcomes a speech call can report.
 */
package com.lorrozo.app.announce

enum class SpeakResult {

    DONE,

    INTERRUPTED,

    FAILED,
}
