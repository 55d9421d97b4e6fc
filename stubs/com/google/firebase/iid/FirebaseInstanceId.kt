// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), whose instance id
// needs Google's servers. Only the members the app calls. The token is made on the device, kept
// for the process, and handed to the success listeners on the main thread; it never fails on its
// own, so failure listeners are only kept.
package com.google.firebase.iid

import android.os.Handler
import android.os.Looper
import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val token = UUID.randomUUID().toString()

    val instanceId: InstanceIdTask get() = InstanceIdTask(InstanceIdResult(token, token))

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}

class InstanceIdResult(val id: String, val token: String)

class InstanceIdTask(private val result: InstanceIdResult) {

    fun addOnSuccessListener(listener: (InstanceIdResult) -> Unit): InstanceIdTask {
        Handler(Looper.getMainLooper()).post { listener(result) }
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): InstanceIdTask = this
}
