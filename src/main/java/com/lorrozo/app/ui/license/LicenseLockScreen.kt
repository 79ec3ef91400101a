/*
 * Renders a blocking license screen in Compose. The banner text and the instruction paragraph are
 * chosen from the reason of the Locked status, and short ID prefixes appear when a license is
 * attached. Below them sits either an activation form or a sync button. The form keeps its own URL
 * and code state and passes both to onActivate, while the button calls onSyncNow. The caller
 * supplies busy, which disables whichever action is shown, and message, which is printed at the
 * bottom.
 */
package com.lorrozo.app.ui.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lorrozo.app.license.LicenseStatus

const val DEFAULT_SERVER_URL = "https://bell-api.example"

/**
 * Full-screen license gate shown while the device license is missing, expired or invalid.
 * Offers activation with a server URL and activation code when the device is not activated
 * (or the license belongs to another device); otherwise offers a "sync now" action.
 */
@Composable
fun LicenseLockScreen(
    status: LicenseStatus.Locked,
    message: String?,
    busy: Boolean,
    onActivate: (baseUrl: String, activationCode: String) -> Unit,
    onSyncNow: () -> Unit,
) {
    // Selects the instruction paragraph; together with WRONG_DEVICE it also decides whether the
    // activation form is shown.
    val notActivated = status.reason == LicenseStatus.Reason.NOT_ACTIVATED
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "ميقات", style = MaterialTheme.typography.displaySmall)
        // Used as an expression with no else branch, so it must name every Reason value, and a
        // newly added value will not compile until it gets a message here.
        val reasonText =
            when (status.reason) {
                LicenseStatus.Reason.NOT_ACTIVATED -> "الجهاز غير مفعّل"
                LicenseStatus.Reason.EXPIRED -> "انتهى الاشتراك — الأجراس المجدولة متوقفة"
                LicenseStatus.Reason.NO_LICENSE ->
                    "لم يصل ترخيص الجهاز من الخادم — الأجراس المجدولة متوقفة"
                // These two share a banner but diverge below: WRONG_DEVICE gets the activation
                // form, while INVALID gets the sync button.
                LicenseStatus.Reason.INVALID, LicenseStatus.Reason.WRONG_DEVICE ->
                    "ترخيص غير صالح لهذا الجهاز"
            }
        Text(
            text = reasonText,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error)
                    .padding(16.dp),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        // Only NOT_ACTIVATED gets the activation instructions; every other reason, WRONG_DEVICE
        // included, gets the renewal-and-sync text.
        Text(
            text =
                if (notActivated) {
                    "أدخل رمز التفعيل الذي استلمته من المزوّد لتشغيل الجرس. التفعيل يحتاج اتصالًا بالإنترنت مرة واحدة، ثم يعمل الجرس دون اتصال."
                } else {
                    "جدّد اشتراك المدرسة لدى المزوّد، ثم اضغط «تحقّق الآن» والجهاز متصل بالإنترنت. بعد التجديد تعود الأجراس تلقائيًا."
                },
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 640.dp),
        )
        // Skipped when no license is attached; take(8) shows at most the first eight characters,
        // and shorter IDs appear whole.
        status.license?.let { license ->
            Text(
                text = "رقم الجهاز: ${license.deviceId.take(8)} · المدرسة: ${license.schoolId.take(8)}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (notActivated || status.reason == LicenseStatus.Reason.WRONG_DEVICE) {
            // Remembered inside this branch, so the state lives only while the form is composed;
            // if the reason switches to a sync case and back, the URL resets to the default and
            // the code is cleared.
            var baseUrl by remember { mutableStateOf(DEFAULT_SERVER_URL) }
            var activationCode by remember { mutableStateOf("") }
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                label = { Text("عنوان الخادم") },
                singleLine = true,
                modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = activationCode,
                    onValueChange = { activationCode = it.uppercase() },
                    label = { Text("رمز التفعيل (8 أحرف)") },
                    singleLine = true,
                )
                Button(
                    onClick = { onActivate(baseUrl, activationCode) },
                    enabled = !busy && baseUrl.startsWith("https://") && activationCode.isNotBlank(),
                ) { Text("تفعيل") }
            }
        } else {
            // Disabled while busy, which stops repeated sync requests during one that is already
            // running.
            FilledTonalButton(
                onClick = onSyncNow,
                enabled = !busy,
            ) { Text("تحقّق الآن") }
        }
        // Drawn under the actions only when the caller passes a non-null message.
        message?.let {
            Text(text = it, style = MaterialTheme.typography.titleMedium)
        }
    }
}
