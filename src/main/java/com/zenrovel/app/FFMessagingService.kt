package com.zenrovel.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/** Receives FCM registration tokens and data push payloads, and builds the notification itself. */
class FFMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs.setFcmToken(this, token)
        // Register immediately if we already have a device secret; otherwise ask the web layer
        // to run its push registration.
        val secret = Prefs.deviceSecret(this)
        if (secret != null) {
            Thread { Api.registerToken(secret, token) }.start()
        } else {
            MainActivity.current?.get()?.runJs("window.ffRegisterPush && window.ffRegisterPush(true)")
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        // Messages with no data payload are ignored.
        if (d.isEmpty()) return
        // A missing or non-numeric id falls back to the current time modulo Int.MAX_VALUE, which
        // always fits in an Int.
        val id = d["id"]?.toIntOrNull() ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val title = d["title"] ?: "ZenroVel"
        val body = d["body"] ?: ""
        val url = d["url"] ?: "index.php"
        val channel = d["channel"] ?: "general"

        val activity = MainActivity.current?.get()
        // Group messages skip the tray only while the app is in the foreground with a live
        // activity.
        val showInTrayToo = !(MainActivity.foreground && activity != null && d["type"] == "group_message")

        if (showInTrayToo) {
            Notifier.show(this, id, title, body, url, channel)
        }

        // If the app is open, let the web layer know about the notification.
        if (MainActivity.foreground && activity != null) {
            // Only the id reaches the page.
            val payload = JSONObject().put("id", id).toString()
            activity.pushToPage(payload)
        }
    }
}
