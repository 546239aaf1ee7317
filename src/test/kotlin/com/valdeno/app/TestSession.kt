package com.valdeno.app

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import com.valdeno.app.triggers.WalkieAccessibilityService
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.valdeno.app.data.AiProvider
import com.valdeno.app.session.WalkieSessionManager
import com.valdeno.app.tools.WalkieNotificationListenerService
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs stubs/StandIn.java once per test JVM, and gives each test a new session (microphone granted,
 * provider OFFLINE, the desktop bridge on the stand-in) before MainActivity starts.
 */
class TestSession : ExternalResource() {
    lateinit var session: WalkieSessionManager

    override fun before() {
        WalkieSessionManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        WalkieNotificationListenerService.recentNotifications.clear()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        session = WalkieSessionManager.getInstance(app)
        session.prefs.provider = AiProvider.OFFLINE
        session.prefs.desktopBridgeUrl = URL
        session.prefs.desktopBridgeToken = KEY
    }

    companion object {
        const val KEY = "sk-stand-in"
        val URL: String by lazy {
            val java = System.getProperty("java.home") + "/bin/java"
            val process = ProcessBuilder(java, "stubs/StandIn.java", "0", KEY).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val port = process.inputStream.bufferedReader().readLine().removePrefix("port ")
            System.setProperty("valdeno.api.base", "http://127.0.0.1:$port")
            "http://127.0.0.1:$port"
        }
    }
}

/** Waits for a condition while running the main looper, which the test thread owns under Robolectric. */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** A volume-up press as the system hands it to the service (onKeyEvent is protected). */
fun WalkieAccessibilityService.pressVolumeUp(): Boolean =
    WalkieAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        .apply { isAccessible = true }
        .invoke(this, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)) as Boolean
