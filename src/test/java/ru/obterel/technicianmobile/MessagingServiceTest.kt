/*
 * Builds MessagingService through Robolectric and calls its onMessageReceived directly with two
 * RemoteMessage notifications, then reads what the shadowed NotificationManager holds.
 */
package ru.obterel.technicianmobile

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// A push message with a title and a body shows as a notification on the app's channel.
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    @Test
    fun aMessageWithTitleAndBodyIsShownAndOneWithoutABodyIsNot() {
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        // A notification with a title but a null body must post nothing.
        service.onMessageReceived(RemoteMessage(mapOf(), RemoteMessage.Notification("Новое поручение", null)))
        assertTrue(notifications.allNotifications.isEmpty())

        service.onMessageReceived(RemoteMessage(mapOf(), RemoteMessage.Notification("Новое поручение", "Объект 1001: проверить датчики")))
        // single() fails unless exactly one notification exists, so the earlier message must not
        // have added any.
        val notification = notifications.allNotifications.single()
        assertEquals("Новое поручение", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Объект 1001: проверить датчики", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The channel id the service posts on.
        assertEquals("push notifications", notification.channelId)
    }
}
