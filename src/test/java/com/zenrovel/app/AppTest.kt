/*
 * Base class for the Robolectric tests. Before each test it marks the emulated network as
 * connected and validated, clears the WorkManager and App Startup singletons, reruns their
 * initializer, and starts and empties the test server. Subclasses launch MainActivity through
 * launch(), which keeps the controller for later lifecycle steps. The helpers here drive the
 * WebView's client, the JavaScript bridge and the notification tray. waitFor pumps the main looper
 * for results that arrive from the app's own threads, and PostRecordingWebView keeps the last POST
 * so tests can read what a page would have received.
 */
package com.zenrovel.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import stubs.ZenroVelServer

/** The WebView that MainActivity puts under its progress bar. */
val MainActivity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Starts the app's process for each test: WorkManager, and the stand-in server emptied. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * The page MainActivity loads when no url extra is given; tests compare lastLoadedUrl
         * against it.
         */
        const val SITE = "https://zenrovel.example/index.php"
        /**
         * Thirty-six letters and digits, a shape the bridge accepts as a device secret. Tests also
         * register it with the test server as a device.
         */
        const val SECRET = "abcdefghijklmnopqrstuvwxyz0123456789"
    }

    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startProcess() {
        // The device is online: WorkManager's CONNECTED constraint needs a connected, validated network,
        // which Robolectric's default one isn't.
        val network = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, validated)
        // Each test is a new process for the app, but WorkManager's singleton outlives it here.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // App Startup remembers which initializers have already run. Clearing it lets the provider
        // below run WorkManager's initializer again for this test.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        // Runs androidx-startup as a process start would, so WorkManager is initialized again from
        // the manifest on the cleared state.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenrovel.app.androidx-startup")
        ZenroVelServer.start()
        // start comes first so that reset acts on a running server. Each test then adds the
        // devices, files and logins it needs.
        ZenroVelServer.reset()
    }

    /**
     * Kept from the last launch so tests can pause, resume or stop that activity, or deliver new
     * intents to it.
     */
    lateinit var controller: ActivityController<MainActivity>

    /** Starts MainActivity as a notification or the launcher does; the WebView then starts its page. */
    fun launch(url: String? = null): MainActivity {
        // The url extra is put even when it is null, as for a launcher start with no link. setup()
        // takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("url", url)).setup()
        // Robolectric's WebView only records loadUrl, so the client's onPageStarted is called by
        // hand with that URL. This makes the loaded page the current one, which the bridge's host
        // checks depend on.
        return controller.get().apply { client.onPageStarted(web, shadowOf(web).lastLoadedUrl, null) }
    }

    /**
     * The state of the single work item under the unique name. It is null when nothing was ever
     * enqueued, and singleOrNull also gives null if there is more than one.
     */
    fun pollState(): WorkInfo.State? =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("ff-poll").get().singleOrNull()?.state

    /**
     * Shadow of the notification manager, read for posted notifications and for the channels.
     */
    val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The messaging service as Firebase creates it. */
    fun messaging(): FFMessagingService = Robolectric.buildService(FFMessagingService::class.java).create().get()

    /**
     * The client and the JavaScript object that MainActivity registered on its WebView, the latter
     * under the name the page calls.
     */
    val MainActivity.client: WebViewClient get() = shadowOf(web).webViewClient
    val MainActivity.bridge: Bridge get() = shadowOf(web).getJavascriptInterface("FFNative") as Bridge

    /** The WebView starts and finishes loading [url]. */
    fun MainActivity.open(url: String) {
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
    }

    /** The page navigates to [url]; true when the app takes it over. */
    fun MainActivity.tap(url: String): Boolean = client.shouldOverrideUrlLoading(web, request(url))

    /**
     * A minimal request as WebView would pass it. Setting mainFrame to false models a subresource
     * such as an image.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper until [done] holds, for work that the app does on its own threads. */
    fun waitFor(done: () -> Boolean) {
        // Fifteen seconds of wall time. The deadline is checked after each pass, so a condition
        // that already holds returns at once.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idle runs the tasks posted to the main thread, such as runOnUiThread callbacks,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            // Gives the app's background threads time to progress between passes.
            Thread.sleep(20)
        }
    }
}

/** Robolectric's WebView keeps no POST; this one keeps the last, as the page would receive it. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Null until the first postUrl; each later call replaces it.
     */
    var lastPost: Pair<String, String>? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // The body is decoded as UTF-8, so a form-encoded body reads as its plain key=value text.
        lastPost = url to postData.decodeToString()
    }
}
