/*
 * Posting goes through show: it bails out when canNotify is false, makes sure the channels exist,
 * then maps the requested channel onto a known id. It then wraps the url in a PendingIntent keyed
 * by the notification id and posts the notification under that same id. The channels list is the
 * shared state, read both when channels are created and when the requested channel is checked, so
 * an id missing from it can never be posted to.
 */
package com.zenrovel.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Creates the app's notification channels and posts notifications that open
 * [MainActivity] at a given URL. The small icon is the status-bar leaf; the
 * large icon is the notif_large image.
 */
object Notifier {

    // Accent colour applied to the notification.
    private const val DEFAULT_BRAND_COLOR = "#4CAF50"

    /**
     * Each entry is channel id, user-visible name and importance; because ensureChannels skips ids
     * that already exist, editing an entry here does not change a channel already made on a
     * device.
     */
    private val channels: List<Triple<String, String, Int>> by lazy { listOf(
        Triple("tasks", "Tasks & reminders", NotificationManager.IMPORTANCE_HIGH),
        Triple("chat", "Group chat", NotificationManager.IMPORTANCE_HIGH),
        Triple("friends", "Friend requests", NotificationManager.IMPORTANCE_HIGH),
        Triple("challenges", "Group challenges", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("groups", "Group updates & Library", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("nudges", "Motivation & nudges", NotificationManager.IMPORTANCE_DEFAULT),
        Triple("general", "Other", NotificationManager.IMPORTANCE_DEFAULT),
    ) }

    fun ensureChannels(c: Context) {
        // Channels exist only from API 26; below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java)
        for ((id, name, imp) in channels) {
            // Creating only missing ids keeps this cheap to call before every notification and
            // leaves existing channels untouched.
            if (nm.getNotificationChannel(id) == null) {
                nm.createNotificationChannel(NotificationChannel(id, name, imp).apply {
                    enableLights(true); lightColor = Color.GREEN
                })
            }
        }
    }

    fun canNotify(c: Context): Boolean {
        // From API 33 the runtime POST_NOTIFICATIONS grant is required; on older versions only the
        // app-level switch checked below applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(c).areNotificationsEnabled()
    }

    fun show(c: Context, id: Int, title: String, body: String, url: String, channel: String) {
        if (!canNotify(c)) return
        ensureChannels(c)
        // Unknown channel ids fall back to the "general" channel.
        val ch = if (channels.any { it.first == channel }) channel else "general"
        val open = Intent(c, MainActivity::class.java).apply {
            // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a
            // second copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("url", url)
        }
        // Using id as the request code keeps PendingIntents for different notifications apart,
        // since intents that differ only in extras count as equal; with FLAG_UPDATE_CURRENT, a
        // second show with id 7 replaces the url of the first id 7 intent.
        val pi = PendingIntent.getActivity(
            c, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(c, ch)
            // Monochrome status-bar icon.
            .setSmallIcon(R.drawable.ic_stat_leaf)
            // Large image; left out if it cannot be decoded.
            .setLargeIcon(try { BitmapFactory.decodeResource(c.resources, R.drawable.notif_large) }
                catch (e: Exception) { null })
            .setColor(Color.parseColor(DEFAULT_BRAND_COLOR))
            .setContentTitle(title)
            .setContentText(body)
            // BigTextStyle shows the full message when expanded.
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (ch == "chat") NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_REMINDER)
            .build()
        // Permission can be revoked between canNotify and this call, so the SecurityException is
        // swallowed and the notification is dropped.
        try {
            NotificationManagerCompat.from(c).notify(id, notif)
        } catch (_: SecurityException) { /* permission revoked */ }
    }
}
