package com.valdeno.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.valdeno.app.data.AiProvider
import com.valdeno.app.tools.MemoryManager
import com.valdeno.app.tools.WalkieNotificationListenerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiEngineTest {
    @get:Rule
    val test = TestSession()

    private val prefs get() = test.session.prefs

    private fun ask(text: String) = runBlocking { test.session.aiEngine.processUserPrompt(text) }

    private fun saveKey(key: String) {
        prefs.groqApiKey = key
        prefs.geminiApiKey = key
        prefs.anthropicApiKey = key
        prefs.openAiApiKey = key
    }

    @Test
    fun eachCloudProviderAnswersThroughItsOwnFormat() {
        saveKey(TestSession.KEY)
        for (provider in AiProvider.entries - AiProvider.OFFLINE) {
            prefs.provider = provider
            val reply = ask("what time is it")
            assertFalse(reply.replyText, reply.isError)
            assertTrue(reply.replyText, reply.replyText.startsWith("${provider.defaultModel} heard \"what time is it\". From your live context: System Status: Current time:"))
        }
    }

    @Test
    fun missingOrWrongKeyGivesErrorReply() {
        prefs.provider = AiProvider.ANTHROPIC
        val missing = ask("hello")
        assertTrue(missing.isError)
        assertEquals("Claude (Anthropic) failed: No API key saved for Claude (Anthropic).", missing.replyText)

        saveKey("sk-wrong")
        prefs.provider = AiProvider.GEMINI
        val wrong = ask("hello")
        assertTrue(wrong.isError)
        assertEquals("Google Gemini (Flash) failed: HTTP 401: API key not valid. Please pass a valid API key.", wrong.replyText)
    }

    @Test
    fun testProviderPassesOnlyWithTheRightKey() {
        val engine = test.session.aiEngine
        prefs.openAiApiKey = "sk-wrong"
        assertEquals(false to "HTTP 401: Invalid API Key", runBlocking { engine.testProvider(AiProvider.OPENAI) })
        prefs.openAiApiKey = TestSession.KEY
        val (ok, message) = runBlocking { engine.testProvider(AiProvider.OPENAI) }
        assertTrue(message, ok && message.startsWith("Connected in "))
    }

    @Test
    fun offlineAnswersFromLiveContextOrSaysWhatItCanDo() {
        System.setProperty("valdeno.api.base", "http://127.0.0.1:1")
        try {
            assertTrue(ask("what time is it").replyText.matches(Regex("Current time: .+\\. Battery: -?\\d+%\\.")))
            assertTrue(ask("hello").replyText.startsWith("I'm offline. I can catch you up"))
        } finally {
            System.setProperty("valdeno.api.base", TestSession.URL)
        }
    }

    @Test
    fun memoriesAreSavedAndRecalled() {
        assertEquals("Got it. I'll remember that my car is in slot 4B.", ask("remember that my car is in slot 4B").replyText)
        assertTrue(ask("where did I park").replyText.contains("my car is in slot 4B"))
        ask("remember that the van is in Dominion tower")
        assertTrue(ask("where did I park in Dominion").replyText.startsWith("You asked me to remember: \"the van is in Dominion tower\""))
        val reloaded = MemoryManager(ApplicationProvider.getApplicationContext())
        assertTrue(reloaded.recall("where did I park").contains("my car is in slot 4B"))
    }

    @Test
    fun postedNotificationsReachCatchUp() {
        val listener = Robolectric.buildService(WalkieNotificationListenerService::class.java).create().get()
        fun post(pkg: String, title: String, text: String, ongoing: Boolean = false) {
            val notification = Notification().apply {
                extras.putCharSequence(Notification.EXTRA_TITLE, title)
                extras.putCharSequence(Notification.EXTRA_TEXT, text)
                if (ongoing) flags = flags or Notification.FLAG_ONGOING_EVENT
            }
            listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L))
        }
        post("com.whatsapp", "Mum", "Dinner at 7")
        post("com.example.player", "Now playing", "Song", ongoing = true)
        post("com.example.chat", "", "")
        assertEquals("WhatsApp: Mum - Dinner at 7.", ask("catch me up").replyText.removePrefix("Here's your catch-up: "))

        repeat(16) { post("com.example.chat", "Ann", "message $it") }
        assertEquals(15, WalkieNotificationListenerService.recentNotifications.size)
        assertEquals("message 15", WalkieNotificationListenerService.recentNotifications.first().text)
    }
}
