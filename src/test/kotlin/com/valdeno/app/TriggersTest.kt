package com.valdeno.app

import android.content.Intent
import android.os.Bundle
import com.valdeno.app.session.WalkieAudioService
import com.valdeno.app.session.WalkieState
import com.valdeno.app.triggers.WalkieAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TriggersTest {
    @get:Rule
    val test = TestSession()

    @Test
    fun autoStartExtraAndAssistStartListening() {
        // Not made visible: the Walkie screen is never attached, and no window outlives the test.
        val extra = Intent().putExtra("EXTRA_AUTO_START_TALK", true)
        Robolectric.buildActivity(MainActivity::class.java, extra).create().start().resume()
        assertEquals(WalkieState.LISTENING, test.session.state.value)

        test.session.stopSpeaking()
        // Recreated after a rotation: the same intent comes back with a saved state.
        Robolectric.buildActivity(MainActivity::class.java, extra).create(Bundle()).start().resume()
        assertEquals(WalkieState.IDLE, test.session.state.value)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        assertEquals(WalkieState.IDLE, test.session.state.value)
        activity.newIntent(Intent(Intent.ACTION_ASSIST))
        assertEquals(WalkieState.LISTENING, test.session.state.value)
    }

    @Test
    fun volumeDoubleTapOpensAppAndListensOrStopsSpeech() {
        val service = Robolectric.buildService(WalkieAccessibilityService::class.java).create().get()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertFalse(service.pressVolumeUp())
        Thread.sleep(100)
        assertTrue(service.pressVolumeUp())
        val opened = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra("EXTRA_AUTO_START_TALK", false))
        assertEquals(WalkieState.LISTENING, test.session.state.value)

        test.session.speakText("a long reply")
        Thread.sleep(500)
        assertFalse(service.pressVolumeUp())
        Thread.sleep(100)
        assertTrue(service.pressVolumeUp())
        assertEquals(WalkieState.IDLE, test.session.state.value)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun audioServicePostsOngoingNotification() {
        val service = Robolectric.buildService(WalkieAudioService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("ValdeNo Active", notification.extras.getString("android.title"))
        assertEquals(WalkieAudioService.CHANNEL_ID, notification.channelId)
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    }
}
