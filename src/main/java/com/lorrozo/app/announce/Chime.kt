/*
 * Declares a single suspending call that plays a chime.
 */
package com.lorrozo.app.announce

interface Chime {
    suspend fun play()
}
