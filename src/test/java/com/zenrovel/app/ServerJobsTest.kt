/*
 * Runs the app's server jobs against the in-process test server. These are unregistering on
 * logout, the purchase handoff link, file previews into ViewerActivity, push-token registration,
 * polling for queued items and the update offer. The work happens on the app's own threads and in
 * WorkManager, so tests wait with waitFor and started(), which pump the main looper until a result
 * shows up. held() reads the kernel's TCP tables, taking the port from the local address column in
 * hex and the state from the fourth column. It shows that a failed preview leaves no connection to
 * the file endpoint open.
 */
package com.zenrovel.app

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ZenroVelServer

/** The jobs that talk to the ZenroVel server, here its stand-in in stubs/. */
class ServerJobsTest : AppTest() {

    /** Waits until the app's own thread starts an activity, and gives its intent. */
    private fun MainActivity.started(): Intent {
        // peek leaves the intent queued, so the call that follows can take it.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    /** Whether the app still holds its end of the connection from [port] open (established or
     *  close-wait), as Linux's socket tables tell. */
    private fun held(port: Int) = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { File(it).readLines().drop(1) }
        .map { it.trim().split(Regex("\\s+")) }.any { it[1].substringAfterLast(':').toInt(16) == port && it[3] in setOf("01", "08") }

    @Test
    fun logoutDropsTheSecretAndUnregisters() {
        // The server knows this device with a token, so logout has something to clear.
        ZenroVelServer.addDevice(SECRET).fcmToken = "token-1"
        Prefs.setDeviceSecret(app, SECRET)
        val a = launch()
        // Logout stays in the WebView. The secret and the polling are cleared during the tap,
        // while the server-side unregister is waited for below.
        assertFalse(a.tap("https://zenrovel.example/logout.php"))
        assertNull(Prefs.deviceSecret(app))
        assertEquals(WorkInfo.State.CANCELLED, pollState())
        waitFor { ZenroVelServer.device(SECRET)!!.fcmToken == null }
    }

