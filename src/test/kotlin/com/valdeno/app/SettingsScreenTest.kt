package com.valdeno.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.TriggerMode
import com.valdeno.app.triggers.WalkieAccessibilityService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val test = TestSession()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(test).around(rule)

    private val prefs get() = test.session.prefs

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Before
    fun openSettings() {
        rule.onNodeWithContentDescription("Settings").performClick()
    }

    @Test
    fun backReturnsToWalkieScreen() {
        rule.onNodeWithText("AI provider").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Talk").assertExists()
    }

    @Test
    fun passingProviderTestSelectsAndSavesIt() {
        rule.onNodeWithText("Groq API key").performScrollTo().performTextInput(TestSession.KEY)
        click("Test Groq")
        rule.await { ShadowToast.getTextOfLatestToast() == "Groq connected and active!" }
        rule.onNodeWithText("Pass: Connected in", substring = true).assertExists()
        assertEquals(AiProvider.GROQ, prefs.provider)
        assertEquals(TestSession.KEY, prefs.groqApiKey)
    }

    @Test
    fun failingProviderTestKeepsProvider() {
        rule.onNodeWithText("OpenAI API key").performScrollTo().performTextInput("sk-wrong")
        click("Test OpenAI")
        rule.await { rule.onAllNodesWithText("Fail: HTTP 401: Invalid API Key").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(AiProvider.OFFLINE, prefs.provider)
    }

    @Test
    fun bridgeTestToastsHubStatusOrError() {
        click("Test bridge")
        rule.await { ShadowToast.getTextOfLatestToast()?.startsWith("Desktop agent online") == true }
        rule.onNodeWithText("Bridge URL").performScrollTo().performTextReplacement("http://127.0.0.1:1")
        click("Test bridge")
        rule.await { ShadowToast.getTextOfLatestToast()?.startsWith("Could not reach Desktop Hub: ConnectException") == true }
        assertEquals("http://127.0.0.1:1", prefs.desktopBridgeUrl)
    }

    @Test
    fun notificationToolOffStopsCatchUp() {
        click("Notifications tool")
        assertFalse(prefs.enableNotificationTool)
        assertEquals("", runBlocking { test.session.toolRegistry.buildContextInjection("catch me up") })
    }

    @Test
    fun deletedMemoryIsNotRecalled() {
        val memories = test.session.toolRegistry.memoryManager
        memories.remember("remember that my bike is at the station")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("my bike is at the station").performScrollTo()
        rule.onNodeWithText(memories.memories.first().getFormattedDate()).assertExists()
        click("Delete")
        rule.onNodeWithText("my bike is at the station").assertDoesNotExist()
        assertFalse(memories.recall("where is my bike").contains("bike"))
    }

    @Test
    fun chosenTriggerModeReachesAccessibilityService() {
        click(TriggerMode.ON_SCREEN_ONLY.displayName)
        assertEquals(TriggerMode.ON_SCREEN_ONLY, prefs.triggerMode)
        val service = Robolectric.buildService(WalkieAccessibilityService::class.java).create().get()
        assertFalse(service.pressVolumeUp())
        Thread.sleep(100)
        assertFalse(service.pressVolumeUp())
    }
}
