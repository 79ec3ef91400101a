/*
 * Compose screen for viewing today's prayer times and editing the stored prayer settings: the
 * on/off switch, latitude, longitude, silence minutes, calculation method, per-prayer adhan flags
 * and adhan sound. Settings arrive from the view model's flow, and every edit goes through push,
 * which merges the text buffers into a copy of the current settings and hands it to model.save.
 * The three text fields edit local buffers, which are saved only when a field loses focus, and are
 * refilled from the stored values whenever those values change. The location button asks for
 * fine-location permission only if it is not yet granted, then fills both coordinate buffers from
 * model.fetchLocation and saves.
 */
package com.lorrozo.app.ui.prayer

import android.Manifest
import android.content.pm.PackageManager
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.data.PrayerOccurrence
import com.lorrozo.app.data.PrayerRepository
import com.lorrozo.app.data.db.PrayerSettingsEntity
import com.lorrozo.app.domain.BuiltInSounds
import java.util.Locale

/**
 * Takes its view model from Hilt by default, so callers normally pass only the back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrayerScreen(
    onBack: () -> Unit,
    model: PrayerViewModel = hiltViewModel(),
) {
    val ctx = LocalContext.current
    // Each new emission recomposes the screen, and the lambdas below capture the settings value
    // from that pass.
    val settings by model.settings.collectAsStateWithLifecycle()

    // Local input buffers, pushed to the view model when a field loses focus.
    var latInput by remember { mutableStateOf("") }
    var lngInput by remember { mutableStateOf("") }
    // Holds only digits, at most three, because the field below filters its input.
    var silenceInput by remember { mutableStateOf("") }
    
    // Runs on first composition and again whenever any of the three stored values changes,
    // replacing all three buffers at once. If a typed value does not parse, push keeps the stored
    // value, so these keys stay the same and the unparsed text remains in its field.
    LaunchedEffect(settings.latitude, settings.longitude, settings.silenceAfterMin) {
        latInput = settings.latitude.toString()
        lngInput = settings.longitude.toString()
        silenceInput = settings.silenceAfterMin.toString()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.prayer_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Also passes the current text buffers, so flipping the switch saves any parseable
                // coordinates or minutes typed but not yet saved.
                Switch(
                    checked = settings.enabled,
                    onCheckedChange = { push(model, latInput, lngInput, silenceInput, settings.copy(enabled = it)) },
                )
                Spacer(Modifier.width(12.dp))
                Text(stringResource(R.string.prayer_enable), style = MaterialTheme.typography.titleLarge)
            }

            // Recomputed on every recomposition from the current settings. An empty result hides
            // the times card entirely.
            val today = model.todayTimes(settings)
            if (today.isNotEmpty()) {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        today.forEach { t ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    t.nameAr,
                                    style = MaterialTheme.typography.bodyLarge,
                                    modifier = Modifier.weight(1f),
                                )
                                // Fixed 24-hour pattern, so an instant at 5:07 PM local time shows
                                // as "17:07" whatever the device's 12/24-hour preference.
                                Text(
                                    DateFormat.format("HH:mm", t.epochMillis).toString(),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
            }

            // Latitude / longitude / silence fields, saved when a field loses focus.
            var focusLat by remember { mutableStateOf(false) }
            // Each flag records that its field has actually held focus. onFocusChanged also
            // reports an unfocused state when the field is first laid out, and without the flag
            // that report would trigger a save.
            var focusLng by remember { mutableStateOf(false) }
            var focusSilence by remember { mutableStateOf(false) }
            
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = latInput, onValueChange = { latInput = it },
                    label = { Text("خط العرض (Latitude)") }, singleLine = true,
                    modifier = Modifier.weight(1f).onFocusChanged {
                        // A save happens only on the change from focused to unfocused. Moving
                        // focus from latitude to longitude saves once, then marks longitude as
                        // focused.
                        if (it.isFocused) focusLat = true
                        else if (focusLat) { focusLat = false; push(model, latInput, lngInput, silenceInput, settings) }
                    },
                )
                OutlinedTextField(
                    value = lngInput, onValueChange = { lngInput = it },
                    label = { Text("خط الطول (Longitude)") }, singleLine = true,
                    modifier = Modifier.weight(1f).onFocusChanged {
                        if (it.isFocused) focusLng = true
                        else if (focusLng) { focusLng = false; push(model, latInput, lngInput, silenceInput, settings) }
                    },
                )
                // Non-digits are dropped before truncation, so typing or pasting "12a45" gives
                // "124". The value therefore stays between 0 and 999, and an empty field keeps the
                // stored minutes when saved.
                OutlinedTextField(
                    value = silenceInput, onValueChange = { silenceInput = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text("هدوء (دقائق)") }, singleLine = true,
                    modifier = Modifier.weight(1f).onFocusChanged {
                        if (it.isFocused) focusSilence = true
                        else if (focusSilence) { focusSilence = false; push(model, latInput, lngInput, silenceInput, settings) }
                    },
                )
            }

            // Fills latitude/longitude from the device location, asking for the permission first if needed.
            val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    // Reached only after the user grants the permission in the system dialog. A
                    // denial leaves the fields and settings unchanged.
                    model.fetchLocation { lat, lng ->
                        latInput = String.format(Locale.US, "%.4f", lat)
                        lngInput = String.format(Locale.US, "%.4f", lng)
                        push(model, latInput, lngInput, silenceInput, settings)
                    }
                }
            }
            // An already granted permission skips the dialog and fetches directly. Otherwise the
            // launcher above handles both the request and the fetch.
            FilledTonalButton(
                onClick = {
                    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        model.fetchLocation { lat, lng ->
                            latInput = String.format(Locale.US, "%.4f", lat)
                            lngInput = String.format(Locale.US, "%.4f", lng)
                            push(model, latInput, lngInput, silenceInput, settings)
                        }
                    } else {
                        locationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                },
            ) {
                Text("استخدام موقعي")
            }

            // Calculation-method selector, split over two rows.
            Text(stringResource(R.string.prayer_method), style = MaterialTheme.typography.titleLarge)
            // The first four entries of METHODS go on this row and any remaining entries go on the
            // second, so the chips fit the screen width.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                PrayerRepository.METHODS.take(4).forEach { m ->
                    FilterChip(
                        selected = settings.method == m,
                        onClick = { push(model, latInput, lngInput, silenceInput, settings.copy(method = m)) },
                        label = { Text(methodLabel(m), maxLines = 1, fontSize = 13.sp) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                PrayerRepository.METHODS.drop(4).forEach { m ->
                    FilterChip(
                        selected = settings.method == m,
                        onClick = { push(model, latInput, lngInput, silenceInput, settings.copy(method = m)) },
                        label = { Text(methodLabel(m), maxLines = 1, fontSize = 13.sp) },
                    )
                }
            }

            Text(stringResource(R.string.prayer_adhan_per_prayer), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Bit i of adhanEnabledMask belongs to the prayer at index i of the name list. A
                // mask of 0b10110 marks indexes 1, 2 and 4 as on.
                PrayerOccurrence.PRAYER_NAMES_AR.forEachIndexed { i, name ->
                    val on = settings.adhanEnabledMask and (1 shl i) != 0
                    // Tapping flips only this chip's bit. With a mask of 5 (0b101), tapping index
                    // 1 saves 7 and tapping index 2 saves 1.
                    FilterChip(
                        selected = on,
                        onClick = {
                            val newMask = settings.adhanEnabledMask xor (1 shl i)
                            push(model, latInput, lngInput, silenceInput, settings.copy(adhanEnabledMask = newMask))
                        },
                        label = { Text(name, fontSize = 14.sp) },
                    )
                }
            }

            Text(stringResource(R.string.prayer_adhan_sound), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A chip is selected by key equality, so a stored key that matches no built-in
                // sound leaves every chip unselected.
                BuiltInSounds.all.forEach { sound ->
                    FilterChip(
                        selected = settings.adhanSoundKey == sound.key,
                        onClick = { push(model, latInput, lngInput, silenceInput, settings.copy(adhanSoundKey = sound.key)) },
                        label = { Text(sound.nameAr, maxLines = 1, fontSize = 14.sp) },
                    )
                }
            }
            Text(
                stringResource(R.string.prayer_adhan_sound_hint),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Adds empty space below the last item so it is not flush with the bottom edge when
            // scrolled to the end.
            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }
}

/** Saves [settings] with the parsed text inputs, keeping the stored value where an input doesn't parse. */
private fun push(
    model: PrayerViewModel,
    lat: String,
    lng: String,
    silence: String,
    settings: PrayerSettingsEntity,
) {
    // Each field falls back separately. For example, lat "abc", lng "39.8" and silence "" save the
    // old latitude, longitude 39.8 and the old silence minutes. All other fields come from the
    // passed settings, which is the copy captured when the caller's lambda was composed.
    model.save(settings.copy(
        latitude = lat.toDoubleOrNull() ?: settings.latitude,
        longitude = lng.toDoubleOrNull() ?: settings.longitude,
        silenceAfterMin = silence.toIntOrNull() ?: settings.silenceAfterMin,
    ))
}

/** Arabic label for a calculation method; unknown keys are shown as they are. */
private fun methodLabel(m: String): String = when (m) {
    "MUSLIM_WORLD_LEAGUE" -> "رابطة العالم"
    "EGYPTIAN" -> "المصرية"
    "KARACHI" -> "كراتشي"
    "UMM_AL_QURA" -> "أم القرى"
    "DUBAI" -> "دبي"
    "QATAR" -> "قطر"
    "KUWAIT" -> "الكويت"
    else -> m
}
