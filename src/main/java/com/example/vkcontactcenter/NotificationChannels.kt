/*
 * Holds the id of the channel for incoming community message notifications, plus the notification
 * id and tag used when posting them. ensureMessages builds that channel at high importance, with
 * vibration, lights and the default notification sound. The application calls it at start-up.
 */
package com.example.vkcontactcenter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager

object NotificationChannels {
    /**
     * Android fixes a channel's sound and vibration once it is created, so changing them takes a
     * new id.
     */
    const val MESSAGES = "vk_contact_center_messages_v2"
    const val MESSAGES_NOTIFICATION_ID = 24001
    const val MESSAGES_NOTIFICATION_TAG = "vkcc_messages"

    fun ensureMessages(context: Context) {
        // The !! throws if the service lookup returns null.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            MESSAGES,
            "Сообщения сообществ",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Всплывающие уведомления о новых входящих сообщениях"
            enableVibration(true)
            enableLights(true)
            lightColor = Color.rgb(38, 136, 235)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        // Creating a channel whose id already exists keeps the user's settings, so this call can
        // repeat on every start.
        manager.createNotificationChannel(channel)
    }
}
