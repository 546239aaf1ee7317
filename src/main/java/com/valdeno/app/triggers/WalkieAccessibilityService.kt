/*
 * Watches hardware keys and, only when the saved trigger mode is volume double-tap, treats two
 * volume-up presses 50–450 ms apart as a trigger. A trigger stops an ongoing spoken reply if there
 * is one. Otherwise it brings the main activity forward with an auto-start extra and starts
 * listening through the shared session manager. Accessibility events themselves are ignored.
 */
package com.valdeno.app.triggers

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.valdeno.app.MainActivity
import com.valdeno.app.data.TriggerMode
import com.valdeno.app.session.WalkieSessionManager
import com.valdeno.app.session.WalkieState

class WalkieAccessibilityService : AccessibilityService() {

    /**
     * Time of the previous volume-up press, updated on every press so that a third quick press
     * pairs with the second; starting at 0 means the first press never triggers.
     */
    private var lastVolumeUpPressTime = 0L
    private val doubleTapThresholdMs = 450L

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // We don't process events. We only listen for hardware keys.
    }

    override fun onInterrupt() {
        // No-op
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return super.onKeyEvent(event)

        val mngr = WalkieSessionManager.getInstance(applicationContext)
        // In any other mode every key keeps its default system handling.
        if (mngr.prefs.triggerMode != TriggerMode.VOLUME_DOUBLE_TAP) {
            return super.onKeyEvent(event)
        }

        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.action == KeyEvent.ACTION_DOWN) {
            val currentTime = System.currentTimeMillis()
            // Presses at 1000 and 1300 ms give 300, which triggers; gaps under 50 ms count as
            // bounce and gaps over 450 ms count as separate taps.
            val timeDiff = currentTime - lastVolumeUpPressTime
            lastVolumeUpPressTime = currentTime

            // Detect double-tap with sensible debounce window
            if (timeDiff in 50..doubleTapThresholdMs) {
                handleTrigger(mngr)
                // Only the second press is consumed, so the first still changes the volume once.
                return true // consume the key
            }
        }

        return super.onKeyEvent(event)
    }

    private fun handleTrigger(mngr: WalkieSessionManager) {
        // While a reply is being spoken, a double-tap cuts it off instead of starting a new turn.
        if (mngr.state.value == WalkieState.SPEAKING) {
            mngr.stopSpeaking()
            return
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("EXTRA_AUTO_START_TALK", true)
        }
        startActivity(intent)

        // Listening starts right after the launch request, without waiting for the activity to
        // appear.
        mngr.startListening()
    }
}
