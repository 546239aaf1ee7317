/*
 * Collects device and desktop-host data as short text snippets that an assistant prompt can carry.
 * The local tools read recent notifications, battery and clock, and keep memos in memory, while
 * the bridge tools make HTTP calls to a desktop host with an optional token header.
 * buildContextInjection is the single entry point that ties these together: it lowercases the
 * prompt, matches keywords, calls the matching tools one after another, and joins their results
 * into a bracketed block. Every network tool turns errors and non-2xx replies into plain
 * sentences, so callers always get a String back and never an exception.
 */
package com.valdeno.app.tools

import android.content.Context
import android.os.BatteryManager
import com.valdeno.app.data.WalkiePreferences
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ToolRegistry(private val context: Context) {
    // Stores Voice Memos in runtime memory
    val savedMemos = CopyOnWriteArrayList<VoiceMemo>()
    /**
     * Shared with buildContextInjection, which stores the raw prompt through remember and looks it
     * up through recall.
     */
    val memoryManager = MemoryManager(context)
    /**
     * The notification and memo toggles are read on every buildContextInjection call, so a change
     * in Settings applies to the next prompt.
     */
    private val prefs = WalkiePreferences(context)

    // AI Personal Assistant tool functions
    
    fun catchMeUp(): String {
        // Reads the listener service's shared list directly, so the summary shows whatever that
        // service holds at call time.
        val notifs = WalkieNotificationListenerService.recentNotifications
        if (notifs.isEmpty()) {
            return "You're all caught up! No recent unread notifications or missed messages."
        }
        val builder = StringBuilder("Here's your catch-up: ")
        // Only the first four entries are used; with ten pending notifications, six are left out
        // of the spoken summary.
        for (n in notifs.take(4)) {
            builder.append("${n.appName}: ${n.title} - ${n.text}. ")
        }
        // Each entry ends with ". ", so trim removes the trailing space after the last one.
        return builder.toString().trim()
    }

    fun getRecentNotifications(): String {
        return WalkieNotificationListenerService.getRecentSummary()
    }

    fun getSystemStatus(): String {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Falls back to -1 when the battery service is unavailable, which gives the text "Battery:
        // -1%.".
        val batteryPct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // The pattern gives the hour and minutes with AM/PM, then the full weekday, then the short
        // month and day, in the device locale.
        val currentTime = SimpleDateFormat("h:mm a, EEEE, MMM d", Locale.getDefault()).format(Date())
        return "Current time: $currentTime. Battery: $batteryPct%."
    }

    fun saveMemo(text: String): String {
        // Inserting at index 0 keeps the newest memo first; the copy-on-write list copies itself
        // on each add, so readers can iterate while memos are saved.
        savedMemos.add(0, VoiceMemo(text, System.currentTimeMillis()))
        return "Memo saved: \"$text\""
    }

    /**
     * Runs on the IO dispatcher so the blocking socket work stays off the caller's thread; every
     * failure is caught and returned as a sentence.
     */
    suspend fun queryDesktopHub(bridgeUrl: String, token: String? = null): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(bridgeUrl.trimEnd('/') + "/agent/status")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            // The token header is sent only when the token is non-null and non-blank; otherwise
            // the request goes out without it.
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("X-Walkie-Token", token)
            }
            
            // Reading responseCode sends the request and waits for the reply, so the timeouts
            // above apply here.
            if (conn.responseCode in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                // Fallbacks are nested: the "summary" field if present, else "reply", else the
                // fixed online message.
                json.optString("summary", json.optString("reply", "Desktop agents are online."))
            } else {
                "Desktop bridge returned status code ${conn.responseCode}."
            }
        } catch (e: Exception) {
            "Could not reach Desktop Hub: ${e.javaClass.simpleName} (${e.message ?: "check connection"})"
        }
    }

    // Alias for queryDesktopHub
    suspend fun queryAntigravity(bridgeUrl: String, token: String? = null): String = queryDesktopHub(bridgeUrl, token)

    /**
     * Same GET flow as queryDesktopHub against "/metrics", but only the "summary" field is read
     * from the reply.
     */
    suspend fun queryMetrics(bridgeUrl: String, token: String? = null): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(bridgeUrl.trimEnd('/') + "/metrics")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("X-Walkie-Token", token)
            }
            
            if (conn.responseCode in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                json.optString("summary", "Metrics retrieved from host.")
            } else {
                "Host metrics returned status code ${conn.responseCode}."
            }
        } catch (e: Exception) {
            "Could not reach Host metrics: ${e.message}"
        }
    }

    /**
     * POSTs {"idea": ideaText} as JSON and reads the "reply" field; the body has to be written
     * before responseCode is read, because reading the code sends the request.
     */
    suspend fun logIdeaOnHost(bridgeUrl: String, ideaText: String, token: String? = null): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(bridgeUrl.trimEnd('/') + "/idea")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 6000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("X-Walkie-Token", token)
            }
            // Needed before outputStream can be used to send the request body.
            conn.doOutput = true
            
            val body = JSONObject()
            body.put("idea", ideaText)
            // Closing the writer through use flushes the JSON body onto the connection.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            
            if (conn.responseCode in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)
                json.optString("reply", "Idea logged to host scratchpad.")
            } else {
                "Failed to log idea on host (code ${conn.responseCode})."
            }
        } catch (e: Exception) {
            "Could not reach idea bridge: ${e.message}"
        }
    }

    /**
     * Sends {"client": clientName}; buildContextInjection passes the whole prompt here, not an
     * extracted name.
     */
    suspend fun createProposalOnHost(bridgeUrl: String, clientName: String, token: String? = null): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(bridgeUrl.trimEnd('/') + "/proposal")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 6000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("X-Walkie-Token", token)
            }
            conn.doOutput = true
            
            val body = JSONObject()
            body.put("client", clientName)
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            
            if (conn.responseCode in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)
                json.optString("reply", "Proposal created on host.")
            } else {
                "Failed to create proposal on host (code ${conn.responseCode})."
            }
        } catch (e: Exception) {
            "Could not reach proposal bridge: ${e.message}"
        }
    }

    suspend fun execDesktopCommand(bridgeUrl: String, command: String, token: String? = null): String = withContext(Dispatchers.IO) {
        try {
            val url = URL(bridgeUrl.trimEnd('/') + "/exec")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            // A longer ten-second read timeout than the other calls, leaving more time for the
            // host to finish the command.
            conn.readTimeout = 10000
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            if (!token.isNullOrBlank()) {
                conn.setRequestProperty("X-Walkie-Token", token)
            }
            conn.doOutput = true

            val body = JSONObject()
            body.put("command", command)
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

            if (conn.responseCode in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)
                // A missing "output" becomes an empty string and a missing "exit_code" is reported
                // as 0.
                val out = json.optString("output", "")
                val exitCode = json.optInt("exit_code", 0)
                "Terminal result (code $exitCode): $out"
            } else {
                "Desktop bridge command failed with code ${conn.responseCode}."
            }
        } catch (e: Exception) {
            "Could not reach Desktop Bridge: ${e.javaClass.simpleName} (${e.message ?: "error"})"
        }
    }

    // Builds live context for the prompt from device data and the desktop bridge
    suspend fun buildContextInjection(prompt: String, bridgeUrl: String? = null, token: String? = null): String = withContext(Dispatchers.IO) {
        // Matching uses plain substring checks on the lowercased prompt, so "Battery?" and
        // "battery" both match.
        val lower = prompt.lowercase()
        val contextParts = mutableListOf<String>()

        // Only the first matching branch runs: a prompt with "catch me up" gets the summary and
        // not the raw notification list as well.
        if (!prefs.enableNotificationTool) {
            // The notification tool is switched off in Settings.
        } else if (lower.contains("catch me up") || lower.contains("what did i miss") || lower.contains("summarize notifications")) {
            contextParts.add("Catch Me Up Summary: ${catchMeUp()}")
        } else if (lower.contains("notification") || lower.contains("email") || lower.contains("message") || lower.contains("text")) {
            contextParts.add("System Notification Data: ${getRecentNotifications()}")
        }

        // Not gated by any Settings toggle, unlike the notification and memo branches.
        if (lower.contains("battery") || lower.contains("time") || lower.contains("date")) {
            contextParts.add("System Status: ${getSystemStatus()}")
        }

        // Memory Management & Retrieval
        if (!prefs.enableMemosTool) {
            // The memos tool is switched off in Settings.
        } else if (lower.startsWith("remember") || lower.contains("don't forget") || lower.contains("note that")) {
            // The original prompt, not the lowercased copy, is handed to the memory manager.
            contextParts.add("Memory Stored: ${memoryManager.remember(prompt)}")
        } else if (lower.contains("where did i") || lower.contains("what was my") || lower.contains("recall") || lower.contains("did i park") || lower.contains("what do you remember")) {
            contextParts.add("Memory Recall Result: ${memoryManager.recall(prompt)}")
        }

        // Bridge branches are independent, so one prompt such as "desktop revenue proposal"
        // triggers three requests, made one after another.
        if (bridgeUrl != null) {
            // General Desktop Status
            if (lower.contains("desktop") || lower.contains("workstation") || lower.contains("computer") || lower.contains("agent") || lower.contains("antigravity") || lower.contains("claude") || lower.contains("codex")) {
                contextParts.add("Desktop Hub Status: ${queryDesktopHub(bridgeUrl, token)}")
            }
            // Business metrics / Revenue
            if (lower.contains("revenue") || lower.contains("client") || lower.contains("lead")) {
                contextParts.add("Business Pipeline Metrics: ${queryMetrics(bridgeUrl, token)}")
            }
            // Log idea
            if (lower.contains("new idea") || lower.contains("log idea")) {
                // The whole prompt is logged as the idea text.
                contextParts.add("Idea Log Result: ${logIdeaOnHost(bridgeUrl, prompt, token)}")
            }
            // Proposal creation
            if (lower.contains("proposal")) {
                contextParts.add("Proposal Creation Result: ${createProposalOnHost(bridgeUrl, prompt, token)}")
            }
            // Run command
            if (lower.contains("git status") || lower.contains("terminal") || lower.contains("run command")) {
                // Only two fixed commands are ever sent: "git status -s" when the prompt mentions
                // git, otherwise "dir", so "run command in terminal" sends "dir".
                val cmd = if (lower.contains("git")) "git status -s" else "dir"
                contextParts.add("Desktop Command Output: ${execDesktopCommand(bridgeUrl, cmd, token)}")
            }
        }

        // Returns an empty string when nothing matched; otherwise each snippet sits on its own
        // line inside a block that begins "\n[Live Context:" and ends with "]".
        if (contextParts.isEmpty()) {
            ""
        } else {
            "\n[Live Context:\n${contextParts.joinToString("\n")}\n]"
        }
    }
}
