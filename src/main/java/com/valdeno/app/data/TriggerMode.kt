/*
 * Enumerates ways to start a voice session, each with a user-facing label.
 */
package com.valdeno.app.data

enum class TriggerMode(val displayName: String) {
    VOLUME_DOUBLE_TAP("Double-Tap Volume Up"),
    ASSISTANT_SHORTCUT("Long-Press Power / Assistant"),
    ON_SCREEN_ONLY("On-Screen Button Only")
}
