/*
 * Builds the settings screen as one scrolling list: a system health summary, navigation cards to
 * four sub-screens, PIN buttons, a local API switch, backup export and import, and an about card.
 * SettingsScreen collects the view model's flows as lifecycle-aware state and passes plain values
 * into private card composables. User actions go back as view model calls or as the navigation
 * callbacks the caller supplies. Backup files are picked through system document pickers, and a
 * result reaches the view model only when a Uri comes back. A single nullable role drives the PIN
 * dialog, so only one PIN dialog can be open at a time.
 */
package com.lorrozo.app.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.BuildConfig
import com.lorrozo.app.R
import com.lorrozo.app.data.Role
import com.lorrozo.app.data.SystemHealth
import com.lorrozo.app.data.cloud.CloudState
import com.lorrozo.app.ui.license.DEFAULT_SERVER_URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The four on* callbacks only navigate and do no work here. The view model defaults to the
 * Hilt-provided instance for the current owner unless a caller passes one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenPrayer: () -> Unit,
    onOpenDevices: () -> Unit,
    onOpenExceptions: () -> Unit,
    onOpenLogs: () -> Unit,
    model: SettingsViewModel = hiltViewModel()
) {
    // Each value recomposes the screen when its flow emits, and collection pauses while the
    // lifecycle is below STARTED, so the screen shows the view model's current state instead of
    // keeping its own copies.
    val hasPin by model.hasAdminPin.collectAsStateWithLifecycle()
    val apiEnabled by model.apiEnabled.collectAsStateWithLifecycle()
    val apiKey by model.apiKey.collectAsStateWithLifecycle()
    val backupMessage by model.backupMessage.collectAsStateWithLifecycle()
    val health by model.health.collectAsStateWithLifecycle()
    val cloudState by model.cloudState.collectAsStateWithLifecycle()
    val cloudMessage by model.cloudMessage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Null hides the PIN dialog, and ADMIN or OPERATOR opens it for that role. The value is
    // remembered but not saved, so it resets to null if the composition is recreated.
    var pinDialog by remember { mutableStateOf<Role?>(null) }
    // The create-document picker returns the chosen Uri, or null if the user backs out. Only a
    // non-null Uri reaches exportBackup, so cancelling does nothing.
    val exportBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> uri?.let(model::exportBackup) }
    // Import follows the same pattern: the open-document picker is filtered by the MIME types
    // given at launch, and a null result is ignored.
    val importBackup = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let(model::importBackup) }

    // The Scaffold padding becomes the list's contentPadding, so the first item starts below the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.action_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            contentPadding = padding,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            // The refresh button only calls refreshHealth, and the card redraws when the health
            // flow emits a new value.
            item { SystemHealthCard(health = health, onRefresh = model::refreshHealth) }
            item { NavCard(stringResource(R.string.prayer_sync), onOpenPrayer) }
            item { NavCard(stringResource(R.string.devices_title), onOpenDevices) }
            item { NavCard(stringResource(R.string.exceptions_title), onOpenExceptions) }
            item { NavCard(stringResource(R.string.logs_title), onOpenLogs) }
            item { Text(stringResource(R.string.settings_pin_clear_hint)) }
            // The label switches between change and set depending on hasPin, but both labels open
            // the same dialog for Role.ADMIN.
            item {
                Button(
                    onClick = { pinDialog = Role.ADMIN },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        if (hasPin) stringResource(R.string.settings_change_admin_pin)
                        else stringResource(R.string.settings_admin_pin)
                    )
                }
            }
            // This label always reads as set, because no flag for an existing operator PIN is
            // collected here.
            item {
                OutlinedButton(
                    onClick = { pinDialog = Role.OPERATOR },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.settings_operator_pin))
                }
            }
            item {
                Card {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Text(
                            stringResource(R.string.settings_api),
                            style = MaterialTheme.typography.headlineMedium
                        )
                        // The switch is bound to the collected apiEnabled, so toggling it calls
                        // setApiEnabled, and the switch moves only once the flow emits the new
                        // value.
                        Switch(checked = apiEnabled, onCheckedChange = model::setApiEnabled)
                        // The key is shown in monospace only while the API is enabled, inserted as
                        // the string resource's argument.
                        if (apiEnabled) {
                            Text(
                                stringResource(R.string.settings_api_key, apiKey ?: "—"),
                                fontFamily = FontFamily.Monospace
                            )
                            // A new key replaces the old one at once; clients holding the old key
                            // are refused from then on.
                            TextButton(onClick = model::regenerateApiKey) {
                                Text(stringResource(R.string.settings_api_regen))
                            }
                        }
                    }
                }
            }
            item {
                CloudCard(
                    state = cloudState,
                    message = cloudMessage,
                    onActivate = model::activateCloud,
                    onSyncNow = model::syncNow,
                    onUnlink = model::unlinkCloud
                )
            }
            item {
                Card {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.padding(16.dp)
                    ) {
                        Text(
                            stringResource(R.string.settings_backup),
                            style = MaterialTheme.typography.headlineMedium
                        )
                        // The string given to launch is only the file name the picker suggests,
                        // and the user may change it.
                        Button(
                            onClick = { exportBackup.launch("LorroZo-backup.zip") },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(stringResource(R.string.settings_backup_export))
                        }
                        // OpenDocument takes an array of MIME types, and only zip files are
                        // offered here.
                        OutlinedButton(
                            onClick = { importBackup.launch(arrayOf("application/zip")) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(stringResource(R.string.settings_backup_import))
                        }
                        // Status text from the last export or import appears under the buttons,
                        // and null shows nothing.
                        backupMessage?.let { message ->
                            Text(message)
                        }
                    }
                }
            }
            item { AboutCard() }
            // This spacer leaves room below the last card when the list is scrolled to the end.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }

    // While a role is set, the dialog title follows that role. On save, the captured role and the
    // entered PIN, which may be null, go to setPin, and then the dialog closes. Dismissing only
    // closes it.
    pinDialog?.let { role ->
        val title = stringResource(if (role == Role.ADMIN) R.string.settings_admin_pin else R.string.settings_operator_pin)
        PinSetDialog(title = title, onDismiss = { pinDialog = null }, onSave = { pin ->
            model.setPin(role, pin)
            pinDialog = null
        })
    }
}

