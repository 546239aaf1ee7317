package com.valdeno.app.tools

/**
 * appName is the display name chosen by the listener, such as Gmail, not always the raw package.
 */
data class CachedNotification(
    val appName: String,
    val title: String,
    val text: String,
    val timestamp: Long
)
