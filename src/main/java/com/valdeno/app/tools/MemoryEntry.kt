/*
 * Holds one remembered note whose id and timestamp default to the current millisecond clock, and
 * renders that timestamp in the device locale.
 */
package com.valdeno.app.tools

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class MemoryEntry(
    val id: Long = System.currentTimeMillis(),
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun getFormattedDate(): String {
        val format = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
        return format.format(Date(timestamp))
    }
}
