/*
 * Bundles reply text with an error flag and latency, which default to false and 0.
 */
package com.valdeno.app.ai

data class AiResponse(
    val replyText: String,
    val isError: Boolean = false,
    val latencyMs: Long = 0L,
)
