/*
 * Sets up the app's single window and its screen flow. On creation the activity keeps the screen
 * lit and asks once per creation for a battery-optimisation exemption. While resumed, it watches
 * the updater for a finished download and opens the installer. It then hands the window to
 * Compose: the theme wraps a licence gate, and the gate wraps the navigation host. In that host,
 * protected routes go through a PIN dialog whose pending target and error flag live in composable
 * state.
 */
package com.lorrozo.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.lorrozo.app.data.cloud.AppUpdater

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.launch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lorrozo.app.data.Role
import com.lorrozo.app.license.LicenseStatus
import com.lorrozo.app.ui.announce.AnnounceScreen
import com.lorrozo.app.ui.devices.DevicesScreen
import com.lorrozo.app.ui.exceptions.ExceptionsScreen
import com.lorrozo.app.ui.home.HomeScreen
import com.lorrozo.app.ui.license.LicenseLockScreen
import com.lorrozo.app.ui.license.LicenseViewModel
import com.lorrozo.app.ui.library.SoundLibraryScreen
import com.lorrozo.app.ui.logs.LogsScreen
import com.lorrozo.app.ui.prayer.PrayerScreen
import com.lorrozo.app.ui.schedules.ScheduleEditorScreen
import com.lorrozo.app.ui.schedules.SchedulesScreen
import com.lorrozo.app.ui.settings.SettingsScreen
import com.lorrozo.app.ui.tuya.TuyaScreen
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.lorrozo.app.R
import com.lorrozo.app.ui.theme.LorroZoTheme
import com.lorrozo.app.ui.theme.ThemeViewModel

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var appUpdater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before the collector below: Hilt fills appUpdater during super.onCreate, and
        // reading the lateinit field earlier would throw.
        super.onCreate(savedInstanceState)
        // أبقِ الشاشة مضاءة.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestBatteryOptimizationExemption()

        // أطلق مُثبّت النظام عند اكتمال التحميل في الواجهة المفتوحة.
        lifecycleScope.launch {
            // Collection starts on every resume and is cancelled on pause, so the installer is
            // only launched while this activity is in the foreground; a download finishing in the
            // background waits for the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Null values are skipped; the file itself is not passed on, launchInstallFrom
                // only receives the activity to start the installer from.
                appUpdater.pendingInstall.collect { file ->
                    if (file != null) appUpdater.launchInstallFrom(this@MainActivity)
                }
            }
        }

        // Runs after the updater collector is registered; the UI does not depend on it, so the
        // order between the two does not matter for rendering.
        setContent { MainActivityContent() }
    }

    /** نطلب استثناء تحسين البطارية إن لم يكن ممنوحاً. */
    @Suppress("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        // Runs on each onCreate, including recreation, but only starts the settings request when
        // the exemption is still missing.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // Any failure to start the system request, such as a device with no activity for this
            // action, is swallowed and the app continues without the exemption.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                )
            }
        }
    }
}

/**
 * The window's content: the app theme, night or day as ThemeViewModel decides, around the licence
 * gate and the navigation it lets through.
 */
@Composable
fun MainActivityContent() {
    // Resolved against the activity here, so the whole tree shares one theme view model and its
    // night flag.
    val themeVm = hiltViewModel<ThemeViewModel>()
    val night by themeVm.isNight.collectAsStateWithLifecycle()
    LorroZoTheme(darkTheme = night) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The gate sits inside the themed Surface, so the lock screen and grace banner use the
            // same night or day colours as the rest of the app.
            LicenseGate { AppNavHost() }
        }
    }
}

/**
 * يعرض شاشة القفل عندما يكون الترخيص مقفلاً، وإلا يعرض المحتوى
 * مع شريط تنبيه خلال فترة السماح.
 */
