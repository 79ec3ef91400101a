/*
 * Checks that the service's announcement pump holds back a queued announcement while the bell
 * player is busy, and speaks it once the bell stops, through Robolectric's shadowed TextToSpeech.
 */
package com.lorrozo.app.announce

import android.speech.tts.TextToSpeech
import com.lorrozo.app.service.SchedulerService
import com.lorrozo.app.service.ServiceHarness
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** The announcement pump the service starts, speaking through Robolectric's TextToSpeech with an Arabic voice. */
@RunWith(RobolectricTestRunner::class)
class AnnouncementPipelineTest {
    private val h = ServiceHarness()
    private val s = h.service
    @After fun close() = h.close()

    @Test fun queuedAnnouncementWaitsForARingingBellThenIsSpokenRepeatPlusOneTimes() {
        // The Arabic locale is made available and the engine's init listener is called with
        // SUCCESS by hand, so speech is ready before the bell starts.
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        h.send(SchedulerService.ACTION_BELL_NOW)
        h.awaitUntil { s.bellPlayer.isBusy.value }
        s.announcementPlayer.enqueue(Announcement(text = "على الطالب أحمد الحضور", repeat = 2))
        // While the bell rings the gate keeps the item waiting, poll after poll.
        repeat(5) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Thread.sleep(20) }
        assertTrue(s.bellPlayer.isBusy.value)
        assertEquals(emptyList<String>(), tts.spokenTextList)
        s.bellPlayer.stop()
        // With repeat = 2 there are three utterances in all: the text plus two repeats. The looper
        // is advanced a second on each poll so the pump's waits run out.
        h.awaitUntil { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); tts.spokenTextList.size == 3 }
        assertEquals(List(3) { "على الطالب أحمد الحضور" }, tts.spokenTextList)
    }
}
