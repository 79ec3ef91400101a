package com.lorrozo.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.LorroZoApp
import com.lorrozo.app.R
import com.lorrozo.app.ui.UiDriver.click
import com.lorrozo.app.ui.UiDriver.startHome
import com.lorrozo.app.ui.UiDriver.settle
import com.lorrozo.app.ui.UiDriver.texts
import com.lorrozo.app.ui.UiDriver.type
import com.lorrozo.app.ui.UiDriver.waitFor
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Schedules, the schedule editor and exceptions through the real MainActivity and their Hilt view
 * models, behind the licence gate in its grace period (a device key, no token).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class SchedulesScreensTest {
    private val app = ApplicationProvider.getApplicationContext<LorroZoApp>()
    private fun str(id: Int) = app.getString(id)

    /** Answers the document picker the screen just opened with [uri]. */
    private fun pick(activity: Activity, uri: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    @Test fun scheduleCreatedEditedActivatedCopiedExportedImported() {
        val activity = startHome()
        click(str(R.string.action_schedules))
        click(str(R.string.schedule_new))
        type(str(R.string.schedule_name), NAME)
        click(str(R.string.save))

        // Creating opens the editor: add an event, shift it, then replace the day with a generated one.
        click(str(R.string.event_new))
        type(str(R.string.event_name), "حصة النشاط")
        type(str(R.string.event_start_time), "08:00")
        click(str(R.string.save))
        waitFor("08:00")
        click(str(R.string.shift_title))
        type(str(R.string.shift_minutes), "-15")
        click(str(R.string.shift_apply))
        waitFor("07:45")
        click(str(R.string.generator_title))
        click(str(R.string.generator_generate))
        waitFor("حصة 7")
        assertFalse("حصة النشاط" in texts())
        // 7 periods of 45 from 07:00 with 20 minutes after the third: dismissal at 12:35.
        click("انصراف")
        waitFor("12:35")
        click(str(R.string.event_delete))
        waitUntil { "انصراف" !in texts() }
        activity.onBackPressedDispatcher.onBackPressed()

        // The seeded schedule is the active one, so the only activate button is on the new one.
        click(str(R.string.schedule_activate))
        waitUntil { str(R.string.schedule_active) in Icons.rowTexts(NAME, str(R.string.schedule_copy)) }
        Icons.click(str(R.string.schedule_copy), NAME)
        waitFor("$NAME (نسخة)")

        // A document that cannot be written shows the failure above the list.
        Icons.click(str(R.string.export_json), NAME)
        val locked = Uri.parse("content://test.documents/locked.json")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(locked) { throw FileNotFoundException("read-only document") }
        pick(activity, locked)
        waitFor("read-only document")

        Icons.click(str(R.string.export_json), NAME)
        val out = ByteArrayOutputStream()
        val file = Uri.parse("content://test.documents/schedule.json")
        shadowOf(app.contentResolver).registerOutputStream(file, out)
        pick(activity, file)
        waitUntil { out.size() > 0 }
        val json = out.toString(Charsets.UTF_8.name())
        assertTrue(json.contains(NAME) && json.contains("حصة 7"))

        click(str(R.string.import_json))
        shadowOf(app.contentResolver).registerInputStream(file, out.toByteArray().inputStream())
        pick(activity, file)
        // The import is a new, inactive schedule under the same name.
        waitUntil { texts().count { it == NAME } == 2 }
    }

    @Test fun exceptionAddedAndDeleted() {
        startHome()
        click(str(R.string.action_settings))
        click(str(R.string.exceptions_title))
        click(str(R.string.exception_new))
        type(str(R.string.exception_name), "اليوم الوطني")
        // An end before the start is refused and the dialog stays open.
        type(str(R.string.exception_from), "2030-09-23")
        type(str(R.string.exception_to), "2030-09-22")
        click(str(R.string.save))
        assertTrue(str(R.string.exception_name) in texts())
        type(str(R.string.exception_to), "2030-09-24")
        click(str(R.string.save))
        waitFor("${str(R.string.exception_holiday)} · 2030-09-23 ← 2030-09-24")
        Icons.click(str(R.string.delete), "اليوم الوطني")
        waitUntil { "اليوم الوطني" !in texts() }
    }

    private companion object {
        const val NAME = "جدول الاختبارات"
    }
}

/** Polls [done] for about 10 s while the main looper runs. */
internal fun waitUntil(done: () -> Boolean) {
    repeat(150) { if (done()) return; settle(1) }
    assertEquals("condition met", "timed out; showing ${texts()}")
}

/**
 * Icon buttons (found by their content description, which UiDriver's text search does not
 * read), optionally inside the list row that shows a given text.
 */
internal object Icons {
    fun click(desc: String, rowText: String? = null) {
        var n: SemanticsNode? = (rowText?.let { row(it, desc).subtree() } ?: nodes()).last { it.describes(desc) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable around «$desc»" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun rowTexts(rowText: String, desc: String) =
        row(rowText, desc).subtree().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** The smallest node around [rowText] that also holds the icon [desc]: its row. */
    private fun row(rowText: String, desc: String): SemanticsNode {
        waitFor(rowText)
        var n: SemanticsNode? = nodes().last { rowText in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        while (n != null && n.subtree().none { it.describes(desc) }) n = n.parent
        return checkNotNull(n) { "no «$desc» around «$rowText»" }
    }

    private fun SemanticsNode.describes(desc: String) =
        desc in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    @Suppress("UNCHECKED_CAST")
    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        val out = mutableListOf<SemanticsNode>()
        fun find(v: View) {
            if (v is ViewRootForTest) out += v.semanticsOwner.unmergedRootSemanticsNode.subtree()
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        views.toList().forEach(::find)
        return out
    }
}
