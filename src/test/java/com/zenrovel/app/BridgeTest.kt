/*
 * Checks the JavaScript bridge that MainActivity exposes to its page. It covers the info JSON and
 * storing the device secret, and the refusal of every call while the current page is off the
 * site's HTTPS host. It also covers parsing CSS colours for the system bars, the settings screens
 * the bridge opens, and which URLs it previews or hands to other apps. Each test launches the
 * activity and calls the bridge directly. Results are read from Prefs, the window, the started
 * activities and the latest toast.
 */
package com.zenrovel.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import androidx.core.view.WindowCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BridgeTest : AppTest() {

    @Test
    fun givesInfoAndStoresTheDeviceSecret() {
        Prefs.setFcmToken(app, "token-1")
        val a = launch()
        val info = JSONObject(a.bridge.getInfo())
        assertEquals("1.0.3", info.getString("version"))
        assertEquals("token-1", info.getString("fcmToken"))
        // When no secret is stored, the field is an empty string rather than missing.
        assertEquals("", info.getString("deviceSecret"))
        // False because no notification permission was granted in this test.
        assertFalse(info.getBoolean("notificationsEnabled"))

        a.bridge.setDeviceSecret(SECRET)
        assertEquals(SECRET, Prefs.deviceSecret(app))
        assertEquals(SECRET, JSONObject(a.bridge.getInfo()).getString("deviceSecret"))
        // Storing a secret also schedules the polling work, which is not finished yet.
        assertFalse(pollState()!!.isFinished)
    }

    @Test
    fun dropsSecretsThatArentLongAlphanumericStrings() {
        val a = launch()
        // 31 and 129 characters fall outside the accepted length. The hyphen and space cases are
        // 40 characters long but contain characters that are not letters or digits.
        for (bad in listOf("a".repeat(31), "a".repeat(129), "abc-".repeat(10), "abcd efgh ".repeat(4))) {
            a.bridge.setDeviceSecret(bad)
            assertNull(bad, Prefs.deviceSecret(app))
        }
        // A rejected secret schedules no polling, so no work exists under the unique name.
        assertNull(pollState())
    }

    @Test
    fun ignoresPagesOffOurHttpsHost() {
        Prefs.setDeviceSecret(app, SECRET)
        val a = launch()
        // A different host and plain http on the right host both count as off-site.
        for (url in listOf("https://other.example/index.php", "http://zenrovel.example/index.php")) {
            a.client.onPageStarted(a.web, url, null)
            // Off-site, getInfo answers an empty JSON object rather than the device's details.
            assertEquals("{}", a.bridge.getInfo())
            a.bridge.setDeviceSecret("z".repeat(40))
            a.bridge.openExternal("https://other.example/")
            a.bridge.openNotificationSettings()
            a.bridge.setBarColor("#ffffff")
        }
        assertEquals(SECRET, Prefs.deviceSecret(app))
        assertNull(shadowOf(a).nextStartedActivity)
        // The white that was asked for was never applied to the status bar.
        assertTrue(a.window.statusBarColor != Color.WHITE)
    }

    @Test
    fun setsTheBarColours() {
        val a = launch()
        // Each case is the input, the expected colour and whether the bars switch to dark icons.
        // #fff expands to white, and spaces around the value are trimmed. An eight-digit hex keeps
        // its first three pairs, so 44 is dropped. rgb channels above 255 are clamped, so 300
        // becomes 255, and the rgba alpha is not applied.
        val cases = listOf(Triple("#fff", Color.WHITE, true), Triple(" #102030 ", Color.rgb(16, 32, 48), false),
            Triple("#11223344", Color.rgb(0x11, 0x22, 0x33), false), Triple("rgb(12, 34, 300)", Color.rgb(12, 34, 255), false),
            Triple("rgba(250,250,250,0.5)", Color.rgb(250, 250, 250), true))
        for ((css, colour, light) in cases) {
            a.bridge.setBarColor(css)
            assertEquals(css, colour, a.window.statusBarColor)
            assertEquals(css, colour, a.window.navigationBarColor)
            val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
            assertEquals(css, light, bars.isAppearanceLightStatusBars)
            assertEquals(css, light, bars.isAppearanceLightNavigationBars)
        }
        // Four hex digits, a colour name, too few rgb values and the empty string are all ignored.
        // The last good colour, 250,250,250 from the rgba case, therefore stays.
        for (bad in listOf("#abcd", "blue", "rgb(1,2)", "")) {
            a.bridge.setBarColor(bad)
            assertEquals(bad, Color.rgb(250, 250, 250), a.window.statusBarColor)
        }
    }

    @Test
    fun opensTheSettingsScreenThatExistsOrTheAppDetails() {
        val a = launch()
        a.bridge.openNotificationSettings()
        val notif = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.action)
        assertEquals("com.zenrovel.app", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // Only the app-details screen exists on this device.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zenrovel.app"))
        shadowOf(app.packageManager).addResolveInfoForIntent(details,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "AppDetails" } })
        // Battery and auto-start both fall back to app details, since their own screens are not
        // registered here.
        a.bridge.openBatterySettings()
        assertEquals(details.dataString, shadowOf(a).nextStartedActivity.dataString)
        a.bridge.openAutoStartSettings()
        assertEquals(details.dataString, shadowOf(a).nextStartedActivity.dataString)
        // Exactly two activities were started, and the failed attempts left nothing queued.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun previewsOnlyTheFileEndpointsAndOpensOnlyWebLinksOutside() {
        val a = launch()
        // A site page that is not a file endpoint, and a mail link, are both ignored without a
        // toast.
        a.bridge.previewFile("https://zenrovel.example/notes.php?id=1")
        a.bridge.previewFile("mailto:a@zenrovel.example")
        assertNull(ShadowToast.getTextOfLatestToast())
        a.bridge.previewFile("https://zenrovel.example/api/notes/download.php?id=1")
        assertEquals("Opening…", ShadowToast.getTextOfLatestToast())

        // intent: and file: URLs are refused; only the http link below reaches another app.
        a.bridge.openExternal("intent://scan/#Intent;scheme=zxing;end")
        a.bridge.openExternal("file:///data/data/com.zenrovel.app/shared_prefs/ff.xml")
        assertNull(shadowOf(a).nextStartedActivity)
        a.bridge.openExternal("http://blog.example/post")
        assertEquals("http://blog.example/post", shadowOf(a).nextStartedActivity.dataString)
    }
}
