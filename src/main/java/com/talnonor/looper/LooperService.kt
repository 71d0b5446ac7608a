/*
 * A started, non-bindable service that only promotes itself to the foreground with an ongoing
 * low-importance notification; tapping the notification opens MainActivity. Every start command
 * recreates the channel and the notification and calls startForeground again, which refreshes the
 * same notification ID.
 */
package com.talnonor.looper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Foreground service that keeps the process running with an ongoing
 *  notification while looping. */
class LooperService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL, "LoopMate running", NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)

        // PendingIntents need FLAG_IMMUTABLE from API 31 on. SINGLE_TOP reuses an activity already
        // on top instead of stacking another.
        val activityIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)

        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("LoopMate")
            .setContentText("Looping is running")
            .setContentIntent(activityIntent)
            .setOngoing(true)
            .build()

        // The microphone service type exists only from API 30, so API 29 declares playback alone
        // and older versions pass no type.
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                    or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, the service stays down until something starts it again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "looper"
        /**
         * startForeground rejects a notification ID of zero.
         */
        private const val NOTIFICATION_ID = 1
    }
}