    @Test
    fun purchaseOpensTheHandoffLinkAndReloadsOnReturn() {
        ZenroVelServer.addDevice(SECRET)
        Prefs.setDeviceSecret(app, SECRET)
        val a = launch()
        // The checkout link is taken over, and the link to open arrives from the app's own thread,
        // hence started().
        assertTrue(a.tap("https://zenrovel.example/api/payment/checkout.php?plan=year"))
        val link = a.started()
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The link carries a token query parameter and next=pricing.php.
        assertTrue(link.dataString, link.dataString!!.startsWith("https://zenrovel.example/app_login.php?token="))
        assertEquals("pricing.php", link.data!!.getQueryParameter("next"))

        // Two returns but only one reload, so only the first resume after the handoff reloads the
        // page.
        controller.pause().resume()
        controller.pause().resume()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun purchaseFallsBackToThePlainPricingPage() {
        val a = launch()
        // With no secret stored, the plain pricing page opens.
        a.tap("https://zenrovel.example/pricing.php")
        assertEquals("https://zenrovel.example/pricing.php", a.started().dataString)
        // A secret that the server rejects.
        Prefs.setDeviceSecret(app, SECRET)
        // No device was added for SECRET, so the server rejects it and the same fallback opens.
        a.tap("https://zenrovel.example/pricing.php")
        assertEquals("https://zenrovel.example/pricing.php", a.started().dataString)
    }

    @Test
    fun previewsASharedFileInTheViewer() {
        // A one-page PDF built with PDFBox, so the viewer has a real document to open.
        val pdf = ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }.toByteArray()
        // The non-ASCII name checks that the title survives the download unchanged.
        ZenroVelServer.addFile(1, "Café notes.pdf", "application/pdf", pdf, "ana")
        CookieManager.getInstance().setCookie("https://zenrovel.example/", ZenroVelServer.login("ana"))
        val a = launch()
        assertTrue(a.tap("https://zenrovel.example/shared_file.php?id=1"))
        val viewer = a.started()
        assertEquals(ViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("application/pdf", viewer.getStringExtra("type"))
        assertEquals("Café notes.pdf", viewer.getStringExtra("title"))
        // The viewer gets the exact downloaded bytes through the path extra.
        assertArrayEquals(pdf, File(viewer.getStringExtra("path")!!).readBytes())
        // The viewer opens this file without finishing.
        assertFalse(Robolectric.buildActivity(ViewerActivity::class.java, viewer).setup().get().isFinishing)
    }

    @Test
    fun previewSaysWhenTheFileIsntSharedOrTheLoginIsGone() {
        // The file is owned by a different user from the one whose session cookie is set below.
        ZenroVelServer.addFile(2, "plan.png", "image/png", byteArrayOf(1), "bob")
        CookieManager.getInstance().setCookie("https://zenrovel.example/", ZenroVelServer.login("ana"))
        val a = launch()
        a.bridge.previewFile("https://zenrovel.example/api/notes/download.php?id=2")
        waitFor { ShadowToast.getTextOfLatestToast() == "This file isn't shared with you any more." }
        // After the refusal, the app's connection to the file endpoint is closed.
        assertFalse(held(ZenroVelServer.fileClientPort))
        // Without cookies the request carries no session, so the server asks for a login.
        CookieManager.getInstance().removeAllCookies(null)
        a.bridge.previewFile("https://zenrovel.example/api/notes/download.php?id=2")
        waitFor { ShadowToast.getTextOfLatestToast() == "Please log in again, then retry." }
        assertFalse(held(ZenroVelServer.fileClientPort))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun registersANewPushToken() {
        val device = ZenroVelServer.addDevice(SECRET)
        Prefs.setDeviceSecret(app, SECRET)
        // With a secret stored, the new token is saved locally and sent to the server.
        messaging().onNewToken("token-2")
        assertEquals("token-2", Prefs.fcmToken(app))
        waitFor { device.fcmToken == "token-2" }
        assertEquals("android", device.platform)
        assertEquals("1.0.3", device.appVersion)
    }

    @Test
    fun newPushTokenWithoutASecretAsksThePageToRegister() {
        val a = launch()
        messaging().onNewToken("token-3")
        // Without a secret, the page is asked to register, if it defines the handler.
        assertEquals("window.ffRegisterPush && window.ffRegisterPush(true)", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test
    fun pollingTurnsQueuedItemsIntoNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val device = ZenroVelServer.addDevice(SECRET)
        // Queued before launch, so the first poll after launch finds it.
        device.queue(5, "task", "Water the plants", "Due now", "tasks.php?id=5", "tasks")
        Prefs.setDeviceSecret(app, SECRET)
        launch()
        waitFor { tray.size() == 1 }
        assertEquals("tasks", tray.getNotification(5).channelId)
        // The poll stays scheduled after delivering.
        assertFalse(pollState()!!.isFinished)

        // Leaving the app polls again.
        device.queue(6, "friend", "Ana", "wants to be friends", "friends.php", "friends")
        // Stopping the activity starts another poll, which picks up item 6.
        controller.pause().stop()
        waitFor { tray.size() == 2 }
    }

    @Test
    fun aRejectedSecretPollsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The item is queued for a different device's secret.
        ZenroVelServer.addDevice("someoneelse0123456789someoneelse").queue(5, "task", "Not yours", "", "index.php", "tasks")
        Prefs.setDeviceSecret(app, SECRET)
        launch()
        val polls = WorkManager.getInstance(app)
        // Polls are tagged with the worker's class name. One that succeeds without posting
        // anything shows a rejected secret ends the poll normally.
        waitFor { polls.getWorkInfosByTag(PollWorker::class.java.name).get().any { it.state == WorkInfo.State.SUCCEEDED } }
        assertEquals(0, tray.size())
    }

    @Test
    fun offersANewerVersionUntilLater() {
        // The server reports version code 5, and the dialog appearing shows that the app counts it
        // as newer.
        ZenroVelServer.latest = JSONObject().put("versionCode", 5).put("version", "1.0.4")
        launch()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing later stores the dismissed code, 5.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, Prefs.dismissedUpdate(app))

        // A higher code, 6, is offered again despite the dismissal of 5.
        ZenroVelServer.latest = JSONObject().put("versionCode", 6).put("version", "1.0.5")
        val a = launch()
        // Waits for a new dialog, not the one dismissed earlier.
        waitFor { ShadowDialog.getLatestDialog() !== offer }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting opens the site's app page in another app.
        assertEquals("https://zenrovel.example/app.php", shadowOf(a).nextStartedActivity.dataString)
    }
}
