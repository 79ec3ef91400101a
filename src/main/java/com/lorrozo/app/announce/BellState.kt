/*
 * Reports whether the bell is busy and when the next bell is due, or null.
 */
package com.lorrozo.app.announce

interface BellState {

    val isBusy: Boolean

    fun nextDueAtMs(): Long?
}
