/*
 * Listens for posted notifications and keeps the 15 newest non-ongoing ones that have a title or
 * text in a newest-first list. The list lives in the companion object, so other code in the
 * process reads it through getRecentSummary without a service reference, and that method renders
 * up to eight entries as text.
 */
package com.valdeno.app.tools

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.util.concurrent.CopyOnWriteArrayList

class WalkieNotificationListenerService : NotificationListenerService() {
    companion object {
        // Buffer of recent notifications (thread-safe)
        val recentNotifications = CopyOnWriteArrayList<CachedNotification>()

        fun getRecentSummary(): String {
            if (recentNotifications.isEmpty()) {
                return "No recent notifications received yet."
            }
            val sb = StringBuilder()
            sb.append("Recent notifications:\n")
            // Only the eight newest are listed, one line each, such as "- [Slack] Build: done".
            recentNotifications.take(8).forEach { n ->
                sb.append("- [${n.appName}] ${n.title}: ${n.text}\n")
            }
            return sb.toString()
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        sbn ?: return
        // Skip ongoing notifications
        if (sbn.isOngoing) return

        val extras = sbn.notification.extras ?: return
        
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        
        if (title.isBlank() && text.isBlank()) return

        // Map friendly names
        val pkg = sbn.packageName
        // Checks run in order, so any package containing "gm" in any case is labelled Gmail first;
        // otherwise the last dotted segment is used, so "org.example.chat" gives "chat".
        val friendlyAppName = when {
            pkg.contains("gm", true) -> "Gmail"
            pkg.contains("whatsapp", true) -> "WhatsApp"
            pkg.contains("slack", true) -> "Slack"
            pkg.contains("messaging", true) || pkg.contains("mms") -> "Messages"
            pkg.contains("outlook", true) -> "Outlook"
            else -> pkg.substringAfterLast('.')
        }

        val cached = CachedNotification(
            appName = friendlyAppName,
            title = title,
            text = text,
            timestamp = sbn.postTime
        )
        recentNotifications.add(0, cached)
        
        // Keep at most 15 entries
        if (recentNotifications.size > 15) {
            recentNotifications.removeAt(recentNotifications.size - 1)
        }
    }
}
