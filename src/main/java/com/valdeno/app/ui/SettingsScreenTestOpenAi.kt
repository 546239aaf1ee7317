/*
 * Tests the OpenAI provider, writes its (success, message) pair into the results map and clears
 * the in-progress marker. When the test succeeds, OpenAI becomes the selected provider both on
 * screen and in saved preferences, and a short toast confirms it. A failed test changes nothing
 * else.
 */
package com.valdeno.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.session.WalkieSessionManager

internal suspend fun testOpenAiProvider(session: WalkieSessionManager, prefs: WalkiePreferences, context: Context, testResults: MutableState<Map<AiProvider, Pair<Boolean, String>>>, testingProvider: MutableState<AiProvider?>, selectedProvider: MutableState<AiProvider>) {
    val res = session.aiEngine.testProvider(AiProvider.OPENAI)
    // Re-running the test overwrites the earlier OpenAI entry and leaves the other providers'
    // results intact.
    testResults.value = testResults.value + (AiProvider.OPENAI to res)
    testingProvider.value = null
    if (res.first) {
        selectedProvider.value = AiProvider.OPENAI
        prefs.provider = AiProvider.OPENAI
        Toast.makeText(context, "OpenAI connected and active!", Toast.LENGTH_SHORT).show()
    }
}