@Composable
fun LicenseGate(content: @Composable () -> Unit) {
    // status, message and busy are collected separately; a change in any one recomposes only this
    // gate and whatever it shows.
    val vm = hiltViewModel<LicenseViewModel>()
    val status by vm.status.collectAsStateWithLifecycle()
    val message by vm.message.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // When the branch leaves the else case, content() drops out of composition and its remembered
    // state, including the nav controller, is discarded, so unlocking again starts at home.
    when (val st = status) {
        null -> { /* لم يُحمَّل بعد — لا يُعرض شيء */ }
        is LicenseStatus.Locked ->
            LicenseLockScreen(st, message, busy, onActivate = vm::activate, onSyncNow = vm::syncNow)
        else -> {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The banner only appears in the Grace state; other non-locked states show the
                // content alone.
                if (st is LicenseStatus.Grace) {
                    val text = if (st.license != null)
                        // With a licence present the text comes from resources, with daysLeft
                        // passed through toInt for the format argument; without one a fixed
                        // message embeds daysLeft as it stands.
                        stringResource(R.string.license_grace_banner, st.daysLeft.toInt())
                    else
                        "⚠️ بانتظار ترخيص الجهاز من الخادم (${st.daysLeft} يومًا متبقية) — تأكد من اتصال التابلت بالإنترنت."
                    Text(
                        text = text,
                        color = Color.White,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.error)
                            .padding(12.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Placed after the banner so the banner stays on top of every screen while in
                // grace.
                content()
            }
        }
    }
}

@Composable
fun AppNavHost() {
    val nav = rememberNavController()
    val pinVm = hiltViewModel<PinGateViewModel>()
    // Non-null only while the PIN dialog is open; it holds the route to open and the role the PIN
    // must grant.
    var pendingRoute by remember { mutableStateOf<Pair<String, Role>?>(null) }
    var pinError by remember { mutableStateOf(false) }

    fun navigateGuarded(route: String, requiredRole: Role) {
        pinVm.isPinRequired { needs ->
            if (!needs) nav.navigate(route)
            else {
                // Cleared so a wrong entry from an earlier attempt is not shown when the dialog
                // reopens.
                pinError = false
                pendingRoute = route to requiredRole
            }
        }
    }

    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            // schedules, library and settings require ADMIN and announce requires OPERATOR, all
            // through the PIN check; tuya navigates directly with no check.
            HomeScreen(
                onSchedules = { navigateGuarded("schedules", Role.ADMIN) },
                onAnnounce = { navigateGuarded("announce", Role.OPERATOR) },
                onLibrary = { navigateGuarded("library", Role.ADMIN) },
                onSettings = { navigateGuarded("settings", Role.ADMIN) },
                onTuya = { nav.navigate("tuya") },
            )
        }
        composable("announce") { AnnounceScreen(onBack = { nav.popBackStack() }) }
        composable("library") { SoundLibraryScreen(onBack = { nav.popBackStack() }) }
        // prayer, devices, exceptions and logs are opened from settings without a further PIN
        // check, so reaching them from here depends on settings having been passed.
        composable("settings") {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onOpenPrayer = { nav.navigate("prayer") },
                onOpenDevices = { nav.navigate("devices") },
                onOpenExceptions = { nav.navigate("exceptions") },
                onOpenLogs = { nav.navigate("logs") },
            )
        }
        composable("prayer") { PrayerScreen(onBack = { nav.popBackStack() }) }
        composable("devices") { DevicesScreen(onBack = { nav.popBackStack() }) }
        composable("tuya") { TuyaScreen(onBack = { nav.popBackStack() }) }
        composable("exceptions") { ExceptionsScreen(onBack = { nav.popBackStack() }) }
        composable("logs") { LogsScreen(onBack = { nav.popBackStack() }) }
        composable("schedules") {
            SchedulesScreen(onBack = { nav.popBackStack() }, onOpenEditor = { id -> nav.navigate("editor/$id") })
        }
        // The screen gets no id parameter; scheduleId travels on the back-stack entry typed as
        // Long, e.g. route editor/42 carries 42L.
        composable("editor/{scheduleId}", arguments = listOf(navArgument("scheduleId") { type = NavType.LongType })) {
            ScheduleEditorScreen(onBack = { nav.popBackStack() })
        }
    }

    // The dialog is composed after the NavHost, so it draws over the current screen until
    // pendingRoute is cleared.
    pendingRoute?.let { (route, required) ->
        PinDialog(
            onDismiss = { pendingRoute = null },
            onSubmit = { entered ->
                pinVm.check(entered, required) { ok ->
                    if (ok) {
                        // Cleared before navigating so the dialog leaves composition rather than
                        // staying over the new screen.
                        pendingRoute = null
                        nav.navigate(route)
                    } else {
                        // The dialog stays open with its error shown, so the user can retry or
                        // dismiss.
                        pinError = true
                    }
                }
            },
            error = pinError,
        )
    }
}
