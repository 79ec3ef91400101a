/*
 * Shows the stored schedules and sends each user action to SchedulesViewModel: activate, copy,
 * delete, create, and JSON export or import through the system document pickers. The screen
 * collects the model's schedule list and transfer message as lifecycle-aware state. Dialog and
 * picker targets live in local remembered state. Export takes two steps: the row stores its
 * schedule in exportTarget, and the picker callback reads it back once a destination Uri arrives.
 * Creation goes through NameDialog, and the model hands the new id to onOpenEditor.
 */
package com.lorrozo.app.ui.schedules

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.data.db.ScheduleEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulesScreen(
    onBack: () -> Unit,
    onOpenEditor: (Long) -> Unit,
    model: SchedulesViewModel = hiltViewModel()
) {
    val schedules by model.schedules.collectAsStateWithLifecycle()
    val transferMessage by model.transferMessage.collectAsStateWithLifecycle()
    var showCreateDialog by remember { mutableStateOf(false) }
    // A non-null value opens the delete confirmation. It holds the whole entity so the dialog can
    // show the schedule's name as well as use its id.
    var deleteTarget by remember { mutableStateOf<ScheduleEntity?>(null) }
    // Schedule waiting for the export document picker to return a destination
    var exportTarget by remember { mutableStateOf<ScheduleEntity?>(null) }

    // The picker returns a null Uri when the user cancels, and then nothing is exported.
    // exportTarget is cleared in both cases, so the next export starts from whichever schedule its
    // row sets.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        exportTarget?.let { if (uri != null) model.exportTo(it.id, uri) }
        exportTarget = null
    }

    // The callback does nothing on cancel (null Uri). Otherwise the chosen document goes to the
    // model. The launch in the top bar limits the picker to the application/json type.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { model.importFrom(it) } }

    // Import sits in the top bar because it adds a schedule rather than acting on one. Creating a
    // schedule uses the floating button.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.schedules_title)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    TextButton({ importLauncher.launch(arrayOf("application/json")) }) {
                        Text(stringResource(R.string.import_json))
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showCreateDialog = true }
            ) {
                Text(stringResource(R.string.schedule_new))
            }
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // When the model reports a transfer message, it appears as the first list item in the
            // error colour and scrolls with the schedules.
            transferMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Keying by id lets rows keep their identity when the list changes. The copy action
            // passes the model a new name made of the original name plus a fixed suffix.
            items(schedules, key = { it.id }) { schedule ->
                ScheduleRow(
                    schedule = schedule,
                    onActivate = { model.activate(schedule.id) },
                    onEdit = { onOpenEditor(schedule.id) },
                    onCopy = { model.copy(schedule.id, "${schedule.name} (نسخة)") },
                    onExport = {
                        exportTarget = schedule
                        exportLauncher.launch("${schedule.name}.json")
                    },
                    onDelete = { deleteTarget = schedule }
                )
            }
        }
    }

    // The dialog flag is cleared before model.create runs. The model's callback then opens the
    // editor with the new schedule's id.
    if (showCreateDialog) {
        NameDialog(
            title = stringResource(R.string.schedule_new),
            onDismiss = { showCreateDialog = false },
            onConfirm = { name ->
                showCreateDialog = false
                model.create(name) { id -> onOpenEditor(id) }
            }
        )
    }
    // model.delete runs only from the confirm button. Confirm, cancel and outside dismissal all
    // reset deleteTarget, which closes the dialog.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton({ model.delete(target.id); deleteTarget = null }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton({ deleteTarget = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.schedule_delete)) },
            text = { Text(target.name) }
        )
    }
}

/**
 * Draws one schedule as a card with its name on the left and the action buttons on the right. An
 * active schedule shows a label and a check icon where inactive ones show an activate button, so
 * only inactive rows offer activation. Every action is forwarded unchanged to the lambdas the
 * caller supplies.
 */
@Composable
private fun ScheduleRow(
    schedule: ScheduleEntity,
    onActivate: () -> Unit,
    onEdit: () -> Unit,
    onCopy: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit
) {
    Card {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name column all width the buttons leave free, which pushes the
            // buttons to the card's end.
            Column(Modifier.weight(1f)) {
                Text(schedule.name, style = MaterialTheme.typography.headlineMedium)
                if (schedule.isActive) {
                    Text(stringResource(R.string.schedule_active), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
                }
            }
            if (!schedule.isActive) {
                TextButton(onActivate) { Text(stringResource(R.string.schedule_activate)) }
            } else {
                Icon(Icons.Default.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onEdit) { Icon(Icons.Default.Edit, stringResource(R.string.edit)) }
            IconButton(onCopy) { Icon(Icons.Default.ContentCopy, stringResource(R.string.schedule_copy)) }
            IconButton(onExport) { Icon(Icons.Default.FileUpload, stringResource(R.string.export_json)) }
            IconButton(onDelete) { Icon(Icons.Default.Delete, stringResource(R.string.delete)) }
        }
    }
}

/**
 * Asks for a name in a single-line field. The save button passes the current text to onConfirm
 * unchanged. Dismissal is left to the caller, which must close the dialog in both callbacks.
 */
@Composable
fun NameDialog(
    title: String,
    initialName: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // initialName only seeds this state on first composition. If a caller passes a different
    // initialName later, the typed text stays as it is.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onConfirm(name) }) { Text(stringResource(R.string.save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.schedule_name)) },
                singleLine = true
            )
        }
    )
}
