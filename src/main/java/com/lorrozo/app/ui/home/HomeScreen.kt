/*
 * The kiosk's main screen: the live clock, the event in progress with its time left, the next
 * event and the next bells of today, today's prayer times, and the school name or an expired
 * subscription notice. Below them sit the manual actions (bell now, mute, stop sound) and the
 * buttons that open the other sections; the caller decides which of those ask for a PIN.
 */
package com.lorrozo.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorrozo.app.R
import com.lorrozo.app.domain.Occurrence
import java.time.Duration
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Each formatter uses the standard decimal style, so hours, minutes and seconds print in ASCII
 * digits in any locale; HH is the 24-hour clock, 00 to 23.
 */
private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")
/**
 * Year, month and day with zero padding, read from the same now as the clock.
 */
private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
private val HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The five navigation callbacks are wired only to the buttons at the bottom; everything else comes
 * from HomeViewModel, and each tap in the action row is a method reference into it.
 */
@Composable
fun HomeScreen(
    onSchedules: () -> Unit,
    onAnnounce: () -> Unit,
    onLibrary: () -> Unit,
    onSettings: () -> Unit,
    onTuya: () -> Unit,
    model: HomeViewModel = hiltViewModel(),
) {
    // One snapshot carries now and the event fields; every countdown below is measured against
    // that same now, so the clock and the times left move together.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Null while the subscription is valid; any other value is printed after the expired notice.
    val expired by model.subscriptionExpired.collectAsStateWithLifecycle()
    // A null name falls back to the app name.
    val schoolName by model.schoolName.collectAsStateWithLifecycle()
    // An empty list hides the prayer card.
    val prayerTimes by model.prayerTimes.collectAsStateWithLifecycle()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // An expired subscription takes the banner's place above everything else.
        expired?.let { date ->
            Text(
                "${stringResource(R.string.subscription_expired)} — $date",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.error).padding(12.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(schoolName ?: stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
                // With an active schedule this reads its name, a dot and the event count formatted
                // through schedule_events_count; a null name shows the no-active-schedule text
                // instead.
                Text(
                    state.activeScheduleName?.let { "$it · " + stringResource(R.string.schedule_events_count, state.eventCount) }
                        ?: stringResource(R.string.home_no_active_schedule),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(state.now.format(CLOCK), style = MaterialTheme.typography.displayMedium)
                Text(state.now.format(DATE), style = MaterialTheme.typography.bodyLarge)
            }
        }

        // The event in progress, with its end, time left and elapsed share; hidden between events.
        state.currentEvent?.let { current ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.home_current_event), style = MaterialTheme.typography.titleMedium)
                    // The start comes from the occurrence and the end from currentEventEnd;
                    // without an end only the name is shown, e.g. "Recess" rather than "Recess ·
                    // 10:00 – 10:20".
                    Text(
                        current.event.name + (state.currentEventEnd?.let { " · ${current.dateTime.format(HOUR_MINUTE)} – ${it.format(HOUR_MINUTE)}" } ?: ""),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // A null remaining hides the line; a non-null one goes through formatDuration.
                    state.remaining?.let {
                        Text("${stringResource(R.string.home_remaining)}: ${formatDuration(it)}", style = MaterialTheme.typography.titleLarge)
                    }
                    // The indicator reads the share through a lambda; Material3 treats 0 as empty
                    // and 1 as full.
                    state.currentProgress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.home_next_event), style = MaterialTheme.typography.titleMedium)
                // The next row shows time left as Duration.between(now, start): from 10:15:00 to
                // 10:20:30 that is 5 min 30 s, printed 05:30.
                val next = state.nextEvent
                if (next == null) Text(stringResource(R.string.home_no_next_event), style = MaterialTheme.typography.titleLarge)
                else OccurrenceRow(next, Duration.between(state.now, next.dateTime), big = true)
                // The next bells of today, earliest first (at most three).
                if (state.upcoming.isNotEmpty()) {
                    Text(stringResource(R.string.home_upcoming), style = MaterialTheme.typography.titleMedium)
                    // Upcoming rows pass no duration, so only the name and start time show.
                    state.upcoming.forEach { OccurrenceRow(it, null, big = false) }
                }
            }
        }

        // Today's prayer times, only while the prayer settings are enabled.
        if (prayerTimes.isNotEmpty()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.prayer_sync), style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        // SpaceBetween spreads the prayer columns across the full width; each
                        // column puts the name above its start time.
                        prayerTimes.forEach { p ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(p.nameAr, style = MaterialTheme.typography.bodyLarge)
                                Text(p.dateTime.format(HOUR_MINUTE), style = MaterialTheme.typography.titleLarge)
                            }
                        }
                    }
                }
            }
        }

        // Manual actions; each one goes to the scheduler service.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            Button(onClick = model::bellNow, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.action_bell_now))
            }
            FilledTonalButton(onClick = model::toggleMute, modifier = Modifier.weight(1f)) {
                // The label names what a tap will do: unmute while muted, mute otherwise.
                Text(stringResource(if (state.isMuted) R.string.action_unmute else R.string.action_mute))
            }
            OutlinedButton(onClick = model::stopSound, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.action_stop_sound))
            }
        }
        // Each NavButton takes weight 1, so the five share the row's width equally whatever their
        // label length.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
            NavButton(stringResource(R.string.action_schedules), onSchedules)
            NavButton(stringResource(R.string.action_announce), onAnnounce)
            NavButton(stringResource(R.string.action_library), onLibrary)
            NavButton(stringResource(R.string.action_tuya), onTuya)
            NavButton(stringResource(R.string.action_settings), onSettings)
        }
    }
}

/** One dated event: its name and start time, and the time left until it when [until] is given. */
@Composable
private fun OccurrenceRow(occurrence: Occurrence, until: Duration?, big: Boolean) {
    // big picks the headline style for the next event and bodyLarge for the upcoming list; the
    // countdown text is bodyLarge either way.
    val style = if (big) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.bodyLarge
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(occurrence.event.name, style = style, modifier = Modifier.weight(1f))
        // takeUnless turns a negative duration into null, so a start that has already passed shows
        // no countdown, while zero still prints 00:00. Two trailing spaces separate it from the
        // start time.
        until?.takeUnless { it.isNegative }?.let { Text(formatDuration(it) + "  ", style = MaterialTheme.typography.bodyLarge) }
        Text(occurrence.dateTime.format(HOUR_MINUTE), style = style)
    }
}

/**
 * Declared on RowScope so it can use weight, which means it can only be called inside a Row.
 */
@Composable
private fun RowScope.NavButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) { Text(label, textAlign = TextAlign.Center) }
}

/** h:mm:ss from one hour on, else mm:ss, in Latin digits like the clock; e.g. 754 s reads 12:34. */
private fun formatDuration(d: Duration): String {
    // Duration.seconds drops the fraction, so 59.9 s reads 00:59. From 3600 s on, the hour part
    // appears: 3725 s gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes and 5 seconds left over,
    // printed 1:02:05.
    val s = d.seconds
    return if (s >= 3600) "%d:%02d:%02d".format(Locale.ROOT, s / 3600, s % 3600 / 60, s % 60)
    else "%02d:%02d".format(Locale.ROOT, s / 60, s % 60)
}
