/*
 * Lists the stored relay devices and lets the user add or edit one through a single dialog, with
 * every save going through DevicesViewModel.save. The screen keeps two pieces of UI state: a
 * creating flag and an editing target. Each one opens DeviceEditorDialog with a different starting
 * entity, and each is cleared on save or dismiss. The dialog edits local copies of the fields.
 * Only when Save is pressed does it build a copy of the starting entity with trimmed text and a
 * bounded pulse length, and hand that copy back.
 */
package com.lorrozo.app.ui.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.data.db.RelayDeviceEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesScreen(
    onBack: () -> Unit,
    model: DevicesViewModel = hiltViewModel(),
) {
    // Collected in a lifecycle-aware way, so the list only updates while the screen is at least
    // started, and it recomposes on each new emission from the model.
    val devices by model.devices.collectAsStateWithLifecycle()
    // The whole results collection is passed to every DeviceItem, so each row can look up its own
    // entry.
    val testResults by model.testResults.collectAsStateWithLifecycle()
    // A non-null value shows the editor for that entity. Setting it back to null closes the
    // dialog.
    var editing by remember { mutableStateOf<RelayDeviceEntity?>(null) }
    // Kept apart from editing because a new device has no existing entity to point at. It starts
    // from a blank template instead.
    var creating by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.devices_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Null content description, so screen readers announce this back button
                        // without a label.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { creating = true }) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text(stringResource(R.string.device_new))
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying on id lets rows keep their identity when the list changes. LazyColumn rejects
            // duplicate keys, so ids must be unique within devices.
            items(devices, key = { it.id }) { dev ->
                DeviceItem(dev, testResults, model, onEdit = { editing = dev })
            }
        }
    }

    // New devices start as HTTP with empty name and commands. The remaining fields take the
    // entity's constructor defaults, and the dialog title treats an id of 0L as unsaved.
    if (creating) {
        DeviceEditorDialog(
            initial = RelayDeviceEntity(
                name = "",
                protocol = "HTTP",
                onCommand = "",
                offCommand = "",
            ),
            onDismiss = { creating = false },
            onSave = { model.save(it); creating = false },
        )
    }
    // Saving from here passes a copy of the target with the same id, so the model receives the
    // existing record with edited fields.
    editing?.let { target ->
        DeviceEditorDialog(
            initial = target,
            onDismiss = { editing = null },
            onSave = { model.save(it); editing = null },
        )
    }
}

@Composable
private fun DeviceEditorDialog(
    initial: RelayDeviceEntity,
    onDismiss: () -> Unit,
    onSave: (RelayDeviceEntity) -> Unit,
) {
    // Each field is copied into dialog-local state, so typing never touches the entity. Dismissing
    // drops all edits. On save a blank or whitespace-only name is replaced with a fixed default
    // name, while the other text fields are trimmed.
    var name by remember { mutableStateOf(initial.name) }
    var protocol by remember { mutableStateOf(initial.protocol) }
    var address by remember { mutableStateOf(initial.address) }
    var topic by remember { mutableStateOf(initial.topic) }
    var onCommand by remember { mutableStateOf(initial.onCommand) }
    var offCommand by remember { mutableStateOf(initial.offCommand) }
    // Held as text so the field can be empty while typing. At save it is parsed and clamped: blank
    // gives 3, "0" gives 1, "99" gives 60 and "7" stays 7.
    var pulse by remember {
        mutableStateOf(initial.pulseSeconds.toString())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (initial.id == 0L) {
                    stringResource(R.string.device_new)
                } else {
                    initial.name
                },
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.device_name)) },
                    singleLine = true,
                )
                // Only the two protocol strings "HTTP" and "MQTT" can be selected. A click just
                // replaces the protocol value, and other fields keep what was typed.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Any value other than "MQTT" gets the HTTP label. A stored protocol outside
                    // these two would leave both chips unselected.
                    listOf("HTTP", "MQTT").forEach { p ->
                        FilterChip(
                            selected = protocol == p,
                            onClick = { protocol = p },
                            label = {
                                Text(
                                    when (p) {
                                        "MQTT" -> stringResource(R.string.proto_mqtt)
                                        else -> stringResource(R.string.proto_http)
                                    },
                                )
                            },
                        )
                    }
                }
                // Broker and topic are only shown for MQTT. Their values stay in state and are
                // still saved, trimmed, when HTTP is selected.
                if (protocol == "MQTT") {
                    OutlinedTextField(
                        value = address,
                        onValueChange = { address = it },
                        label = { Text(stringResource(R.string.device_broker)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = topic,
                        onValueChange = { topic = it },
                        label = { Text(stringResource(R.string.device_topic)) },
                        singleLine = true,
                    )
                }
                // The same onCommand value serves as the switch-on URL for HTTP or the switch-on
                // payload for MQTT. Only the label changes with the protocol.
                OutlinedTextField(
                    value = onCommand,
                    onValueChange = { onCommand = it },
                    label = {
                        Text(
                            when (protocol) {
                                "MQTT" -> stringResource(R.string.device_payload_on)
                                else -> stringResource(R.string.device_url_on)
                            },
                        )
                    },
                    singleLine = true,
                )
                // Mirrors the on-command field for the off action. Its label follows the same
                // protocol switch, and its value is trimmed at save.
                OutlinedTextField(
                    value = offCommand,
                    onValueChange = { offCommand = it },
                    label = {
                        Text(
                            when (protocol) {
                                "MQTT" -> stringResource(R.string.device_payload_off)
                                else -> stringResource(R.string.device_url_off)
                            },
                        )
                    },
                    singleLine = true,
                )
                // Digits only, at most two of them
                OutlinedTextField(
                    value = pulse,
                    onValueChange = { pulse = it.filter { c -> c.isDigit() }.take(2) },
                    label = { Text(stringResource(R.string.device_pulse_seconds)) },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSave(
                    initial.copy(
                        name = name.ifBlank { "ريلاي" },
                        protocol = protocol,
                        address = address.trim(),
                        topic = topic.trim(),
                        onCommand = onCommand.trim(),
                        offCommand = offCommand.trim(),
                        pulseSeconds = pulse.toIntOrNull()?.coerceIn(1, 60) ?: 3,
                    ),
                )
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
