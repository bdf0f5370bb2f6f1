/*
 * Each getter reads one key from the private "ff" preferences file, and each setter writes it back
 * asynchronously with apply().
 */
package com.zenrovel.app

import android.content.Context

/**
 * SharedPreferences-backed store for the device secret, the FCM token and
 * prompt/dismissal state. Survives process death.
 */
object Prefs {
    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("ff", Context.MODE_PRIVATE)

    fun deviceSecret(c: Context): String? = sp(c).getString("secret", null)
    fun setDeviceSecret(c: Context, v: String?) {
        // A null value deletes the key, so deviceSecret then returns null again.
        sp(c).edit().apply { if (v == null) remove("secret") else putString("secret", v) }.apply()
    }

    fun fcmToken(c: Context): String? = sp(c).getString("fcm", null)
    fun setFcmToken(c: Context, v: String?) { sp(c).edit().putString("fcm", v).apply() }

    fun askedNotifPermission(c: Context): Boolean = sp(c).getBoolean("asked_notif", false)
    /**
     * This flag is one-way; nothing here clears it.
     */
    fun setAskedNotifPermission(c: Context) { sp(c).edit().putBoolean("asked_notif", true).apply() }

    /**
     * The value is 0 when no prompt was ever recorded.
     */
    fun lastHealthPrompt(c: Context): Long = sp(c).getLong("health_prompt", 0L)
    fun setLastHealthPrompt(c: Context, t: Long) { sp(c).edit().putLong("health_prompt", t).apply() }

    /**
     * The value is 0 until a code is stored.
     */
    fun dismissedUpdate(c: Context): Int = sp(c).getInt("dismissed_update", 0)
    fun setDismissedUpdate(c: Context, code: Int) { sp(c).edit().putInt("dismissed_update", code).apply() }
}
