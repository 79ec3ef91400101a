package com.lorrozo.app.data.cloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.lorrozo.app.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * App self-update. Asks `{serverUrl}/functions/v1/app-update` through [CloudApi] (with
 * `x-device-key`) for a build newer than [BuildConfig.VERSION_CODE]; the answer
 * `{"versionCode", "url"}` names the APK, which is downloaded to `cache/updates/` (shared by the
 * FileProvider, `R.xml.file_paths`) and offered through [pendingInstall] until the open screen
 * hands it to the system installer.
 */
@Singleton
class AppUpdater @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cloudRepository: CloudRepository,
    private val cloudApi: CloudApi,
) {
    /** For the APK download, which may take longer than CloudApi's calls are allowed. */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val _pendingInstall = MutableStateFlow<File?>(null)

    /** The downloaded APK waiting for the installer, or null. */
    val pendingInstall: StateFlow<File?> = _pendingInstall

    /** Throws on a network or server error; no newer build leaves [pendingInstall] unchanged. */
    suspend fun checkAndInstall(serverUrl: String) = withContext(Dispatchers.IO) {
        val deviceKey = cloudRepository.deviceKey() ?: return@withContext
        val offer = cloudApi.call(Request.Builder()
            .url(cloudApi.functionsUrl(serverUrl, "app-update"))
            .header("x-device-key", deviceKey)
            .post(JSONObject().put("versionCode", BuildConfig.VERSION_CODE).toString().toRequestBody(cloudApi.jsonType))
            .build())
        val versionCode = offer.optInt("versionCode", 0)
        val url = offer.optString("url")
        if (versionCode <= BuildConfig.VERSION_CODE || url.isBlank()) return@withContext

        val dir = File(context.cacheDir, "updates").also { it.mkdirs() }
        val apk = File(dir, "update-$versionCode.apk")
        // A complete file from an earlier check of the same build is offered again as is.
        if (!apk.exists() || apk.length() == 0L) {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                // A .tmp file renamed at the end keeps a partial download from being offered.
                val tmp = File(dir, apk.name + ".tmp")
                resp.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (!tmp.renameTo(apk)) error("rename failed")
            }
        }
        _pendingInstall.value = apk
    }

    /**
     * Hands the pending APK to the system installer. The offer is cleared first, so returning to
     * the screen does not start the installer again.
     */
    fun launchInstallFrom(activity: Activity) {
        val apk = _pendingInstall.value ?: return
        _pendingInstall.value = null
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        @Suppress("DEPRECATION")
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // As with the other system screens the app opens, a missing handler is ignored.
        runCatching { activity.startActivity(intent) }
    }
}
