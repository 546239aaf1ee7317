/*
 * Tests the Groq provider and merges its (success, message) result into the results map before
 * clearing the in-progress marker. Only a successful test makes Groq the active provider, in UI
 * state and in saved preferences, followed by a short toast. Failure only updates the result
 * entry.
 */
package com.valdeno.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.session.WalkieSessionManager

internal suspend fun testGroqProvider(session: WalkieSessionManager, prefs: WalkiePreferences, context: Context, testResults: MutableState<Map<AiProvider, Pair<Boolean, String>>>, testingProvider: MutableState<AiProvider?>, selectedProvider: MutableState<AiProvider>) {
    val res = session.aiEngine.testProvider(AiProvider.GROQ)
    testResults.value = testResults.value + (AiProvider.GROQ to res)
    // Reset regardless of the result, so another test can be started.
    testingProvider.value = null
    if (res.first) {
        selectedProvider.value = AiProvider.GROQ
        prefs.provider = AiProvider.GROQ
        Toast.makeText(context, "Groq connected and active!", Toast.LENGTH_SHORT).show()
    }
}
