/*
 * Lists the stored date exceptions and lets the user add or delete them. ExceptionsScreen collects
 * the exceptions and schedules flows from the view model and renders each exception as a row with
 * a delete button. The floating button sets showNew, which opens ExceptionEditorDialog. The dialog
 * keeps its own draft, checks the typed dates and the type on save, and returns a new
 * ExceptionEntity through onSave; the screen passes it to model.add and closes the dialog. The
 * type is a plain string compared against "HOLIDAY" and "SPECIAL_DAY" in both composables, so both
 * must use the same literals.
 */
package com.lorrozo.app.ui.exceptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.data.db.ExceptionEntity
import com.lorrozo.app.data.db.ScheduleEntity
import java.time.LocalDate

/**
 * إدارة الاستثناءات: عطلة أو يوم خاص يُطبَّق فيه برنامج محدد.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExceptionsScreen(
    onBack: () -> Unit,
    model: ExceptionsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects both flows only while the lifecycle is at least
    // STARTED, and each new emission recomposes the list.
    val exceptions by model.exceptions.collectAsStateWithLifecycle()
    val schedules by model.schedules.collectAsStateWithLifecycle()
    // Held with remember, so whether the dialog is open lasts only as long as this composition.
    var showNew by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.exceptions_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showNew = true },
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Text(stringResource(R.string.exception_new))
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
            // Keying rows by id keeps each row's identity across inserts and deletes; two
            // exceptions with the same id would make LazyColumn throw.
            items(exceptions, key = { it.id }) { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Any type other than "HOLIDAY" gets the special-day label, including
                        // strings neither composable writes.
                        val typeLabel = stringResource(
                            if (item.type == "HOLIDAY") R.string.exception_holiday
                            else R.string.exception_special,
                        )
                        // Equal date strings show a single date; otherwise the start and end dates
                        // are joined with an arrow.
                        val rangeLabel = if (item.dateFrom == item.dateTo) item.dateFrom
                        else "${item.dateFrom} ← ${item.dateTo}"
                        Text(
                            text = "$typeLabel · $rangeLabel",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The schedule list is scanned on every recomposition; if the referenced
                        // schedule is not in the list, the override line is simply left out.
                        val target = schedules.find { it.id == item.overrideScheduleId }
                        if (item.type == "SPECIAL_DAY" && target != null) {
                            Text(
                                text = "${stringResource(R.string.exception_override_schedule)}: ${target.name}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The row is not removed locally; it disappears only when the exceptions flow
                    // emits a list without it.
                    IconButton(onClick = { model.delete(item.id) }) {
                        Icon(Icons.Filled.Delete, stringResource(R.string.delete))
                    }
                }
            }
        }
    }

    // The dialog leaves the composition when showNew turns false, so its remembered draft starts
    // over each time it reopens.
    if (showNew) {
        ExceptionEditorDialog(
            schedules = schedules,
            onDismiss = { showNew = false },
            onSave = {
                model.add(it)
                showNew = false
            },
        )
    }
}

/**
 * Draft editor for one new exception: it writes nothing to storage itself and only calls onSave
 * with a complete entity, or does nothing.
 */
@Composable
private fun ExceptionEditorDialog(
    schedules: List<ScheduleEntity>,
    onDismiss: () -> Unit,
    onSave: (ExceptionEntity) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("HOLIDAY") }
    // LocalDate.toString gives the ISO-8601 form that LocalDate.parse reads back on save; it is
    // recomputed on each recomposition but only seeds the two date fields.
    val today = LocalDate.now().toString()
    var startDate by remember { mutableStateOf(today) }
    var endDate by remember { mutableStateOf(today) }
    // Stays null until a schedule chip is tapped, and keeps its value if the type is switched back
    // to holiday.
    var overrideId by remember { mutableStateOf<Long?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.exception_new)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.exception_name)) },
                    singleLine = true,
                )
                // The two chips behave as a single choice because both read and write the one type
                // variable.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = type == "HOLIDAY",
                        onClick = { type = "HOLIDAY" },
                        label = { Text(stringResource(R.string.exception_holiday)) },
                    )
                    FilterChip(
                        selected = type == "SPECIAL_DAY",
                        onClick = { type = "SPECIAL_DAY" },
                        label = { Text(stringResource(R.string.exception_special)) },
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The dates are free text with no live checking; they are parsed only when
                    // Save is pressed.
                    OutlinedTextField(
                        value = startDate,
                        onValueChange = { startDate = it },
                        label = { Text(stringResource(R.string.exception_from)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = endDate,
                        onValueChange = { endDate = it },
                        label = { Text(stringResource(R.string.exception_to)) },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Schedule chips appear only for a special day; with an empty schedules list none
                // can be selected, so saving a special day can never succeed.
                if (type == "SPECIAL_DAY") {
                    Text(text = stringResource(R.string.exception_override_schedule))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        schedules.forEach { s ->
                            FilterChip(
                                selected = overrideId == s.id,
                                onClick = { overrideId = s.id },
                                label = { Text(s.name) },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val start = runCatching { LocalDate.parse(startDate.trim()) }.getOrNull()
                    val end = runCatching { LocalDate.parse(endDate.trim()) }.getOrNull()
                    if (start != null && end != null && !end.isBefore(start) &&
                        (type == "HOLIDAY" || overrideId != null)
                    ) {
                        // Reached only when both trimmed strings parse as ISO dates, the end is
                        // not before the start (equal dates give a one-day range), and a special
                        // day has a schedule chosen. Otherwise the click does nothing and the
                        // dialog stays open with no message. For example, an end one day before
                        // the start is rejected silently. The override is cleared for holidays
                        // even if a schedule was picked earlier.
                        onSave(
                            ExceptionEntity(
                                type = type,
                                name = title.ifBlank {
                                    // A blank or whitespace-only name is replaced by a default
                                    // name chosen by the type.
                                    if (type == "HOLIDAY") "إجازة" else "يوم خاص"
                                },
                                dateFrom = start.toString(),
                                dateTo = end.toString(),
                                overrideScheduleId = if (type == "SPECIAL_DAY") overrideId else null,
                            ),
                        )
                    }
                },
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}