/**
 * The school cloud link. Unlinked, it asks for the server URL and activation code; linked, it shows
 * the school, plan, end date and last sync, with sync now and unlink. The last action's message
 * (pending, done or the error) appears at the bottom.
 */
@Composable
private fun CloudCard(
    state: CloudState,
    message: String?,
    onActivate: (String, String) -> Unit,
    onSyncNow: () -> Unit,
    onUnlink: () -> Unit
) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(16.dp).fillMaxWidth()) {
            Text(stringResource(R.string.cloud_title), style = MaterialTheme.typography.headlineMedium)
            if (state.linked) {
                Text(stringResource(R.string.cloud_linked, state.schoolName.ifBlank { state.serverUrl }), style = MaterialTheme.typography.titleMedium)
                if (state.plan.isNotBlank()) Text(stringResource(R.string.cloud_plan, state.plan))
                state.subscriptionUntil?.let { Text(stringResource(R.string.cloud_until, it)) }
                Text(stringResource(R.string.cloud_last_sync, state.lastSyncAt.takeIf { it > 0 }?.let {
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                } ?: "—"))
                state.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onSyncNow) { Text(stringResource(R.string.cloud_sync_now)) }
                    OutlinedButton(onClick = onUnlink) { Text(stringResource(R.string.cloud_unlink)) }
                }
            } else {
                Text(stringResource(R.string.cloud_not_linked), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.cloud_hint), style = MaterialTheme.typography.bodyMedium)
                var serverUrl by remember { mutableStateOf(DEFAULT_SERVER_URL) }
                var code by remember { mutableStateOf("") }
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it.trim() },
                    label = { Text(stringResource(R.string.cloud_server_url)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase() },
                    label = { Text(stringResource(R.string.cloud_code)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { onActivate(serverUrl, code) },
                    enabled = serverUrl.isNotBlank() && code.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.cloud_link))
                }
            }
            message?.let { Text(it) }
        }
    }
}

/**
 * Turns a SystemHealth snapshot into a summary label, a fixed set of fact rows and extra
 * error-coloured warnings. A missing value shows a dash instead of hiding its row.
 */
