/*
 * Checks notifications. Notifier.show picks the channel, falls back to general for an unknown one,
 * and its tap opens MainActivity with the url extra. Pushes through the messaging service reach
 * both the tray and the open page's JavaScript. Group messages skip the tray only while the
 * activity is resumed. The permission prompt and the settings dialog are offered as limited here.
 * push() builds a data-only RemoteMessage from key/value pairs.
 */
package com.zenrovel.app

import android.Manifest
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NotificationsTest : AppTest() {

    /**
     * Only a data payload is set, so every field, the id included, arrives as a string.
     */
    private fun push(vararg data: Pair<String, String>) =
        messaging().onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    @Test
    fun showsANotificationThatOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, 3, "Water the plants", "Due now", "tasks.php?id=3", "tasks")
        Notifier.show(app, 4, "Hello", "Something new", "index.php", "no-such-channel")
        // Posting creates all seven of the app's channels, not only the ones used.
        assertEquals(7, tray.notificationChannels.size)
        assertEquals("tasks", tray.getNotification(3).channelId)
        assertEquals("general", tray.getNotification(4).channelId)
        val open = shadowOf(tray.getNotification(3).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("tasks.php?id=3", open.getStringExtra("url"))

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.show(app, 5, "Blocked", "", "index.php", "general")
        // With the permission denied, notification 5 is not posted, so the tray keeps two.
        assertEquals(2, tray.size())
    }

    @Test
    fun pushIsShownAndPassedToTheOpenPage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = launch()
        push("id" to "7", "title" to "Ana", "body" to "Ready?", "url" to "friends.php", "channel" to "friends")
        assertEquals("Ana", tray.getNotification(7).extras.getString("android.title"))
        assertEquals("friends", tray.getNotification(7).channelId)
        // The page receives only the id, as a JSON string escaped inside the call. The && makes
        // the call do nothing when the page defines no handler.
        assertEquals("window.ffOnPush && window.ffOnPush(\"{\\\"id\\\":7}\")", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test
    fun groupMessagesStayOutOfTheTrayOnlyWhileTheAppIsOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = launch()
        push("id" to "8", "type" to "group_message", "title" to "Group", "channel" to "chat")
        // While the activity is resumed, nothing goes to the tray and the page is told instead.
        assertEquals(0, tray.size())
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("8"))
        // Once paused, the same kind of message goes to the tray.
        controller.pause()
        push("id" to "9", "type" to "group_message", "title" to "Group", "channel" to "chat")
        assertEquals("chat", tray.getNotification(9).channelId)
    }

    @Test
    fun asksForThePermissionOnceThenOffersSettingsOnceADay() {
        val a = launch()
        a.open(SITE)
        val prompt = shadowOf(a).lastRequestedPermission
        // The first visit asks for the permission and shows no dialog.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), prompt.requestedPermissions.toList())
        assertNull(ShadowDialog.getLatestDialog())

        a.open(SITE)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Notifications are turned off", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The second visit shows the dialog without asking for the permission again.
        assertTrue(prompt === shadowOf(a).lastRequestedPermission)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        a.open(SITE)
        // Right after the dismissal no new dialog appears; the latest dialog is still the
        // dismissed one.
        assertTrue(dialog === ShadowDialog.getLatestDialog())

        // The page can still ask again.
        a.bridge.requestNotificationPermission()
        // The bridge call makes a new request even after the one-time prompt.
        assertNotSame(prompt, shadowOf(a).lastRequestedPermission)
    }
}
