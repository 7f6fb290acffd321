package com.ralbezo.uemap

import android.annotation.SuppressLint
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Forwards a new token, and data messages that carry send_from_ube, to MainActivity by a broadcast
 * inside this app; MainActivity stores the token and sends it with its queries.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class ube_firebase: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        println("ube_firebase: " + token)
        val intent = Intent("com.ralbezo.uemap.broadcast")
        // Restricting the broadcast to this package keeps the token and payload from reaching
        // other apps' receivers.
        intent.setPackage(packageName)
        intent.putExtra("a","...FireBaseToken.." + token)
        sendBroadcast(intent)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Only payloads carrying the send_from_ube key are forwarded, and other data messages are
        // ignored.
        if (remoteMessage.data.containsKey("send_from_ube")) {
            println("ube_firebase: " + remoteMessage.data.get("send_from_ube"))
            val intent = Intent("com.ralbezo.uemap.broadcast")
            intent.setPackage(packageName)
            intent.putExtra("a", "...FireBaseData.." + remoteMessage.data.get("send_from_ube"))
            sendBroadcast(intent)
        }
    }
}
