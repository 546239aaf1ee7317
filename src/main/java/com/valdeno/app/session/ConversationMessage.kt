/*
 * Holds one chat entry; id defaults to creation time in milliseconds.
 */
package com.valdeno.app.session

data class ConversationMessage(
    val id: Long = System.currentTimeMillis(),
    val sender: String,
    val text: String,
    val latencyMs: Long? = null
)
