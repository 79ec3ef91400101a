/*
 * Shows a section's smart devices as a scrolling list of cards, built from the view model's device
 * list and its map of command results. When the device list is empty, a centred hint takes the
 * place of the list. Curtain and light cards get buttons. Each button's action object forwards to
 * the view model's curtain or light command for that card's device. Cards of any other category
 * show a label but no controls.
 */
package com.lorrozo.app.ui.tuya

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * قسم الأجهزة الذكية (Tuya).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TuyaScreen(
    onBack: () -> Unit,
    model: TuyaViewModel = hiltViewModel(),
) {
    // Both flows are collected only while the screen's lifecycle is at least started, and each new
    // emission recomposes the cards.
    val devices by model.devices.collectAsStateWithLifecycle()
    // Keyed by device id, so each card looks up its own entry in the same map.
    val results by model.results.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowForward, "رجوع") } },
            )
        },
    ) { padding ->
        if (devices.isEmpty()) {
            Box(
                Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "لا توجد أجهزة ذكية لهذا القسم.\nأضِفها من لوحة المدرسة، وستظهر هنا بعد المزامنة.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Returning here keeps the list out of the body, so an empty device list shows only
            // the hint.
            return@Scaffold
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The device id is the item key, so cards keep their state when devices are added or
            // reordered. Ids must be unique, because duplicate keys make the lazy list throw.
            items(devices, key = { it.id }) { d ->
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(d.name, style = MaterialTheme.typography.titleMedium)
                        // The raw category string is turned into a label here, while the same raw
                        // string chooses the buttons below.
                        Text(categoryLabel(d.category), style = MaterialTheme.typography.bodyMedium)
                        // Last command result reported for this device, if any.
                        results[d.id]?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Only the exact strings curtain and light get buttons; any other
                            // category, such as sensor or lock, leaves this row empty.
                            when (d.category) {
                                "curtain" -> {
                                    // Each action object holds the view model and this card's
                                    // device, so a tap always commands the device shown on the
                                    // card.
                                    Button(onClick = CurtainOpenAction(model, d)) { Text("فتح") }
                                    Button(onClick = CurtainStopAction(model, d)) { Text("إيقاف") }
                                    Button(onClick = CurtainCloseAction(model, d)) { Text("إغلاق") }
                                }
                                "light" -> {
                                    Button(onClick = LightOnAction(model, d)) { Text("تشغيل") }
                                    Button(onClick = LightOffAction(model, d)) { Text("إطفاء") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Matching is exact and case sensitive, so an unknown or differently cased value such as Curtain
 * falls through to the generic label.
 */
private fun categoryLabel(c: String): String = when (c) {
    "sensor" -> "حسّاس"
    "switch" -> "مفتاح"
    "lock" -> "قفل"
    "light" -> "إنارة"
    "panel" -> "لوحة تحكم"
    "thermostat" -> "منظّم حرارة"
    "curtain" -> "ستارة"
    else -> "جهاز"
}
