/*
 * Persists the user's settings in one private SharedPreferences file and exposes each one as a
 * read-write property that reads the stored value on every get. Setters write through apply(), so
 * the in-memory value changes at once and the disk write happens in the background. Enum settings
 * are stored by constant name and fall back to a fixed default when the name is missing or matches
 * no constant.
 */
package com.valdeno.app.data

import android.content.Context
import android.content.SharedPreferences

class WalkiePreferences(context: Context) {
    /**
     * Every property below shares this file, so each key string must be unique within it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("walkie_ai_prefs", Context.MODE_PRIVATE)

    var provider: AiProvider
        get() {
            val name = prefs.getString("selected_provider", AiProvider.GROQ.name)
            // valueOf throws IllegalArgumentException for an unknown name, and !! throws if the
            // stored string is null; the catch turns both cases into GROQ.
            return try {
                AiProvider.valueOf(name!!)
            } catch (e: Exception) {
                AiProvider.GROQ
            }
        }
        set(value) {
            prefs.edit().putString("selected_provider", value.name).apply()
        }

    /**
     * An unset key reads as an empty string; the elvis operator covers the nullable platform
     * return.
     */
    var groqApiKey: String
        get() = prefs.getString("groq_api_key", "") ?: ""
        set(value) {
            prefs.edit().putString("groq_api_key", value).apply()
        }

    var geminiApiKey: String
        get() = prefs.getString("gemini_api_key", "") ?: ""
        set(value) {
            prefs.edit().putString("gemini_api_key", value).apply()
        }

    var anthropicApiKey: String
        get() = prefs.getString("anthropic_api_key", "") ?: ""
        set(value) {
            prefs.edit().putString("anthropic_api_key", value).apply()
        }

    var openAiApiKey: String
        get() = prefs.getString("openai_api_key", "") ?: ""
        set(value) {
            prefs.edit().putString("openai_api_key", value).apply()
        }

    var triggerMode: TriggerMode
        get() {
            val name = prefs.getString("trigger_mode", TriggerMode.VOLUME_DOUBLE_TAP.name)
            // Uses the same decoding as provider: a stored "ON_SCREEN_ONLY" maps back to its
            // constant, and any other unmatched value becomes VOLUME_DOUBLE_TAP.
            return try {
                TriggerMode.valueOf(name!!)
            } catch (e: Exception) {
                TriggerMode.VOLUME_DOUBLE_TAP
            }
        }
        set(value) {
            prefs.edit().putString("trigger_mode", value.name).apply()
        }

    var isProUnlocked: Boolean
        get() = prefs.getBoolean("is_pro_unlocked", false)
        set(value) {
            prefs.edit().putBoolean("is_pro_unlocked", value).apply()
        }

    /**
     * Both tool toggles read as enabled until the user turns them off.
     */
    var enableNotificationTool: Boolean
        get() = prefs.getBoolean("enable_notifications_tool", true)
        set(value) {
            prefs.edit().putBoolean("enable_notifications_tool", value).apply()
        }

    var enableMemosTool: Boolean
        get() = prefs.getBoolean("enable_memos_tool", true)
        set(value) {
            prefs.edit().putBoolean("enable_memos_tool", value).apply()
        }

    /**
     * The bridge URL and token fall back to built-in values until something is saved.
     */
    var desktopBridgeUrl: String
        get() = prefs.getString("desktop_bridge_url", "http://203.0.113.10:5000") ?: "http://203.0.113.10:5000"
        set(value) {
            prefs.edit().putString("desktop_bridge_url", value).apply()
        }

    var desktopBridgeToken: String
        get() = prefs.getString("desktop_bridge_token", "YOUR_BRIDGE_TOKEN") ?: "YOUR_BRIDGE_TOKEN"
        set(value) {
            prefs.edit().putString("desktop_bridge_token", value).apply()
        }

    var enableDesktopBridge: Boolean
        get() = prefs.getBoolean("enable_desktop_bridge", true)
        set(value) {
            prefs.edit().putBoolean("enable_desktop_bridge", value).apply()
        }

    /**
     * Returns the built-in prompt while the key is absent; once a custom value is saved, later
     * reads return it.
     */
    var systemPrompt: String
        get() = prefs.getString("custom_system_prompt", "You are ValdeNo, a high-efficiency voice assistant with live workstation copilot integration. When context includes Desktop Hub Status or Agent Status, summarize the active task and current action directly. Keep answers ultra-concise, conversational, and direct (1-3 sentences max). Sound natural over spoken audio.") ?: ""
        set(value) {
            prefs.edit().putString("custom_system_prompt", value).apply()
        }
}
