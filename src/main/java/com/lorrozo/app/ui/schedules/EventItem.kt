/*
 * Renders the event at a list position as a row; clicking the row stores that event in the shared
 * editor state.
 */
package com.lorrozo.app.ui.schedules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorrozo.app.data.db.EventEntity

@Composable
private fun LazyItemScope.EventItem(
    index: Int,
    items: List<EventEntity>,
    editorTarget: MutableState<EventEntity?>
) {
    // Index must lie within items, or this throws.
    val event = items[index]
    EventRow(
        event,
        { editorTarget.value = event }
    )
}
