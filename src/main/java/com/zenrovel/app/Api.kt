package com.zenrovel.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/** Talks to the server endpoints the app needs:
 *  - poll.php   : fetch notifications addressed to this device secret
 *  - handoff.php: exchange the device secret for a login URL for the WebView
 *  - register_device.php / unregister_device.php: FCM token registration
 *  - app_version.json: update manifest
 */
object Api {

    fun userAgent() = "ZenroVelApp/1.0.3"

    /**
     * Returns null on any exception, "UNAUTHORIZED" on a 401, otherwise the body text even for
     * non-2xx responses.
     */
    private fun call(path: String, post: Map<String, String>?, secret: String?): String? {
        return try {
            val u = URL("https://app-server.example/" + path)
            val h = u.openConnection() as HttpURLConnection
            // Values are milliseconds: 15 s to connect, 20 s to read.
            h.connectTimeout = 15000
            h.readTimeout = 20000
            h.setRequestProperty("User-Agent", userAgent())
            h.setRequestProperty("Accept", "application/json")
            // The device secret is sent as a header rather than in the URL.
            if (secret != null) h.setRequestProperty("X-FF-Device", secret)
            if (post != null) {
                h.requestMethod = "POST"
                h.doOutput = true
                h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = post.entries.joinToString("&") {
                    // Keys and values are form-encoded in UTF-8, so "a b&c" is sent as "a+b%26c".
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                h.outputStream.use { it.write(body.toByteArray()) }
            }
            // Non-2xx bodies come from errorStream, which may be null; the safe calls then leave
            // text as null.
            val stream = if (h.responseCode in 200..299) h.inputStream else h.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }
            // A 401 is reported as a distinct marker instead of the response body.
            if (h.responseCode == 401) "UNAUTHORIZED" else text
        } catch (e: Exception) { null }
    }

    /** Returns null on a failure (no response, network/parse error).
     *  An empty list is returned when the server rejects this device's secret (401)
     *  or reports no success. */
    fun poll(secret: String): List<Incoming>? {
        val raw = call("api/notifications/poll.php", null, secret) ?: return null
        // A rejected secret yields an empty list, so callers see it as "nothing new" rather than
        // as a failure.
        if (raw == "UNAUTHORIZED") return emptyList()
        return try {
            val j = JSONObject(raw)
            if (!j.optBoolean("success")) return emptyList()
            val arr = j.getJSONObject("data").getJSONArray("items")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing or non-integer id throws and the whole poll returns null; url defaults
                // to "index.php", channel to "general".
                Incoming(o.getInt("id"), o.optString("type"), o.optString("title"),
                    o.optString("body"), o.optString("url", "index.php"), o.optString("channel", "general"))
            }
        } catch (e: Exception) { null }
    }

    fun handoff(secret: String, next: String): String? {
        val raw = call("api/app/handoff.php", mapOf("next" to next), secret) ?: return null
        return try {
            val j = JSONObject(raw)
            // A missing data or url field throws and is caught, so it also returns null.
            if (j.optBoolean("success")) j.getJSONObject("data").getString("url") else null
        } catch (e: Exception) { null }
    }

    fun registerToken(secret: String, token: String) {
        call("api/notifications/register_device.php",
            mapOf("fcm_token" to token, "platform" to "android", "app_version" to "1.0.3"),
            secret)
    }

    fun unregister(secret: String) {
        // An empty map still makes this a POST, with an empty body.
        call("api/notifications/unregister_device.php", emptyMap(), secret)
    }

    /** Fetch the update manifest. Returns null on any failure. */
    fun latestVersion(): JSONObject? {
        val raw = call("app_version.json", null, null) ?: return null
        return try { JSONObject(raw) } catch (e: Exception) { null }
    }
}
