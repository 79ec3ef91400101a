/*
 * Draws the sound library screen from state that the caller owns and passes in through the
 * constructor. Category chips write the chosen category into selectedCategory, and the list below
 * reads the same value, so picking a chip also changes which assets are shown. The import and
 * record buttons only start launchers, call the view model or raise the name-dialog flag. All
 * results come back through the caller's launchers and state holders.
 */
package com.lorrozo.app.ui.library

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorrozo.app.R
import com.lorrozo.app.data.SoundCategories
import com.lorrozo.app.data.db.SoundAssetEntity

/**
 * Holds no state of its own: each constructor field is a launcher, a view model or a Compose state
 * holder owned by the caller, so reads in invoke recompose when the caller's state changes.
 */
internal class SoundLibraryScreenContent(
    private val viewModel: SoundLibraryViewModel,
    private val selectedCategory: MutableState<String>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val context: Context,
    private val micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isRecording: State<Boolean>,
    private val showNameDialog: MutableState<Boolean>,
    private val assets: State<List<SoundAssetEntity>>,
    private val deleteTarget: MutableState<SoundAssetEntity?>
) {
    /**
     * Called like a composable with the outer scaffold's padding, which is applied before the
     * extra 24 dp side padding.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip shows as selected only when its string equals selectedCategory exactly,
                // so at most one chip is highlighted at a time.
                SoundCategories.all.forEach { cat ->
                    FilterChip(
                        selected = selectedCategory.value == cat,
                        onClick = { selectedCategory.value = cat },
                        label = { SoundCategoryLabel(cat) }
                    )
                }
            }

            // Import + record buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Asks the system document picker for any audio MIME type; the chosen Uri, or null
                // if cancelled, goes to the caller's launcher callback.
                FilledTonalButton(onClick = { importLauncher.launch(arrayOf("audio/*")) }) {
                    ImportButtonLabel()
                }
                if (!isRecording.value) {
                    // Recording starts on this click only if RECORD_AUDIO is already granted;
                    // otherwise the click only launches the permission request, and whatever
                    // happens after a grant depends on the launcher's callback.
                    FilledTonalButton(onClick = {
                        val hasPermission = ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        if (hasPermission) viewModel.startRecording()
                        else micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }) {
                        RecordButtonLabel()
                    }
                } else {
                    // This only raises showNameDialog; nothing in this click stops the recording
                    // or changes isRecording.
                    FilledTonalButton(onClick = {
                        showNameDialog.value = true
                    }) {
                        StopButtonLabel()
                    }
                    Text(
                        stringResource(R.string.library_recording),
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            // The filter uses exact string equality, so an asset whose category matches no entry
            // in SoundCategories.all is never listed under any chip.
            val filteredAssets = assets.value.filter { it.category == selectedCategory.value }

            // On an empty result this message appears, and the LazyColumn below is still composed
            // with no rows.
            if (filteredAssets.isEmpty()) {
                Text(
                    stringResource(R.string.library_empty),
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by asset id, so Compose keeps each row's state when the list is
                // filtered or reordered; Compose throws if two assets share an id.
                items(filteredAssets, key = { it.id }) {
                    SoundAssetItem(
                        asset = it,
                        viewModel = viewModel,
                        deleteTarget = deleteTarget
                    )
                }
            }
        }
    }
}
