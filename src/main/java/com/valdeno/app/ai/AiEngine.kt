package com.valdeno.app.ai

import com.valdeno.app.data.AiProvider
import com.valdeno.app.data.WalkiePreferences
import com.valdeno.app.tools.ToolRegistry
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers a prompt with the chosen provider, the live context from ToolRegistry appended. The JVM
 * system property valdeno.api.base, when set, replaces the scheme and host of every provider URL.
 */
class AiEngine(private val prefs: WalkiePreferences, private val toolRegistry: ToolRegistry) {

    suspend fun processUserPrompt(userText: String): AiResponse {
        val start = System.currentTimeMillis()
        val bridgeUrl = if (prefs.enableDesktopBridge) prefs.desktopBridgeUrl else null
        val context = toolRegistry.buildContextInjection(userText, bridgeUrl, prefs.desktopBridgeToken)
        val provider = prefs.provider
        return try {
            val reply = if (provider == AiProvider.OFFLINE) {
                offlineReply(context)
            } else {
                chat(provider, userText + context, prefs.systemPrompt)
            }
            AiResponse(reply, latencyMs = System.currentTimeMillis() - start)
        } catch (e: Exception) {
            AiResponse("${provider.displayName} failed: ${e.message}", isError = true, latencyMs = System.currentTimeMillis() - start)
        }
    }

    suspend fun testProvider(provider: AiProvider): Pair<Boolean, String> {
        val start = System.currentTimeMillis()
        return try {
            chat(provider, "Reply with OK.", "This is a connection test.")
            true to "Connected in ${System.currentTimeMillis() - start} ms"
        } catch (e: Exception) {
            false to (e.message ?: e.javaClass.simpleName)
        }
    }

    /** The tool results from the live context, said plainly without their labels. */
    private fun offlineReply(context: String): String {
        if (context.isBlank()) {
            return "I'm offline. I can catch you up on notifications, tell the time and battery, remember things and recall them, and reach your desktop bridge."
        }
        return context.substringAfter("[Live Context:\n").removeSuffix("\n]")
            .replace(Regex("(?m)^[A-Z][A-Za-z ]*: "), "")
            .lines().filter { it.isNotBlank() }.joinToString(" ")
    }

    private suspend fun chat(provider: AiProvider, prompt: String, system: String): String = withContext(Dispatchers.IO) {
        val key = when (provider) {
            AiProvider.GROQ -> prefs.groqApiKey
            AiProvider.GEMINI -> prefs.geminiApiKey
            AiProvider.ANTHROPIC -> prefs.anthropicApiKey
            AiProvider.OPENAI -> prefs.openAiApiKey
            AiProvider.OFFLINE -> return@withContext "Offline rules need no connection."
        }
        if (key.isBlank()) throw IOException("No API key saved for ${provider.displayName}.")
        val model = provider.defaultModel
        val user = JSONObject().put("role", "user").put("content", prompt)
        when (provider) {
            AiProvider.ANTHROPIC -> post(
                "https://api.anthropic.com/v1/messages",
                JSONObject().put("model", model).put("max_tokens", 512).put("system", system).put("messages", JSONArray().put(user)),
                mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01"),
            ).getJSONArray("content").getJSONObject(0).getString("text")
            AiProvider.GEMINI -> post(
                "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$key",
                JSONObject()
                    .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
                    .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", prompt))))),
                emptyMap(),
            ).getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
            else -> post(
                if (provider == AiProvider.GROQ) "https://api.groq.com/openai/v1/chat/completions" else "https://api.openai.com/v1/chat/completions",
                JSONObject().put("model", model).put("messages", JSONArray().put(JSONObject().put("role", "system").put("content", system)).put(user)),
                mapOf("Authorization" to "Bearer $key"),
            ).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    private fun post(address: String, body: JSONObject, headers: Map<String, String>): JSONObject {
        val base = System.getProperty("valdeno.api.base")
        val url = if (base.isNullOrBlank()) URL(address) else URL(base.trimEnd('/') + URL(address).file)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 30000
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        conn.doOutput = true
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val code = conn.responseCode
        if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            val message = try { JSONObject(err).getJSONObject("error").getString("message") } catch (e: Exception) { err.take(200) }
            throw IOException("HTTP $code: $message")
        }
        return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    }
}
