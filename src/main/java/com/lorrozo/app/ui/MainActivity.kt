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

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var appUpdater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // أبقِ الشاشة مضاءة.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestBatteryOptimizationExemption()

        // أطلق مُثبّت النظام عند اكتمال التحميل في الواجهة المفتوحة.
        lifecycleScope.launch {
            // Collection runs only while resumed, so the installer is started only from a visible
            // screen; collection restarts on each resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                appUpdater.pendingInstall.collect { file ->
                    if (file != null) appUpdater.launchInstallFrom(this@MainActivity)
                }
            }
        }

        setContent { MainActivityContent() }
    }

    /** نطلب استثناء تحسين البطارية إن لم يكن ممنوحاً. */
    @Suppress("BatteryLife")
    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Checked first so an already exempt app is not prompted each time onCreate runs.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            // startActivity may throw when no activity handles the request; that failure is
            // ignored.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                )
            }
        }
    }
}
