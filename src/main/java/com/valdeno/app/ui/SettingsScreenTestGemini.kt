/*
 * Tests the Gemini provider and records the (success, message) result under its key, then clears
 * the marker for the test in progress. A passing test switches the selected provider to Gemini,
 * persists that choice in preferences and confirms it with a short toast. A failing test only
 * leaves its result entry.
 */
package com.valdeno.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.session.WalkieSessionManager

internal suspend fun testGeminiProvider(session: WalkieSessionManager, prefs: WalkiePreferences, context: Context, testResults: MutableState<Map<AiProvider, Pair<Boolean, String>>>, testingProvider: MutableState<AiProvider?>, selectedProvider: MutableState<AiProvider>) {
    val res = session.aiEngine.testProvider(AiProvider.GEMINI)
    testResults.value = testResults.value + (AiProvider.GEMINI to res)
    // Cleared whatever the outcome, so the UI stops showing this test as running.
    testingProvider.value = null
    if (res.first) {
        selectedProvider.value = AiProvider.GEMINI
        prefs.provider = AiProvider.GEMINI
        Toast.makeText(context, "Gemini connected and active!", Toast.LENGTH_SHORT).show()
    }
}