@Composable
private fun SystemHealthCard(health: SystemHealth, onRefresh: () -> Unit) {
    // Only hasCriticalIssue picks the summary label and its colour, while the warnings below are
    // checked separately from individual fields.
    val failure = health.hasCriticalIssue
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.health_title), style = MaterialTheme.typography.headlineMedium, modifier = Modifier.weight(1f))
                Text(
                    stringResource(if (failure) R.string.health_attention else R.string.health_ok),
                    color = if (failure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(onClick = onRefresh) { Text(stringResource(R.string.health_refresh)) }
            }
            // Epoch millis are shown in the device time zone as month-day and 24-hour time with no
            // year, so 07:45 local time on 3 March reads 03-03 07:45.
            Text(stringResource(R.string.health_next_alarm, health.nextAlarmAt?.let {
                Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            } ?: "—"))
            // When executedAt is null the time falls back to plannedAt, and the status follows
            // after a dot. With no last execution at all, a dash is shown.
            health.lastExecution?.let {
                val time = Instant.ofEpochMilli(it.executedAt ?: it.plannedAt)
                    .atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                Text(stringResource(R.string.health_last_execution, "$time · ${it.status}"))
            } ?: Text(stringResource(R.string.health_last_execution, "—"))
            // An unknown battery level shows a dash, and the second argument is a lightning glyph
            // only while charging.
            Text(stringResource(R.string.health_battery, health.batteryPercent?.toString() ?: "—", if (health.charging) "⚡" else ""))
            // A total of zero or less shows a dash. Otherwise both values are cut to whole units
            // of 1024 × 1024 bytes by integer division, so 5,500,000 free bytes becomes 5371 and
            // then 5 MB.
            val storage = if (health.totalBytes <= 0) "—"
            else "${health.freeBytes / 1024 / 1024} MB / ${health.totalBytes / 1024 / 1024} MB"
            Text(stringResource(R.string.health_storage, storage))
            Text(stringResource(R.string.health_network, stringResource(if (health.online) R.string.health_online else R.string.health_offline)))
            // A last-sync time of zero or less is treated as never synced and shows a dash.
            Text(stringResource(R.string.health_last_sync, health.lastSyncAt.takeIf { it > 0 }?.let {
                Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
            } ?: "—"))
            // Each warning is tested independently, so several can show at once.
            if (!health.exactAlarmAvailable) Text(stringResource(R.string.health_exact_alarm_problem), color = MaterialTheme.colorScheme.error)
            if (!health.batteryOptimizationIgnored) Text(stringResource(R.string.health_battery_problem), color = MaterialTheme.colorScheme.error)
            // A missing next alarm is flagged only when a schedule is active; without an active
            // schedule it shows nothing.
            if (health.hasActiveSchedule && health.nextAlarmAt == null) Text(stringResource(R.string.health_scheduler_problem), color = MaterialTheme.colorScheme.error)
            if (health.lowStorage) Text(stringResource(R.string.health_storage_problem), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Shows the title, version and credit line, plus three buttons that each open a fixed link in
 * another app.
 */
@Composable
private fun AboutCard() {
    val context = LocalContext.current
    // ACTION_VIEW lets the system choose the app for the link, and NEW_TASK allows starting from a
    // context that may not be an Activity. runCatching discards any failure, such as no app able
    // to handle the link, so the tap then does nothing.
    fun open(uri: String) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(16.dp).fillMaxWidth()) {
            Text(stringResource(R.string.about_title), style = MaterialTheme.typography.headlineMedium)
            // The version is the build's own BuildConfig value, not read from the installed
            // package.
            Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME), style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The mark is decorative with no content description, and it is tinted at 60%
                // opacity, slightly fainter than the 70% credit text beside it.
                Icon(
                    painterResource(R.drawable.ic_wajhat_mark),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    modifier = Modifier.height(18.dp).width(34.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.about_by),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // These button labels are fixed literals, not string resources, so they do not change
            // with the app's locale.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { open("https://lorrozo.example/privacy.html") }) { Text("الخصوصية") }
                TextButton(onClick = { open("https://lorrozo.example/terms.html") }) { Text("الشروط") }
                TextButton(onClick = { open("https://wa.me/10000000000") }) { Text("الدعم الفني") }
            }
        }
    }
}

/**
 * The whole card is clickable, and the title's weight pushes the arrow to the far edge.
 */
@Composable
private fun NavCard(title: String, onClick: () -> Unit) {
    Card(onClick = onClick) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
        }
    }
}

/**
 * Collects a new PIN and reports it through onSave. The entered text is remembered inside the
 * dialog, so it starts empty each time the dialog enters the composition.
 */
@Composable
private fun PinSetDialog(
    title: String,
    onDismiss: () -> Unit,
    onSave: (String?) -> Unit
) {
    var value by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // Fewer than four digits is passed on as null.
            TextButton(onClick = { onSave(value.takeIf { it.length >= 4 }) }) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every edit removes non-digits and keeps the first six, so pasting 12a3456789
                // leaves 123456. Combined with the save rule, only PINs of four to six digits are
                // passed on as text.
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.filter(Char::isDigit).take(6) },
                    label = { Text(stringResource(R.string.settings_pin_label)) },
                    singleLine = true
                )
                // The same hint also appears in the main list above the PIN buttons.
                Text(
                    stringResource(R.string.settings_pin_clear_hint),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    )
}
