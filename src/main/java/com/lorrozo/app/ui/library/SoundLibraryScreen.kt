/*
 * Builds the sound library screen: a card for importing audio files and recording from the
 * microphone, a list of stored sound assets with preview and delete actions, and two confirmation
 * dialogs. Asset list, recording flag and import error come from SoundLibraryViewModel flows,
 * collected so they pause when the lifecycle stops. Screen-only state (category text,
 * naming-dialog flag, pending delete target) is held with remember. Recording is two-step: the
 * button starts it once RECORD_AUDIO is granted, and pressing it again opens a naming dialog whose
 * buttons either stop and save or cancel.
 */
package com.lorrozo.app.ui.library

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.data.SoundCategories
import com.lorrozo.app.data.db.SoundAssetEntity

/**
 * Maps a category string to its localized label, and any value matching none of the listed
 * constants falls back to cat_other; it must be composable because stringResource reads resources
 * from the composition.
 */
@Composable
fun categoryLabel(category: String): String = stringResource(
    when (category) {
        SoundCategories.ANNOUNCEMENT -> R.string.cat_announcement
        SoundCategories.BELL -> R.string.cat_bell
        SoundCategories.QURAN -> R.string.cat_quran
        SoundCategories.ANTHEM -> R.string.cat_anthem
        SoundCategories.ATHKAR -> R.string.cat_athkar
        else -> R.string.cat_other
    }
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundLibraryScreen(
    onBack: () -> Unit,
    model: SoundLibraryViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val assets by model.assets.collectAsStateWithLifecycle()
    val isRecording by model.isRecording.collectAsStateWithLifecycle()
    val importError by model.importError.collectAsStateWithLifecycle()
    // Free text that defaults to BELL and is not checked against SoundCategories; whatever is
    // typed is handed unchanged to model.import.
    var category by remember { mutableStateOf(SoundCategories.BELL) }
    var showNameDialog by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<SoundAssetEntity?>(null) }

    // OpenDocument yields null when the user backs out of the picker, so import runs only for a
    // chosen uri, using the category text current when the result arrives.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.import(uri, category)
    }
    // Starts recording only if the user grants the permission; a denial leaves the screen
    // unchanged and shows no message.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) model.startRecording() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.library_title)) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(horizontal = 16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The control card is the first list item, so it scrolls with the assets and is
            // present whether or not the list is empty.
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(stringResource(R.string.library_import), fontWeight = FontWeight.SemiBold)
                        OutlinedTextField(
                            value = category, onValueChange = { category = it }, singleLine = true,
                            label = { Text(stringResource(R.string.category)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button({ pickFile.launch(arrayOf("audio/*")) }, Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.library_import))
                        }
                        // Shown beneath the import button for as long as the model keeps a
                        // non-null error.
                        importError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // While recording, this button does not stop anything itself; it opens the
                        // naming dialog, and recording continues until a dialog button or a
                        // dismissal ends it.
                        Button(
                            onClick = {
                                if (isRecording) { showNameDialog = true }
                                else {
                                    // Checking at press time lets an already granted permission
                                    // skip the system prompt and start recording straight away.
                                    val granted = ContextCompat.checkSelfPermission(
                                        context, Manifest.permission.RECORD_AUDIO
                                    ) == PackageManager.PERMISSION_GRANTED
                                    if (granted) model.startRecording()
                                    else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isRecording) MaterialTheme.colorScheme.error
                                                 else MaterialTheme.colorScheme.secondary
                            ),
                        ) {
                            Text(stringResource(if (isRecording) R.string.library_stop_record
                                                else R.string.library_record))
                        }
                        Text(stringResource(R.string.generated_quran_note),
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The empty message replaces the list entirely; rows are keyed by asset id so their
            // state stays attached to the right asset when the list changes.
            if (assets.isEmpty()) item { Text(stringResource(R.string.library_empty), modifier = Modifier.padding(8.dp)) }
            else items(assets, key = { it.id }) { asset ->
                ListItem(
                    leadingContent = { StatusBadge(categoryLabel(asset.category)) },
                    headlineContent = { Text(asset.name) },
                    supportingContent = {
                        Text(buildString {
                            // Integer division truncates, so 2500 ms shows as 2 seconds; a
                            // duration of zero or less selects the unknown-length string instead.
                            append(stringResource(if (asset.durationMs > 0)
                                R.string.length_seconds else R.string.length_unknown, asset.durationMs / 1000))
                            // Flagged assets also get the errorContainer background below, so the
                            // reason text and the tint appear together.
                            if (asset.needsAttention) append(" · ${asset.attentionReason}")
                        })
                    },
                    trailingContent = { Row {
                        IconButton({ model.preview(asset) }) {
                            Icon(Icons.Default.PlayArrow, stringResource(R.string.library_preview))
                        }
                        // Only user uploads or recordings can be deleted; every other asset offers
                        // preview alone.
                        if (asset.isUserUploadOrRecording) {
                            // Tapping sets the pending target instead of deleting, which opens the
                            // confirmation dialog further down.
                            IconButton({ deleteTarget = asset }) {
                                Icon(Icons.Default.Delete, stringResource(R.string.delete_audio))
                            }
                        }
                    } },
                    colors = if (asset.needsAttention)
                        ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.errorContainer)
                    else ListItemDefaults.colors(),
                )
            }
            item { Spacer(Modifier.height(16.dp)) }
        }
    }

    // The name state is remembered inside this branch, so it is discarded when the dialog closes
    // and starts empty the next time it opens.
    if (showNameDialog) {
        var name by remember { mutableStateOf("") }
        // Tapping outside or pressing back is treated like Cancel and discards the recording; Save
        // passes the name exactly as typed, which may be empty.
        AlertDialog(
            onDismissRequest = { showNameDialog = false; model.cancelRecording() },
            confirmButton = {
                TextButton({ model.stopRecording(name); showNameDialog = false }) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = {
                TextButton({ model.cancelRecording(); showNameDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.library_recording_name)) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
        )
    }

    // The dialog holds the captured target, so confirming deletes that asset even if the list has
    // changed since; both buttons and dismissal clear the target to close it.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = { TextButton({ model.delete(target); deleteTarget = null }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton({ deleteTarget = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_audio_question)) },
            text = { Text(target.name) },
        )
    }
}
