/*
 * Posts and removes ongoing low-importance notifications, one per NotificationChannelType; the
 * type supplies both the channel id and the notification id. On Android 8.0 and later, notify
 * first creates the channel, named after the title, because posting on those versions needs an
 * existing channel. Posting again with the same type replaces the earlier notification, and cancel
 * removes it by the same id.
 */
package com.belvetec.ang.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.belvetec.ang.enums.NotificationChannelType

object NotificationHelper {
    fun notify(type: NotificationChannelType, context: Context, title: String, content: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(type.channelId, title, NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(context, type.channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(content)
            .setOngoing(true)
            .build()
        manager.notify(type.notificationId, notification)
    }

    fun cancel(type: NotificationChannelType, context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(type.notificationId)
    }
}
