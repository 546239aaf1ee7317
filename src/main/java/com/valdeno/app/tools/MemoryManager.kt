/*
 * Keeps short text notes in a newest-first list and mirrors it to a JSON array file in the app's
 * private files directory. The constructor loads the file once; remember and deleteMemory change
 * the list and then rewrite the whole file, while recall only reads. The copy-on-write list lets a
 * thread iterate a fixed snapshot while another adds or removes.
 */
package com.valdeno.app.tools

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class MemoryManager(private val context: Context) {
    private val memoryFile = File(context.filesDir, "walkie_memories.json")
    val memories = CopyOnWriteArrayList<MemoryEntry>()

    init {
        loadMemories()
    }

    /**
     * A missing file leaves the list empty, and fields absent from a stored object fall back to
     * empty text or the current time. On a parse error the trace is printed and entries read
     * before it stay.
     */
    private fun loadMemories() {
        if (!memoryFile.exists()) return
        try {
            val content = memoryFile.readText()
            val jsonArray = JSONArray(content)
            memories.clear()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                memories.add(
                    MemoryEntry(
                        id = obj.optLong("id", System.currentTimeMillis()),
                        text = obj.optString("text", ""),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis())
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes every entry rather than a delta, so each change costs a full rewrite; a failed write
     * is only printed and the in-memory list keeps the change.
     */
    private fun saveToFile() {
        try {
            val jsonArray = JSONArray()
            for (m in memories) {
                val obj = JSONObject()
                obj.put("id", m.id)
                obj.put("text", m.text)
                obj.put("timestamp", m.timestamp)
                jsonArray.put(obj)
            }
            memoryFile.writeText(jsonArray.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun remember(rawText: String): String {
        var cleanText = rawText.trim()
        // Remove prefixes like "remember that" or "remember to"
        val prefixes = listOf("remember that", "remember to", "remember", "don't forget that", "don't forget", "note that")
        // Longer phrases come before their shorter forms, so "Remember that: car in 4B" becomes
        // "car in 4B", not "that: car in 4B"; only the first matching phrase is stripped.
        for (p in prefixes) {
            if (cleanText.startsWith(p, ignoreCase = true)) {
                cleanText = cleanText.substring(p.length).trim().removePrefix(":").trim()
                break
            }
        }

        // Saying just "remember" would leave nothing, so the raw text is stored instead.
        if (cleanText.isBlank()) cleanText = rawText.trim()

        val entry = MemoryEntry(text = cleanText)
        memories.add(0, entry) // Add to beginning
        saveToFile()

        return "Got it. I'll remember that $cleanText."
    }

    fun recall(query: String): String {
        if (memories.isEmpty()) {
            return "You haven't asked me to remember anything yet. You can say 'Remember that my car is in slot 4B'."
        }

        // Keywords are the words longer than two characters left after the question words are
        // removed as whole words. A memory matches if it contains any keyword as a substring.
        val q = query.lowercase()
        // Match keywords
        val keywords = q.replace(Regex("\\bwhere\\b"), "")
            .replace(Regex("\\bwhat\\b"), "")
            .replace(Regex("\\bdid\\b"), "")
            .replace(Regex("\\bi\\b"), "")
            .replace(Regex("\\bdo\\b"), "")
            .replace(Regex("\\byou\\b"), "")
            .replace(Regex("\\bremember\\b"), "")
            .replace(Regex("\\babout\\b"), "")
            .split(" ")
            .filter { it.length > 2 }

        // Find the first memory containing any keyword
        val match = memories.firstOrNull { m ->
            val text = m.text.lowercase()
            // Example: "where is my car parked" gives keywords car and parked, and the newest
            // memory holding either, even inside a longer word, is returned.
            keywords.any { text.contains(it) }
        }

        return if (match != null) {
            "You asked me to remember: \"${match.text}\" (saved on ${match.getFormattedDate()})."
        } else {
            val recent = memories.take(3).joinToString("; ") { it.text }
            "I couldn't find an exact match. Here are your recent memories: $recent"
        }
    }

    /**
     * Removes every entry sharing that id, then rewrites the file.
     */
    fun deleteMemory(id: Long) {
        memories.removeAll { it.id == id }
        saveToFile()
    }
}
