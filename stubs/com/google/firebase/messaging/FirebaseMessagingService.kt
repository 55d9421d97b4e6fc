// Stand-in for Firebase's FirebaseMessagingService and RemoteMessage
// (com.google.firebase:firebase-messaging), whose push delivery needs Google's servers. Only the
// members the app calls: a test hands a RemoteMessage to the service's onMessageReceived.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification?
) {
    class Notification(val title: String?, val body: String?)
}
