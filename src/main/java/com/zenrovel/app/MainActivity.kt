/*
 * Hosts the website in a full-screen WebView with a thin progress bar, and routes each navigation
 * to one of three places: the WebView, another app, or native handling for the purchase hand-off,
 * logout and in-app file previews. onPageStarted records whether the page is https on the site
 * host and remembers the last app page. When the login page later appears and a device secret is
 * stored, maybeRestoreSession posts that page back. Network calls for the token, the update check,
 * the hand-off link and previews run on plain threads and report back through runOnUiThread. The
 * companion fields let other code see whether an instance is in the foreground and reach the live
 * instance without keeping it alive.
 */
package com.zenrovel.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var progress: ProgressBar

    /**
     * Holds the file-chooser request the WebView is waiting on until the chooser activity returns;
     * onShowFileChooser answers any older one with null before replacing it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * parseResult turns the result code and data into the picked Uris, or null when the user
     * cancels, and the field is cleared so the same callback is never answered twice.
     */
    private val chooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        fileCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(r.resultCode, r.data))
        fileCallback = null
    }

    /**
     * The result is not needed here: a denial is caught later by checkNotificationHealth on page
     * loads.
     */
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * download() returned early to ask for this permission, so nothing is resumed on grant and the
     * user is asked to tap the link again.
     */
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) toast("Allowed. Tap the download again.")
    }

    /**
     * Every host comparison in this class (navigation, downloads, previews, intent URLs) uses this
     * value and ignores case.
     */
    private val siteHost: String by lazy {
        Uri.parse("https://zenrovel.example/").host ?: ""
    }

    private var lastAppPath = "index.php"
    /**
     * Time in milliseconds of the last restore post, which maybeRestoreSession uses to tell a
     * retry from a loop.
     */
    private var lastRestoreAt = 0L
    /**
     * The last https page on the site host; a link with the ffretry scheme loads it again.
     */
    private var lastPageUrl: String? = null

    // Flipped when the purchase leaves for a browser, and cleared once the
    // user is back here, which is when the page is reloaded.
    private var awaitingPurchase = false

    // True while the current page is https on our own host.
    @Volatile var trustedHost = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every creation; onDestroy clears it only if it still points here, so destroying
        // an older instance never clears a newer one.
        current = WeakReference(this)
        // Channels exist before the poller or a push can post anything.
        Notifier.ensureChannels(this)

        // Content stays clear of the system bars, which setBarColor tints to match the page.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        val root = FrameLayout(this)
        web = WebView(this)
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
        }
        // The bar is 3dp tall, converted to pixels and truncated; at density 2.75 that is 8 px.
        root.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (3 * resources.displayMetrics.density).toInt()))
        setContentView(root)

        setupWebView()

        // Back walks the WebView history first and only closes the activity once there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // The poller is only scheduled with a device secret; logout and the restore loop guard
        // cancel it again.
        fetchPushToken()
        if (Prefs.deviceSecret(this) != null) {
            PollWorker.schedule(this)
            // Deliver anything already waiting without waiting for the first
            // periodic run.
            PollWorker.pollNow(this)
        }
        checkForUpdate()

        // After recreation the saved WebView history and page are brought back; only a fresh start
        // loads the intent's url.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            web.loadUrl(resolve(intent?.getStringExtra("url")))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent instead of the one the activity
        // started with.
        setIntent(intent)
        // The url goes through resolve, so only a relative path or an https URL on the site host
        // is loaded, and index.php replaces anything else.
        intent.getStringExtra("url")?.let { web.loadUrl(resolve(it)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        web.onResume()
        if (awaitingPurchase) {
            // Back from the browser; pull the page in with the user's new plan.
            awaitingPurchase = false
            // reload rather than a fresh load keeps the user on the page they left.
            web.reload()
        }
    }

    // Deliver new messages now, not at the next scheduled poll.
    override fun onStop() {
        // Runs before super so the poll is queued while the activity is still stopping.
        if (Prefs.deviceSecret(this) != null) PollWorker.pollNow(this)
        super.onStop()
    }

    override fun onPause() {
        foreground = false
        web.onPause()
        // Writes the session cookies to storage now, in case the process is killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        web.destroy()
        super.onDestroy()
    }

    // region WebView setup

    private fun setupWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Cookies are only accepted for the page's own site, not for third parties it embeds.
            setAcceptThirdPartyCookies(web, false)
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // With no file or content access and no mixed content, pages can only load http(s)
            // resources and an https page cannot pull in plain http.
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            builtInZoomControls = false
            // Keeps the WebView's own agent and appends Api.userAgent(), the same value
            // previewFile sends on its own requests.
            userAgentString = "$userAgentString ${Api.userAgent()}"
        }
        web.setBackgroundColor(Color.parseColor("#0B140D"))

        // Pages reach Bridge as window.FFNative; trustedHost, kept below, says whether the loaded
        // page is https on the site host.
        web.addJavascriptInterface(Bridge(this), "FFNative")

        web.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the WebView's load because handleUrl dealt with it; false
                // lets it proceed.
                return handleUrl(request.url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                val u = Uri.parse(url)
                // Computed as each page starts, so it is current before onPageFinished reads it.
                trustedHost = u.scheme == "https" && u.host.equals(siteHost, ignoreCase = true)
                if (trustedHost) {
                    lastPageUrl = url
                    val p = u.path.orEmpty()
                    // Only .php pages count, and the login, register and app_login pages are
                    // skipped, so a restored session is never sent back to a login page.
                    if (!p.endsWith("login.php") && !p.endsWith("register.php")
                        && !p.endsWith("app_login.php") && p.endsWith(".php")
                    ) {
                        lastAppPath = p.substringAfterLast('/') +
                            (u.encodedQuery?.let { "?$it" } ?: "")
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                val u = Uri.parse(url)
                if (!trustedHost) return
                val path = u.path.orEmpty()
                // Reaching the login page means the web session is gone; a stored device secret
                // can log back in without the user typing anything.
                if (path.endsWith("login.php")) {
                    maybeRestoreSession()
                    return
                }
                // The register and forgot-password pages get no notification prompts.
                if (path.endsWith("register.php") || path.endsWith("forgot_password.php")) return
                // One prompt per pass: the health check only runs when the
                // system permission prompt wasn't shown.
                if (!askNotificationPermission(false)) checkNotificationHealth()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: android.webkit.WebResourceError) {
                // Android raises this for small errors too, only full-page
                // failures get the offline page.
                if (request.isForMainFrame) view.loadUrl("file:///android_asset/offline.html")
            }
        }

        web.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // Shown only for 1 to 99, so it hides both before a load starts and once it is
                // complete.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Any earlier request is answered with null first, so the WebView is not left
                // waiting on it.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                return try {
                    chooser.launch(params.createIntent())
                    true
                } catch (e: Exception) {
                    fileCallback = null
                    false
                }
            }
        }

        // An inline or dispositionless PDF or image from the site host without a dl parameter is
        // previewed. For example, "attachment; filename=a.pdf" or a dl=1 link goes to download
        // instead.
        web.setDownloadListener { url, ua, cd, mime, _ ->
            val u = Uri.parse(url)
            // Something the page chose to display, and that it can, goes to an
            // in-app viewer. Attachments and the dl=1 "save as" links still
            // download. Only our own host is ever fetched here.
            val inline = cd.isNullOrBlank() || cd.trim().startsWith("inline", true)
            val viewable = mime == "application/pdf" || mime?.startsWith("image/") == true
            if (inline && viewable && u.host.equals(siteHost, ignoreCase = true)
                && u.getQueryParameter("dl") == null
            ) {
                previewFile(u)
            } else {
                download(url, ua, cd, mime)
            }
        }
    }

    // endregion

    // region URL policy

    private fun handleUrl(u: Uri): Boolean {
        // A missing scheme falls into else, like tel: and mailto:, and goes to the system.
        when (u.scheme) {
            "ffretry" -> { web.loadUrl(lastPageUrl ?: resolve(null)); return true }
            "http", "https" -> Unit
            // Stay inside when there is nothing to fetch.
            "data", "blob", "about", "javascript", "file" -> return false
            // tel:, mailto: and everything else goes to the system.
            else -> { openExternal(u); return true }
        }
        // Any http(s) link to another host leaves the app.
        if (!u.host.equals(siteHost, ignoreCase = true)) { openExternal(u); return true }

        val p = u.path.orEmpty()

        // Pricing and payment pages never load in the WebView; the purchase finishes in the
        // browser.
        if (p.endsWith("/pricing.php") || p.contains("/api/payment/")) {
            openPremiumInBrowser()
            return true
        }
        // The credential is dropped natively, and false lets the page's own logout still load in
        // the WebView.
        if (p.endsWith("/logout.php")) {
            onLogout()
            return false
        }
        if (p.endsWith(".apk")) { openExternal(u); return true }

        // Our own files open in an in-app viewer. The dl=1 form loads normally.
        if ((p.endsWith("/shared_file.php") || p.endsWith("/api/notes/download.php"))
            && u.getQueryParameter("dl") == null
        ) {
            // Handled natively, so the WebView does not load the file itself.
            previewFile(u)
            return true
        }
        return false
    }

    private fun openPremiumInBrowser() {
        // The page is reloaded when they come back, so the new plan shows up.
        awaitingPurchase = true
        toast("Opening the website to complete your purchase…")

        // Without a device secret there is no hand-off link to ask for, so the plain pricing page
        // opens.
        val secret = Prefs.deviceSecret(this)
        val fallback = Uri.parse("https://zenrovel.example/pricing.php")
        if (secret == null) { openExternal(fallback); return }

        // Api.handoff runs off the UI thread; a null link falls back to the plain pricing page.
        Thread {
            val link = Api.handoff(secret, "pricing.php")
            runOnUiThread { openExternal(if (link != null) Uri.parse(link) else fallback) }
        }.start()
    }

    // Drop the stored credential and unregister it in the background.
    private fun onLogout() {
        // Read before clearing so the background unregister still has the value.
        val secret = Prefs.deviceSecret(this)
        Prefs.setDeviceSecret(this, null)
        PollWorker.cancel(this)
        if (secret != null) Thread { Api.unregister(secret) }.start()
    }

    private fun maybeRestoreSession() {
        val secret = Prefs.deviceSecret(this) ?: return
        val now = System.currentTimeMillis()
        // A second login page within 20 s of the last restore means the credential no longer
        // works. For example, after a restore at t=0, a login page at t=12 s drops the secret,
        // while one at t=25 s tries again.
        if (now - lastRestoreAt < 20_000) {
            // The server keeps coming back logged out, a revoked credential.
            // Drop it so this can't loop forever.
            Prefs.setDeviceSecret(this, null)
            PollWorker.cancel(this)
            return
        }
        lastRestoreAt = now

        // Posted, so the secret stays out of the URL.
        val body = "device_secret=" + java.net.URLEncoder.encode(secret, "UTF-8") +
            "&next=" + java.net.URLEncoder.encode(lastAppPath, "UTF-8")
        web.postUrl("https://zenrovel.example/app_login.php", body.toByteArray())
    }

    // endregion

    // region Called back from the page

    fun runJs(js: String) = runOnUiThread {
        // Skips the call if onCreate has not yet created the WebView.
        if (::web.isInitialized) web.evaluateJavascript(js, null)
    }

    // Mirror a push into the page while it is on screen, so new messages and
    // notifications show up without a reload.
    fun pushToPage(json: String) {
        // JSONObject.quote makes the JSON a JavaScript string literal, so the page gets the text
        // unchanged, and the && skips the call when the page defines no ffOnPush.
        runJs("window.ffOnPush && window.ffOnPush(" + JSONObject.quote(json) + ")")
    }

    fun openExternal(u: Uri) {
        safeStart(Intent(Intent.ACTION_VIEW, u))
    }

    /**
     * Returns false instead of throwing when no app handles the intent or starting it is not
     * allowed; openExternal ignores the result.
     */
    fun safeStart(i: Intent): Boolean = try {
        startActivity(i)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }

    // Shows the system prompt once on Android 13+, or again when forced.
    // Returns true if the prompt was launched.
    fun askNotificationPermission(force: Boolean): Boolean {
        // Below Android 13 notifications need no runtime permission, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return false
        if (!force && Prefs.askedNotifPermission(this)) return false
        // The flag is stored before launching, so a prompt the user backs out of still counts as
        // asked.
        Prefs.setAskedNotifPermission(this)
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return true
    }

    // At most once a day, explain that notifications are blocked and offer
    // the settings page.
    private fun checkNotificationHealth() {
        // Nothing is shown while notifications work or the activity is closing; 86,400,000 ms is
        // 24 hours between prompts.
        if (Notifier.canNotify(this) || isFinishing) return
        val now = System.currentTimeMillis()
        if (now - Prefs.lastHealthPrompt(this) < 86_400_000L) return
        Prefs.setLastHealthPrompt(this, now)

        AlertDialog.Builder(this)
            .setTitle("Notifications are turned off")
            .setMessage(
                "Android is blocking ZenroVel notifications, so reminders, chat " +
                    "and friend requests won't show on your lock screen. " +
                    "Turn them on in settings?"
            )
            .setPositiveButton("Open settings") { _, _ ->
                safeStart(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    // The page sets these so the bars match the content instead of sitting on
    // black.
    fun setBarColor(css: String) {
        // Parsed before switching threads; an unreadable value leaves the bars as they are.
        val c = parseCssColor(css) ?: return
        runOnUiThread {
            window.statusBarColor = c
            window.navigationBarColor = c
            // Luminance above 0.5 asks for dark bar icons. For example, white (1.0) gets dark
            // icons and a near-black background gets light ones.
            val light = ColorUtils.calculateLuminance(c) > 0.5
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
    }

    private fun parseCssColor(s: String): Int? {
        return try {
            val t = s.trim()
            when {
                t.startsWith("#") -> {
                    // "#abc" expands to "#aabbcc", and longer values keep their first seven
                    // characters, so "#RRGGBBAA" loses its alpha. Color.parseColor throws on bad
                    // hex, which the catch turns into null.
                    val hex = if (t.length == 4)
                        "#" + t.drop(1).map { "$it$it" }.joinToString("")
                    else t.take(7)
                    Color.parseColor(hex)
                }
                else -> {
                    // Other forms take the first three runs of digits. For example, "rgb(12, 34,
                    // 56)" gives 12, 34, 56, and "rgba(10,20,30,0.5)" gives 10, 20, 30. Each value
                    // is clamped to 0..255, and fewer than three numbers gives null.
                    val nums = Regex("""\d+""").findAll(t).map { it.value.toInt().coerceIn(0, 255) }.toList()
                    if (nums.size >= 3) Color.rgb(nums[0], nums[1], nums[2]) else null
                }
            }
        } catch (e: Exception) { null }
    }

    // endregion

    private fun resolve(path: String?): String {
        val base = "https://zenrovel.example/"
        // A missing or blank path opens index.php.
        if (path.isNullOrBlank()) return base + "index.php"
        val u = Uri.parse(path)
        if (u.scheme != null) {
            // Never trust an external host arriving through an intent.
            return if (u.host.equals(siteHost, true) && u.scheme == "https") path else base + "index.php"
        }
        // A relative path is appended to the base with leading slashes removed, so "/notes.php"
        // and "notes.php" give the same URL.
        return base + path.trimStart('/')
    }

    private fun fetchPushToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val tok = if (t.isSuccessful) t.result else null
                if (!tok.isNullOrEmpty()) {
                    // Compared before saving, so only a new token triggers registration.
                    val changed = tok != Prefs.fcmToken(this)
                    Prefs.setFcmToken(this, tok)
                    // Register a changed token straight away when a credential
                    // is ready.
                    val secret = Prefs.deviceSecret(this)
                    if (changed && secret != null) {
                        Thread { Api.registerToken(secret, tok) }.start()
                    }
                }
            }
        } catch (t: Throwable) {
            // Firebase may be unavailable. Do not crash.
        }
    }

    // One prompt per build, only a newer one.
    private fun checkForUpdate() {
        Thread {
            // No answer from Api.latestVersion means no prompt.
            val j = Api.latestVersion() ?: return@Thread
            val code = j.optInt("versionCode", 0)
            // A missing versionCode reads as 0, which is below the cutoff, so it never prompts.
            if (code <= 4) return@Thread
            // Only "Later" stores the code, so that version stays quiet and a higher one prompts
            // again.
            if (Prefs.dismissedUpdate(this) >= code) return@Thread

            runOnUiThread {
                // The answer can arrive after the activity has started closing, and a dialog is
                // not shown then.
                if (isFinishing) return@runOnUiThread
                AlertDialog.Builder(this)
                    .setTitle("Update available")
                    .setMessage("ZenroVel ${j.optString("version")} is ready to download.")
                    .setPositiveButton("Update") { _, _ ->
                        openExternal(Uri.parse("https://zenrovel.example/app.php"))
                    }
                    .setNegativeButton("Later") { _, _ -> Prefs.setDismissedUpdate(this, code) }
                    .show()
            }
        }.start()
    }

    // Fetches our own file with the WebView's cookie and opens it in the
    // in-app viewer. A 403 means the file is no longer shared.
    fun previewFile(u: Uri) {
        // Only https on the site host is fetched, since the WebView's cookie is attached to the
        // request.
        if (u.scheme != "https" || !u.host.equals(siteHost, true)) return
        toast("Opening…")
        // Read on the calling thread, before the background request starts.
        val cookie = CookieManager.getInstance().getCookie(u.toString())
        Thread {
            try {
                val c = URL(u.toString()).openConnection() as HttpURLConnection
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.setRequestProperty("User-Agent", Api.userAgent())
                if (cookie != null) c.setRequestProperty("Cookie", cookie)

                // Reading responseCode sends the request; 403 is checked first so it gets its own
                // message.
                val code = c.responseCode
                // Parameters are stripped, so "application/pdf; charset=binary" compares as
                // "application/pdf".
                val type = (c.contentType ?: "").substringBefore(';').trim().lowercase()
                if (code == 403) {
                    c.disconnect()
                    runOnUiThread { toast("This file isn't shared with you any more.") }
                    return@Thread
                }
                if (code != 200 || (type != "application/pdf" && !type.startsWith("image/"))) {
                    // Logged out comes back as the HTML login page, not an error.
                    c.disconnect()
                    runOnUiThread {
                        toast(if (type.startsWith("text/html")) "Please log in again, then retry."
                              else "Couldn't open this file.")
                    }
                    return@Thread
                }

                // Whatever an earlier run left behind is never needed again.
                val dir = File(cacheDir, "preview").apply { mkdirs() }
                // Clearing the folder first keeps only one preview on disk. The time-based name
                // keeps the file unique, and its extension is .pdf or .img.
                dir.listFiles()?.forEach { it.delete() }
                val f = File(dir, "p" + System.currentTimeMillis() +
                    if (type == "application/pdf") ".pdf" else ".img")
                c.inputStream.use { i -> f.outputStream().use { o -> i.copyTo(o) } }

                val cd = c.getHeaderField("Content-Disposition").orEmpty()
                // The encoded filename* form wins and is URL-decoded, e.g. report%20v2.pdf becomes
                // "report v2.pdf". A plain quoted filename comes next, and "Preview" is used when
                // neither is present.
                val name = Regex("""filename\*=UTF-8''([^;]+)""", RegexOption.IGNORE_CASE)
                    .find(cd)?.groupValues?.get(1)?.let {
                        try { java.net.URLDecoder.decode(it, "UTF-8") } catch (e: Exception) { it }
                    }
                    ?: Regex("""filename="([^"]+)"""", RegexOption.IGNORE_CASE)
                        .find(cd)?.groupValues?.get(1) ?: "Preview"

                runOnUiThread {
                    // The file is only handed to ViewerActivity if the activity is not closing by
                    // the time the copy ends.
                    if (!isFinishing) startActivity(
                        Intent(this, ViewerActivity::class.java)
                            .putExtra("path", f.absolutePath)
                            .putExtra("type", type)
                            .putExtra("title", name)
                    )
                }
            } catch (e: Exception) {
                // Any failure while connecting, copying or parsing ends here, after any partial
                // preview file has been written.
                runOnUiThread { toast("Couldn't open this file. Check your connection.") }
            }
        }.start()
    }

    private fun download(url: String, ua: String, cd: String?, mime: String?) {
        // Saving to the public Downloads folder needs this permission below
        // Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        try {
            // The name comes from the Content-Disposition, URL and MIME type, and it is also used
            // as the file name in Downloads.
            val name = URLUtil.guessFileName(url, cd, mime)
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(name)
                .setMimeType(mime)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .addRequestHeader("User-Agent", ua)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // DownloadManager makes its own request, so the WebView's cookie is added so the
            // download is made with the user's session.
            CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            toast("Downloading $name")
        } catch (e: Exception) {
            toast("Could not download this file.")
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // Kept true between onResume and onPause, so other code can tell whether the page is on
        // screen.
        @Volatile var foreground = false
        // A weak reference, so holding it never keeps a destroyed activity alive; get() returns
        // null once it is collected.
        @Volatile var current: WeakReference<MainActivity>? = null
    }
}
