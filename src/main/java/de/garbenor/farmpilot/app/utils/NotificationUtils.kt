/*
 * Creates the notification channel that a Service needs on Android 8.0 (API 26) and later, and
 * returns the channel id. getChannel checks the SDK level and only calls createChannel on API 26
 * and later. On older systems it returns an empty string.
 */
package de.garbenor.farmpilot.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.graphics.Color
import android.os.Build

internal class NotificationUtils {
    companion object {
        const val CHANNEL_NAME = "Farmpilot Service"

        @Synchronized
        @JvmStatic
        fun createChannel(service: Service): String {
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            val channelName = CHANNEL_NAME
            val channelComment = "Farmpilot Service"
            val importance = NotificationManager.IMPORTANCE_LOW
            // The same string serves as the channel id and as the name the user sees. Low
            // importance keeps the notification silent.
            val notificationChannel = NotificationChannel(channelName, channelComment, importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel)
            } else {
                service.stopSelf()
            }
            return channelName
        }

        /**
         * Returns the notification channel if it is supported by the operation system.
         *
         * @return the notification channel name or an empty string.
         */
        @JvmStatic
        fun getChannel(service: Service): String {
            // channels only exist from API level 26 on
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createChannel(service)
            } else {
                ""
            }
        }
    }
}
