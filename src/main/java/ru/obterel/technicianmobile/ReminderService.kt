package ru.obterel.technicianmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Started by the alarm ObjectActivity sets five minutes before a service ends. Shows a
 * notification with the object and the time the service ends, then stops itself.
 */
class ReminderService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra("objectId")) {
            showReminder(
                intent.getStringExtra("objectId") ?: "",
                intent.getStringExtra("objectName") ?: "",
                intent.getLongExtra("time", System.currentTimeMillis())
            )
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun showReminder(objectId: String, objectName: String, time: Long) {
        val channelId = "service reminders"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val endTime = SimpleDateFormat("HH:mm").format(Date(time))
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Обслуживание заканчивается")
            .setContentText("$objectName ($objectId): время обслуживания истекает в $endTime")
            .setSmallIcon(R.drawable.notification_icon)
            .setAutoCancel(true)
            .build()
        // One notification per object, like the alarm: a later reminder replaces the earlier one.
        notificationManager.notify(objectId.toIntOrNull() ?: 0, notification)
    }
}
