/*
 * Builds the ongoing notification shown while the Operator service is armed, and registers the
 * low-importance channel it posts to. buildArmedNotification calls createNotificationChannel
 * itself, so callers need no separate setup step before posting. The notification carries two
 * PendingIntents. Tapping the body or the "Open ThrallVISION" action brings MainActivity forward.
 * The "Disarm" action starts OperatorForegroundService with a dedicated action string.
 */
package com.obrotix.thrallvision.app.operator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obrotix.thrallvision.app.MainActivity
import com.obrotix.thrallvision.app.R

/**
 * Builder utility for the persistent foreground notification representing the armed Operator capability.
 */
object OperatorNotificationFactory {
    const val CHANNEL_ID = "thrallvision_operator_channel"
    const val CHANNEL_NAME = "ThrallVISION Operator"
    /**
     * Fixed ID, so posting again with it replaces the existing notification instead of adding a
     * second one.
     */
    const val NOTIFICATION_ID = 1001

    /**
     * Ensures the notification channel is registered in the system notification manager.
     */
    fun createNotificationChannel(context: Context) {
        // IMPORTANCE_LOW posts without sound, which suits a status notice that stays up for the
        // service's whole lifetime.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Ongoing notification for ThrallVISION Operator background service"
        }
        // The safe cast turns an unexpected service type into null, and the channel is then
        // silently not created rather than throwing.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * Builds the persistent armed state notification.
     */
    fun buildArmedNotification(context: Context): Notification {
        createNotificationChannel(context)

        // Intent to bring the main application interface to the foreground
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP plus SINGLE_TOP reuses an existing MainActivity instance at the top of the
            // task instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep this PendingIntent and the disarm one distinct.
        // FLAG_UPDATE_CURRENT refreshes a matching existing intent, and FLAG_IMMUTABLE stops the
        // receiver from altering it.
        val mainPendingIntent = PendingIntent.getActivity(
            context,
            0,
            mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent to disarm/tear down the background service
        val disarmIntent = Intent(context, OperatorForegroundService::class.java).apply {
            // The service is started with this exact action string, so renaming it here changes
            // what the service receives.
            action = "com.obrotix.thrallvision.app.operator.ACTION_DISARM"
        }
        val disarmPendingIntent = PendingIntent.getService(
            context,
            1,
            disarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOngoing keeps the user from swiping the notification away. setOnlyAlertOnce stops
        // reposts under the same ID from re-alerting. Icon 0 on the actions means no action icon.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.thrallvision_icon)
            .setContentTitle("ThrallVISION Operator is armed")
            .setContentText("Background service active. Say \"Operator\" to talk.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(mainPendingIntent)
            .addAction(0, "Open ThrallVISION", mainPendingIntent)
            .addAction(0, "Disarm", disarmPendingIntent)
            .build()
    }
}
