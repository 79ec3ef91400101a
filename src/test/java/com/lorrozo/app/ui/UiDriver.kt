package com.lorrozo.app.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.lorrozo.app.R
import com.lorrozo.app.seedCloud
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives Compose content through its semantics (compose ui-test is not on the class path): reads
 * the texts of every attached window (the activity's and any dialog's), clicks the clickable node
 * around a text, and types into the text field around a label.
 */
object UiDriver {
    /**
     * Runs the main looper and lets background work (Room, DataStore) land. Compose measures
     * pending changes when it draws, which never happens here, so a pending root asks for layout.
     */
    fun settle(rounds: Int = 5) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        composeRoots().filter { it.hasPendingMeasureOrLayout }.forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }

    /** Seeds the app's cloud store with [seed], opens MainActivity and waits for the home screen. */
    fun startHome(vararg seed: Pair<String, String> = arrayOf("device_key" to "test-device-key")): ComponentActivity {
        val app = ApplicationProvider.getApplicationContext<Context>()
        seedCloud(app, *seed)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .also { waitFor(app.getString(R.string.action_bell_now)) }
    }

    /** Waits up to about 10 s for [text] to be shown, scrolling lists down to reach it. */
    fun waitFor(text: String) {
        repeat(150) { i ->
            if (text in texts()) return
            if (i % 3 == 2) nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f) }
            settle(1)
        }
        fail("«$text» not shown; showing: ${texts()}")
    }

    fun texts(): List<String> = nodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun click(text: String) {
        waitFor(text)
        var n: SemanticsNode? = nodes().last { text in (it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } ?: emptyList()) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable around «$text»" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [value] into the text field whose label (or current text) reads [label]. */
    fun type(label: String, value: String) {
        waitFor(label)
        val field = nodes().last { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && n.subtree().any { label in texts(it) }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }

    private fun texts(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    private fun nodes(): List<SemanticsNode> = composeRoots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.subtree() }

    private fun composeRoots(): List<ViewRootForTest> = roots().flatMap { root ->
        val out = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        find(root)
        out
    }

    /** Every window's root view, oldest first, from the framework's window list. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(global) as List<View>).toList()
    }
}
