// Stand-in for Firebase Cloud Messaging (its work happens on Google's servers, which these
// machines can't reach): the registration token is made once for this install, and messages
// reach the service only when something calls it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}

class FirebaseMessaging private constructor() {
    /**
     * A new token every process here, unlike FCM's persisted token.
     */
    private val installToken = UUID.randomUUID().toString()
    private var autoInit = false

    fun setAutoInitEnabled(enabled: Boolean) { autoInit = enabled }

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
