/*
 * Holds a memo's text together with a Long timestamp.
 */
package com.valdeno.app.tools

data class VoiceMemo(
    val text: String,
    val timestamp: Long
)
