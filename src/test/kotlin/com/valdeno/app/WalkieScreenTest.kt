package com.valdeno.app

import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.valdeno.app.session.WalkieAudioService
import com.valdeno.app.session.WalkieState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class WalkieScreenTest {
    private val test = TestSession()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(test).around(rule)

    private val session get() = test.session
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("Send").performClick()
    }

    @Test
    fun startShowsWalkieScreenAndMicService() {
        assertEquals("ValdeNo", rule.activity.getString(R.string.app_name))
        rule.onNodeWithText("IDLE").assertExists()
        rule.onNodeWithText("Talk").assertExists()
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(WalkieAudioService::class.java.name, started.component?.className)
    }

    @Test
    fun pushToTalkByVoice() {
        rule.onNodeWithText("Talk").performClick()
        assertEquals(WalkieState.LISTENING, session.state.value)
        rule.onNodeWithText("Listening...").assertExists()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rule.runOnUiThread {
            recognizer.triggerOnRmsChanged(3f)
            recognizer.triggerOnPartialResults(results("what time"))
        }
        rule.onNodeWithText("what time").assertExists()
        assertEquals(0.5f, session.audioLevel.value)

        rule.onNodeWithText("Stop listening").performClick()
        rule.runOnUiThread { recognizer.triggerOnResults(results("what time is it")) }
        rule.await { session.state.value == WalkieState.IDLE }
        val (reply, question) = session.conversationHistory.value
        assertEquals("You" to "what time is it", question.sender to question.text)
        assertEquals("ValdeNo", reply.sender)
        assertTrue(reply.text, reply.text.startsWith("Current time:"))
        assertEquals(reply.text, tts.lastSpokenText)
        rule.onNodeWithText(reply.text).assertExists()
        rule.onNodeWithText("ValdeNo · ${reply.latencyMs} ms").assertExists()
    }

    @Test
    fun recognizerErrorShowsError() {
        // Talk cuts off a reply still being spoken; its late completion must not end listening.
        rule.runOnUiThread {
            session.speakText("an earlier reply")
            session.startListening()
        }
        rule.waitForIdle()
        assertEquals(WalkieState.LISTENING, session.state.value)
        rule.runOnUiThread { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        rule.onNodeWithText("ERROR").assertExists()
        rule.onNodeWithText("Didn't catch that, try again").assertExists()
    }

    @Test
    fun typedQueryIsAnsweredAndSpoken() {
        send("remember that my keys are on the hook")
        rule.await { session.state.value == WalkieState.IDLE }
        val reply = session.conversationHistory.value.first()
        assertEquals("Got it. I'll remember that my keys are on the hook.", reply.text)
        assertEquals(reply.text, tts.lastSpokenText)

        rule.onNodeWithText("Send").performClick()
        assertEquals(2, session.conversationHistory.value.size)
        assertEquals(WalkieState.IDLE, session.state.value)

        // Talk pressed while a reply is still being worked out: it is shown, not spoken over the recording.
        rule.runOnUiThread { session.sendQuery("what time is it"); session.startListening() }
        rule.await { session.conversationHistory.value.size == 4 }
        assertEquals(WalkieState.LISTENING, session.state.value)
        assertEquals(reply.text, tts.lastSpokenText)
    }

    @Test
    fun conversationReplaysAndStops() {
        send("what time is it")
        rule.await { session.state.value == WalkieState.IDLE }
        // A long utterance: no completion arrives, so the session stays SPEAKING until stopped.
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        rule.onNodeWithText("what time is it").performClick()
        assertEquals("what time is it", tts.lastSpokenText)
        rule.onNodeWithText("Stop speaking").performClick()
        assertEquals(WalkieState.IDLE, session.state.value)
        assertTrue(tts.isStopped)

        rule.runOnUiThread { repeat(11) { session.sendQuery("note that item $it") } }
        // Eleven pairs on top of the first two: the 20 newest stay, replies above their questions.
        rule.await { session.conversationHistory.value.take(11).all { it.sender == "ValdeNo" } }
        val history = session.conversationHistory.value
        assertEquals(20, history.size)
        assertEquals("note that item 10", history[11].text)
        assertEquals("note that item 2", history.last().text)
    }
}
