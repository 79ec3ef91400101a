package com.lorrozo.app.audio

import android.content.Context
import android.net.Uri
import com.lorrozo.app.data.SoundRepository
import com.lorrozo.app.domain.BuiltInSounds
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * يحوّل "مفتاح الصوت" المخزّن في الإعدادات إلى URI قابل للتشغيل.
 *
 * يدعم ثلاثة أنواع:
 *  - مدمج: مفتاح مثل gentle_bell → مورد android.resource.
 *  - مكتبة: مفتاح "url:<رابط>"، يُنزَّل ويُخزَّن مؤقتاً على القرص.
 *  - أصل محلي: مفتاح "asset:<id>" لصوت محفوظ في المستودع المحلي.
 */
@Singleton
class SoundKeyResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val soundRepository: SoundRepository
) {
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * يحل مفتاح صوت إلى URI جاهز للتشغيل:
     *  - "asset:<id>": ملف الأصل المحلي إن كان موجوداً.
     *  - "url:<رابط>": ملف في التخزين المؤقت (cacheDir/lib_sounds/) بعد تنزيله عند الحاجة.
     *  - غير ذلك أو عند الفشل: الصوت المدمج المطابق للمفتاح.
     */
    suspend fun resolve(soundKey: String): Uri {
        // A non-numeric id, an unknown asset or a missing file falls through to the built-in
        // sound.
        if (soundKey.startsWith(ASSET_PREFIX)) {
            val id = soundKey.removePrefix(ASSET_PREFIX).toLongOrNull()
            val asset = id?.let { soundRepository.getById(it) }
            if (asset != null && File(asset.filePath).exists()) {
                return Uri.fromFile(File(asset.filePath))
            }
        }
        if (soundKey.startsWith(URL_PREFIX)) {
            val url = soundKey.removePrefix(URL_PREFIX)
            val cached = cachedUrlSound(url)
            if (cached != null) return Uri.fromFile(cached)
        }
        // مسار احتياطي ("fallback"): مدمج.
        val builtIn = BuiltInSounds.byKey(soundKey)
        return Uri.parse("android.resource://${context.packageName}/${builtIn.resId}")
    }

    /** ينزّل مسبقاً أصوات المكتبة المعطاة (أزواج رابط التخزين ورابط التنزيل) إلى التخزين المؤقت،
     * حتى يجد `resolve()` الملف محلياً. تُتجاهل أخطاء كل تنزيل. */
    suspend fun prefetch(pairs: List<Pair<String, String>>) {
        // The first MAX_PREFETCH pairs in list order are kept.
        pairs
            // الحد الأعلى لعدد التنزيلات في استدعاء واحد.
            .take(MAX_PREFETCH).forEach { (soundKey, url) ->
                runCatching { cachedUrlSound(soundKey, url) }
            }
    }

    /**
     * يعيد مسار ملف التخزين المؤقت لرابط: تجزئة SHA-1 للرابط مع امتداده.
     */
    private fun cacheFile(soundKey: String): File {
        val cacheDir = File(context.cacheDir, "lib_sounds").also { it.mkdirs() }
        // Extension from the URL (at most 4 chars), letters/digits only; falls back to "mp3".
        val rawExt = soundKey.substringAfterLast('.', "mp3").substringBefore('?').take(4)
        val ext = rawExt.filter { it.isLetterOrDigit() }.ifBlank { "mp3" }
        // The name depends only on soundKey, not downloadUrl, so `prefetch` and `resolve` share a
        // file only when they pass the same key.
        return File(cacheDir, "${sha1(soundKey)}.$ext")
    }

    /**
     * يعيد ملف التخزين المؤقت للصوت، وينزّله من downloadUrl إن لم يكن موجوداً؛ أو null عند الفشل.
     */
    private suspend fun cachedUrlSound(soundKey: String, downloadUrl: String = soundKey): File? =
        withContext(Dispatchers.IO) {
        val target = cacheFile(soundKey)
        val cacheDir = target.parentFile ?: return@withContext null
        // An empty file counts as missing, so a zero-byte leftover is downloaded again.
        if (target.exists() && target.length() > 0) return@withContext target
        // Only https URLs are downloaded.
        if (!downloadUrl.startsWith("https://")) return@withContext null
        runCatching {
            val request = Request.Builder().url(downloadUrl).build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val bytes = resp.body?.bytes() ?: return@withContext null
                // Writing to a .tmp file and renaming keeps the target from ever holding a partial
                // download, so the size check in `resolve()` only sees complete files.
                val tmp = File(cacheDir, target.name + ".tmp")
                tmp.writeBytes(bytes)
                tmp.renameTo(target)
            }
        }
        // The outcome is judged here, not from `renameTo` or `runCatching`, so any swallowed error
        // or failed rename yields null.
        if (target.exists() && target.length() > 0) target else null
    }

    /**
     * يعيد الاسم الظاهر بالعربية لأي مفتاح صوت (مدمج أو مكتبة أو أصل محلي).
     * لأصوات المكتبة يُشتق الاسم من اسم الملف في الرابط؛ للمدمج يُؤخذ من BuiltInSounds.
     */
    suspend fun displayName(soundKey: String): String {
        if (soundKey.startsWith(ASSET_PREFIX)) {
            val id = soundKey.removePrefix(ASSET_PREFIX).toLongOrNull()
            val asset = id?.let { soundRepository.getById(it) }
            if (asset != null) return asset.name
        }
        if (soundKey.startsWith(URL_PREFIX)) {
            val tail = soundKey.removePrefix(URL_PREFIX).substringAfterLast('/').substringBefore('?')
            val stripped = tail.substringBeforeLast('.')
            return stripped.ifBlank { "صوت من المكتبة" }
        }
        return BuiltInSounds.byKey(soundKey).nameAr
    }

    companion object {
        const val URL_PREFIX = "url:"
        const val ASSET_PREFIX = "asset:"
        fun assetKey(id: Long) = "$ASSET_PREFIX$id"

        /**
         * الحد الأعلى لعدد الأصوات المنزّلة مسبقاً في استدعاء prefetch واحد.
         */
        private const val MAX_PREFETCH = 200
    }

    /** تجزئة SHA-1 للنص بصيغة hex. */
    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Each byte becomes two lowercase hex digits, giving 40 characters.
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
