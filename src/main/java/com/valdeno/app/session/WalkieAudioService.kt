/*
 * Runs a foreground service that keeps microphone capture alive while the screen is off. Callers
 * use the companion's start and stop. onCreate registers the notification channel before
 * onStartCommand posts the ongoing notification that uses it. The service can only be started; it
 * accepts no bindings.
 */
package com.valdeno.app.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.valdeno.app.MainActivity
import com.valdeno.app.R

class WalkieAudioService : Service() {

    companion object {
        const val CHANNEL_ID = "walkie_audio_channel"
        const val NOTIFICATION_ID = 4040

        fun start(context: Context) {
            val intent = Intent(context, WalkieAudioService::class.java)
            // A service launched this way must call startForeground soon after starting, and
            // onStartCommand does so on every start.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WalkieAudioService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildForegroundNotification()
        // From Android 10 on, the microphone service type is passed so the system permits audio
        // capture while the service runs in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        // Low importance keeps the persistent notification silent; creating a channel whose ID
        // already exists leaves the existing one in place.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ValdeNo Ambient Voice Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Push-to-Talk audio capture responsive when screen is off"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java)
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent; tapping
        // the notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ValdeNo Active")
            .setContentText("Push-to-Talk ready (Double-tap Volume Up to speak)")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
