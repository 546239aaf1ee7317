/*
 * Runs the connection test for the Anthropic provider, stores its (success, message) pair in the
 * shared results map and clears the in-progress marker. On success it also makes Anthropic the
 * selected provider in both UI state and saved preferences, then shows a short toast. On failure
 * only the result entry changes.
 */
package com.valdeno.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.session.WalkieSessionManager

internal suspend fun testAnthropicProvider(session: WalkieSessionManager, prefs: WalkiePreferences, context: Context, testResults: MutableState<Map<AiProvider, Pair<Boolean, String>>>, testingProvider: MutableState<AiProvider?>, selectedProvider: MutableState<AiProvider>) {
    val res = session.aiEngine.testProvider(AiProvider.ANTHROPIC)
    // The plus creates a new map that replaces any earlier entry for this provider.
    testResults.value = testResults.value + (AiProvider.ANTHROPIC to res)
    testingProvider.value = null
    if (res.first) {
        selectedProvider.value = AiProvider.ANTHROPIC
        prefs.provider = AiProvider.ANTHROPIC
        Toast.makeText(context, "Claude connected and active!", Toast.LENGTH_SHORT).show()
    }
}
