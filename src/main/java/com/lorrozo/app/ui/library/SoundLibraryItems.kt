package com.lorrozo.app.ui.library

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lorrozo.app.R
import com.lorrozo.app.data.db.SoundAssetEntity

/** Small rounded label, e.g. an asset's category. */
@Composable
fun StatusBadge(text: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun SoundCategoryLabel(category: String) { Text(categoryLabel(category)) }

@Composable
fun ImportButtonLabel() { Text(stringResource(R.string.library_import)) }

@Composable
fun RecordButtonLabel() { Text(stringResource(R.string.library_record)) }

@Composable
fun StopButtonLabel() { Text(stringResource(R.string.library_stop_record)) }

/**
 * One library row: preview always, delete only for user uploads and recordings. The delete tap
 * only stores the target; the caller's dialog asks for confirmation.
 */
@Composable
fun SoundAssetItem(
    asset: SoundAssetEntity,
    viewModel: SoundLibraryViewModel,
    deleteTarget: MutableState<SoundAssetEntity?>,
) {
    ListItem(
        leadingContent = { StatusBadge(categoryLabel(asset.category)) },
        headlineContent = { Text(asset.name) },
        supportingContent = {
            Text(if (asset.needsAttention) asset.attentionReason
                 else stringResource(if (asset.durationMs > 0) R.string.length_seconds else R.string.length_unknown,
                                     asset.durationMs / 1000))
        },
        trailingContent = {
            Row {
                IconButton({ viewModel.preview(asset) }) {
                    Icon(Icons.Default.PlayArrow, stringResource(R.string.library_preview))
                }
                if (asset.isUserUploadOrRecording) {
                    IconButton({ deleteTarget.value = asset }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.delete_audio))
                    }
                }
            }
        },
        colors = if (asset.needsAttention)
            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.errorContainer)
        else ListItemDefaults.colors(),
    )
}
