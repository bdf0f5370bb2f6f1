/*
 * Drives MainActivity through its WebView callbacks. It covers the first page and the user agent,
 * links from notifications, and which taps stay in the WebView and which go to other apps. It also
 * covers the offline page and its retry link, the login restored by POSTing the stored secret,
 * downloads and inline previews, the file chooser and the back button. Tests call the client,
 * chrome client and download listener that the activity installed. They then read Robolectric's
 * records of loaded URLs, started activities, toasts and download requests.
 */
package com.zenrovel.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    @Test
    fun opensTheSiteWithTheBridge() {
        // Starts without Firebase configured (job 22 is followed through and must not crash).
        val a = launch()
        // The launch intent carried no url, so the home page is loaded.
        assertEquals(SITE, shadowOf(a.web).lastLoadedUrl)
        // The app's tag and version are appended to the end of WebView's default user agent.
        assertTrue(a.web.settings.userAgentString.endsWith("ZenroVelApp/1.0.3"))
        assertTrue(a.bridge is Bridge)
    }

    @Test
    fun opensANotificationsUrlOnlyOnOurHttpsHost() {
        // A relative path from a notification is resolved against the site's HTTPS host.
        val a = launch("/notes.php?id=5")
        assertEquals("https://zenrovel.example/notes.php?id=5", shadowOf(a.web).lastLoadedUrl)
        for (url in listOf("https://evil.example/notes.php", "http://zenrovel.example/notes.php")) {
            // Each pass first loads a good path, then sends the bad URL. The check below shows
            // that the bad URL loads the home page instead of keeping the previous page.
            controller.newIntent(Intent().putExtra("url", "/tasks.php"))
            controller.newIntent(Intent().putExtra("url", url))
            assertEquals(SITE, shadowOf(a.web).lastLoadedUrl)
        }
    }

    @Test
    fun linksThatArentPagesOfOurSiteGoToTheSystem() {
        val a = launch()
        // Other hosts, tel: and mailto: links, and an APK on the site all open in another app.
        for (url in listOf("https://other.example/", "tel:+4412345", "mailto:help@zenrovel.example",
                "https://zenrovel.example/files/ZenroVel.apk")) {
            assertTrue(a.tap(url))
            val next = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, next.action)
            assertEquals(url, next.dataString)
        }
        // Site pages, a dl=1 file link, and data: and javascript: URLs stay in the WebView, so tap
        // returns false.
        for (url in listOf("https://zenrovel.example/notes.php", "https://zenrovel.example/shared_file.php?id=1&dl=1",
                "data:text/plain,hi", "javascript:void(0)")) {
            assertFalse(url, a.tap(url))
        }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun offlinePageRetriesTheLastPage() {
        val a = launch()
        val notes = "https://zenrovel.example/notes.php"
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
        }
        a.client.onPageStarted(a.web, notes, null)
        // An error for a subresource leaves the page alone, so the last load is still the home
        // page.
        a.client.onReceivedError(a.web, request("https://zenrovel.example/logo.png", mainFrame = false), error)
        assertEquals(SITE, shadowOf(a.web).lastLoadedUrl)
        a.client.onReceivedError(a.web, request(notes), error)
        // An error for the main frame swaps in the bundled offline page.
        assertEquals("file:///android_asset/offline.html", shadowOf(a.web).lastLoadedUrl)

        // The offline page is now the current page, so the retry has to return to the page that
        // failed rather than to this one.
        a.client.onPageStarted(a.web, "file:///android_asset/offline.html", null)
        val page = a.assets.open("offline.html").reader().readText()
        // The retry link is taken from the asset itself, so the test follows whatever ffretry: URL
        // the page holds.
        val retry = Regex("""href="(ffretry:[^"]*)"""").find(page)!!.groupValues[1]
        assertTrue(a.tap(retry))
        assertEquals(notes, shadowOf(a.web).lastLoadedUrl)
    }

    @Test
    fun restoresTheLoginOnceWithTheStoredSecret() {
        Prefs.setDeviceSecret(app, SECRET)
        val a = launch()
        a.open("https://zenrovel.example/groups/notes.php?id=5")
        a.open("https://zenrovel.example/login.php")
        // The form body carries the secret and the page to return to, with ? and = in next encoded
        // as %3F and %3D.
        assertEquals("https://zenrovel.example/app_login.php" to "device_secret=$SECRET&next=notes.php%3Fid%3D5",
            Shadow.extract<PostRecordingWebView>(a.web).lastPost)
        assertEquals(SECRET, Prefs.deviceSecret(app))

        // Back at login.php within 20 seconds: the secret didn't take.
        a.open("https://zenrovel.example/login.php")
        // The secret is dropped and the polling work is cancelled.
        assertNull(Prefs.deviceSecret(app))
        assertEquals(WorkInfo.State.CANCELLED, pollState())
    }

    @Test
    fun downloadsAttachmentsAndPreviewsInlineFiles() {
        val a = launch()
        // This session cookie must reach the download request's headers.
        CookieManager.getInstance().setCookie("https://zenrovel.example/", "PHPSESSID=s1")
        val listener = shadowOf(a.web).downloadListener

        // An inline disposition is previewed in the app rather than handed to DownloadManager.
        listener.onDownloadStart("https://zenrovel.example/shared_file.php?id=1", "UA", "inline", "application/pdf", 10)
        assertEquals("Opening…", ShadowToast.getTextOfLatestToast())

        listener.onDownloadStart("https://zenrovel.example/shared_file.php?id=1&dl=1", "UA",
            "attachment; filename=\"plan.pdf\"", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        // Only the attachment produced a download request.
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        // The title comes from the filename in the Content-Disposition header.
        assertEquals("plan.pdf", req.title)
        assertEquals(listOf("User-Agent" to "UA", "Cookie" to "PHPSESSID=s1"), req.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun handsTheChosenFileOrNothingToThePageOnce() {
        val a = launch()
        val chrome = shadowOf(a.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<List<Uri>?>()
        // Each call records what the page's callback received, with null for nothing chosen.
        fun choose() = chrome.onShowFileChooser(a.web, { answers += it?.toList() }, params)

        assertTrue(choose())
        val picked = Uri.parse("content://media/1")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A chooser opened while another is pending adds one null answer at once, and the cancel
        // below adds the other. Each callback is therefore answered exactly once.
        choose()
        choose()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(picked), null, null), answers)
    }

    @Test
    fun backGoesBackInThePageThenLeaves() {
        val a = launch()
        // While the page has history, back goes back in the page and the activity stays open.
        shadowOf(a.web).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
