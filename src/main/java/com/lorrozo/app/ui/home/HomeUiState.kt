package com.lorrozo.app.ui.home

import com.lorrozo.app.domain.Occurrence
import java.time.Duration
import java.time.LocalDateTime

/**
 * UI state for the Home screen.
 */
data class HomeUiState(
    val now: LocalDateTime = LocalDateTime.now(),
    /** Name of the active schedule, or null when none is active. */
    val activeScheduleName: String? = null,
    /** Event currently in progress, or null. */
    val currentEvent: Occurrence? = null,
    /** Time the current event ends. */
    val currentEventEnd: LocalDateTime? = null,
    val nextEvent: Occurrence? = null,
    /** The upcoming events. */
    val upcoming: List<Occurrence> = emptyList(),
    val eventCount: Int = 0,
    val isMuted: Boolean = false
) {
    /**
     * Null when there is no end time or the end has already passed.
     */
    val remaining: Duration?
        get() = currentEventEnd
            ?.let { Duration.between(now, it) }
            ?.takeUnless { it.isNegative }

    /** Fraction of the current event that has elapsed. */
    val currentProgress: Float?
        get() {
            val event = currentEvent ?: return null
            val end = currentEventEnd ?: return null
            // Whole seconds only; a zero or negative span returns null below instead of dividing
            // by zero.
            val total = Duration.between(event.dateTime, end).seconds.toFloat()
            if (total <= 0f) return null
            val elapsed = Duration.between(event.dateTime, now).seconds / total
            // Clamped to 0..1; e.g. 10:00 to 10:45 at 10:15 gives 900/2700 ≈ 0.33.
            return elapsed.coerceIn(0f, 1f)
        }
}
