/*
 * Manual announcements: a typed text spoken by text-to-speech, or a library sound, each after an
 * optional delay; a button that stops everything; and a push-to-talk button that stays live while
 * it is held. Every action is a view model call; the screen keeps only the typed text, the delay
 * and the chosen sound.
 */
package com.lorrozo.app.ui.announce

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.audio.TtsManager

/**
 * Draws from four view model flows collected with collectAsStateWithLifecycle, so updates pause
 * while the screen is not at least started. The typed text, delay, chosen sound and the two flags
 * are plain remember state, so they start empty again whenever the screen re-enters composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnnounceScreen(
    onBack: () -> Unit,
    model: AnnounceViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Only the ARABIC_MISSING status changes what is drawn; every other status adds nothing.
    val ttsStatus by model.ttsStatus.collectAsStateWithLifecycle()
    val pttActive by model.isPttActive.collectAsStateWithLifecycle()
    // The waiting line below appears only while this count is above zero.
    val queued by model.queuedCount.collectAsStateWithLifecycle()
    // An empty sound list hides the whole sound card, chips and play button alike.
    val sounds by model.sounds.collectAsStateWithLifecycle()

    var text by remember { mutableStateOf("") }
    // Digits only; an empty field means no delay.
    var delay by remember { mutableStateOf("") }
    // Null until a chip is tapped, which keeps the play button disabled; tapping another chip
    // replaces it, and nothing sets it back to null.
    var soundId by remember { mutableStateOf<Long?>(null) }
    // Set after a text or sound is handed over, so the user sees it was taken.
    var sent by remember { mutableStateOf(false) }
    // Set by the permission result: true after a refusal, back to false only when a later request
    // is granted.
    var micDenied by remember { mutableStateOf(false) }
    // The launcher is remembered across recompositions; its callback gets the user's answer for
    // the single permission asked.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micDenied = !granted
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.announce_title)) },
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
            if (ttsStatus == TtsManager.Status.ARABIC_MISSING) {
                Text(stringResource(R.string.announce_tts_missing), color = MaterialTheme.colorScheme.error)
            }
            // At most three digits, so the delay passed on ranges from 0 to 999; leading zeros are
            // accepted and dropped by the parse.
            OutlinedTextField(
                value = delay,
                onValueChange = { delay = it.filter(Char::isDigit).take(3) },
                label = { Text(stringResource(R.string.announce_delay)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Card {
                Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Any edit clears sent, so the confirmation line never refers to a text the
                    // user has since changed.
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it; sent = false },
                        label = { Text(stringResource(R.string.announce_tts_hint)) },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The delay is parsed here: an empty field gives null and so 0, and "045"
                    // gives 45. The text goes over untrimmed; the button stays disabled while it
                    // is blank, so whitespace alone cannot be sent.
                    Button(
                        onClick = { model.announceTts(text, delay.toIntOrNull() ?: 0); sent = true },
                        enabled = text.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.announce_speak)) }
                }
            }
            // Library sounds as chips; the play button needs one chosen.
            if (sounds.isNotEmpty()) {
                Card {
                    Column(Modifier.padding(16.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Selection is by id only: a chip is selected when its id equals soundId,
                        // and tapping the selected chip again leaves it selected.
                        sounds.forEach { s ->
                            FilterChip(selected = soundId == s.id, onClick = { soundId = s.id }, label = { Text(s.name) })
                        }
                        // The let skips the call and leaves sent unchanged if no sound is chosen,
                        // although the enabled flag already blocks that tap.
                        Button(
                            onClick = { soundId?.let { model.announceSound(it, delay.toIntOrNull() ?: 0); sent = true } },
                            enabled = soundId != null,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.announce_play_sound)) }
                    }
                }
            }
            // Stays visible until the text field is edited; choosing another sound or pressing
            // stop does not clear it.
            if (sent) Text(stringResource(R.string.announce_scheduled), color = MaterialTheme.colorScheme.primary)
            // The count follows the label in parentheses, so a count of 2 reads as the label and
            // then (2).
            if (queued > 0) Text("${stringResource(R.string.announce_queue_waiting)} ($queued)")
            OutlinedButton(onClick = model::stopAll, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.announce_stop))
            }
            // Push-to-talk: live from press to release. Without the microphone permission a press
            // only asks for it.
            Surface(
                color = if (pttActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                shape = MaterialTheme.shapes.large,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .pointerInput(Unit) {
                        // pointerInput is keyed on Unit, so this handler is installed once and
                        // keeps the context, launcher and model it captured then. onPress runs as
                        // a suspending block for each press, which lets it wait for the release.
                        detectTapGestures(onPress = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                // No audio starts on this press; once the permission is granted,
                                // the user has to press again.
                                micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                model.startPtt()
                                // tryAwaitRelease returns false when the press is cancelled rather
                                // than released; the result is ignored, so stopPtt follows in both
                                // cases.
                                tryAwaitRelease()
                                model.stopPtt()
                            }
                        })
                    },
            ) {
                // The label and the surface colour follow the pttActive flow from the view model,
                // not the press itself.
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(if (pttActive) R.string.announce_ptt_live else R.string.announce_ptt_hold),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
            if (micDenied) Text(stringResource(R.string.mic_permission_needed), color = MaterialTheme.colorScheme.error)
        }
    }
}
