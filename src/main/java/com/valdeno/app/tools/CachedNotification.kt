package com.valdeno.app.tools

/**
 * packageName holds the display name chosen by the listener, not always the raw package.
 */
data class CachedNotification(
    val packageName: String,
    val title: String,
    val text: String,
    val timestamp: Long
)
