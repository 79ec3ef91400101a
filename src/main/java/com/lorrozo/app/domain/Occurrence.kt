/*
 * Pairs an event with the concrete date and time it starts.
 */
package com.lorrozo.app.domain

import com.lorrozo.app.data.db.EventEntity
import java.time.LocalDateTime

data class Occurrence(val event: EventEntity, val dateTime: LocalDateTime)
