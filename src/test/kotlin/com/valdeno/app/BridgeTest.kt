package com.valdeno.app

import com.valdeno.app.data.AiProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @get:Rule
    val test = TestSession()

    private fun context(prompt: String, token: String = TestSession.KEY) =
        runBlocking { test.session.toolRegistry.buildContextInjection(prompt, TestSession.URL, token) }

    @Test
    fun eachBridgeCallReachesTheContext() {
        assertTrue(context("how is my desktop agent doing").contains("Desktop Hub Status: Desktop agent online"))
        assertTrue(context("what is my revenue").contains("Business Pipeline Metrics: Pipeline: "))
        assertTrue(context("new idea: a voice diary").contains("Idea Log Result: Idea #"))
        assertTrue(context("draft a proposal for Acme").contains(" drafted for: draft a proposal for Acme"))
        assertTrue(context("run git status").contains("Desktop Command Output: Terminal result (code "))
        assertEquals("", context("hello there"))
    }

    @Test
    fun wrongTokenIsRefused() {
        assertEquals(
            "\n[Live Context:\nDesktop Hub Status: Desktop bridge returned status code 401.\n]",
            context("how is my desktop agent doing", token = "wrong"),
        )
    }

    @Test
    fun bridgeRepliesReachTheAnswerOnlyWhileEnabled() {
        val prefs = test.session.prefs
        val ask = { text: String -> runBlocking { test.session.aiEngine.processUserPrompt(text).replyText } }
        assertTrue(ask("new idea: a voice diary").startsWith("Idea #"))
        prefs.groqApiKey = TestSession.KEY
        prefs.provider = AiProvider.GROQ
        assertTrue(ask("draft a proposal for Acme").contains("From your live context: Proposal Creation Result: Proposal #"))
        prefs.enableDesktopBridge = false
        assertEquals("llama-3.3-70b-versatile heard \"how is my desktop agent doing\".", ask("how is my desktop agent doing"))
    }
}
