/*
 * Turns Firebase push messages that carry a notification payload with both a title and a body into
 * a local high-priority notification. On Android O and later, each notification first registers
 * one channel with high importance, lights, vibration and the default notification sound. Earlier
 * versions build without a channel and rely on the priority and sound set on the builder. Each
 * notification takes a new id from a counter held by the service instance, so while that instance
 * lives, new messages do not replace earlier ones.
 */
package ru.obterel.technicianmobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {

    /**
     * Starts at 1 for each new service instance, so ids repeat across instances.
     */
    private var lastId = 1

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        remoteMessage.data.isEmpty()

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // Nothing is shown when the title or body is missing or when there is no notification
            // payload.
            val title = it.title
            val body = it.body
            if (title != null && body != null) {
                System.out.println("Notification: \n" + "$title\n" + body)
                createNotification(title, body)
            }
        }
    }

    /**
     * The id doubles as the channel's visible name and description. Registering an existing id
     * again changes only its name and description, so calling this for each notification adds no
     * extra channels. It returns the id so the builder can attach it.
     */
    private fun createNotificationChannel(): String {
        val CHANNEL_ID = "push notifications"
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        // On O and later the channel's sound is what plays, so it is set here as well as on the
        // builder.
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_ID,
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = CHANNEL_ID
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.setSound(soundUri, audioAttributes)
            notificationManager.createNotificationChannel(channel)
        }
        return CHANNEL_ID
    }

    private fun createNotification(title: String, message: String) {

        val notificationBuilder: NotificationCompat.Builder
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, the channel's importance, sound and vibration govern the notification;
            // the builder's priority and sound only matter on older versions.
            notificationBuilder = NotificationCompat.Builder(this, createNotificationChannel())
        } else {
            // This constructor takes no channel and is reached only below O.
            notificationBuilder = NotificationCompat.Builder(this)
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val color = ContextCompat.getColor(this, R.color.colorPrimary)
        notificationBuilder.setContentTitle(title)
            .setContentText(message)
            .setSound(defaultSoundUri)
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setColor(color)
        val notification = notificationBuilder.build()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under an existing id would replace that notification, so the counter moves on
        // after each post.
        notificationManager.notify(lastId, notification)
        lastId++
    }
}
