/*
 * Renders a single relay device as a card row and forwards each action to DevicesViewModel: test
 * and pulse get the whole entity, delete gets only its id, and edit goes to the caller's onEdit.
 * The card keeps no state of its own. The last test text comes in through testResults, keyed by
 * device id, and is drawn only once the caller's map holds an entry for this device.
 */
package com.lorrozo.app.ui.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorrozo.app.R
import com.lorrozo.app.data.db.RelayDeviceEntity

/**
 * One relay card: name, where it is reached, the last test result (if any) and its actions.
 * Delete runs at once, as on the exceptions list.
 */
@Composable
fun DeviceItem(
    device: RelayDeviceEntity,
    testResults: Map<Long, String>,
    model: DevicesViewModel,
    onEdit: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(device.name, style = MaterialTheme.typography.titleMedium)
                // MQTT is reached through its broker and topic, HTTP through the "on" URL.
                Text(
                    if (device.protocol == "MQTT") "${device.protocol} · ${device.address} · ${device.topic}"
                    else "${device.protocol} · ${device.onCommand}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A missing entry draws no line at all; an entry is shown exactly as the text it
                // holds.
                testResults[device.id]?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            // Both calls pass the entity this card was drawn from, so they act on the values of
            // the latest composition.
            TextButton({ model.test(device) }) { Text(stringResource(R.string.device_test)) }
            TextButton({ model.pulse(device) }) { Text(stringResource(R.string.device_pulse)) }
            IconButton(onEdit) { Icon(Icons.Filled.Edit, stringResource(R.string.edit)) }
            // Only the id is passed, so the view model deletes by key without needing the rest of
            // the entity.
            IconButton({ model.delete(device.id) }) { Icon(Icons.Filled.Delete, stringResource(R.string.delete)) }
        }
    }
}
