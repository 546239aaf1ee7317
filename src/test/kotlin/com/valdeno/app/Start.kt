package com.valdeno.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valdeno.app.data.AiProvider
import com.valdeno.app.session.WalkieSessionManager
import com.valdeno.app.session.WalkieState
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, run by start.sh (not a test): MainActivity under Robolectric, the settings given on the
 * command line, then each line typed into the Walkie screen and sent; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val session = WalkieSessionManager.getInstance(rule.activity)
        val key = System.getProperty("start.key")
        session.prefs.apply {
            provider = AiProvider.valueOf(System.getProperty("start.provider"))
            groqApiKey = key
            geminiApiKey = key
            anthropicApiKey = key
            openAiApiKey = key
            desktopBridgeUrl = System.getProperty("start.bridge")
            desktopBridgeToken = key
        }
        for (line in System.getProperty("start.lines").split("|")) {
            val before = session.conversationHistory.value.size
            rule.onNode(hasSetTextAction()).performTextInput(line)
            rule.onNodeWithText("Send").performClick()
            rule.waitUntil(60_000) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
                session.conversationHistory.value.size == before + 2 && session.state.value == WalkieState.IDLE
            }
            rule.waitForIdle()
            for (shown in listOf(line, session.conversationHistory.value.first().text)) {
                val node = rule.onAllNodes(hasText(shown)).onFirst().fetchSemanticsNode()
                println(node.config[SemanticsProperties.Text].joinToString(": "))
            }
        }
    }
}
