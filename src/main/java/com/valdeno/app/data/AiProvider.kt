/*
 * Lists the selectable AI back ends, each pairing a label shown to users with the model identifier
 * requested by default.
 */
package com.valdeno.app.data

enum class AiProvider(val displayName: String, val defaultModel: String) {
    GROQ("Groq (Ultra-Fast 300ms)", "llama-3.3-70b-versatile"),
    GEMINI("Google Gemini (Flash)", "gemini-1.5-flash"),
    ANTHROPIC("Claude (Anthropic)", "claude-3-5-sonnet-latest"),
    OPENAI("OpenAI (GPT-4o mini)", "gpt-4o-mini"),
    OFFLINE("Offline Smart Rules", "on-device-heuristic")
}
