package com.zenrovel.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface

import org.json.JSONObject

/** JS <-> Android bridge exposed to the WebView (methods with @JavascriptInterface
 *  run off the UI thread — anything that needs the UI thread hops there explicitly via runOnUiThread). */
class Bridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun getInfo(): String {
        // Every bridge method checks trustedHost before acting; here it keeps the token and device
        // secret out of the returned JSON.
        if (!activity.trustedHost) return "{}"
        return JSONObject()
            .put("version", "1.0.3")
            .put("versionCode", 4)
            .put("fcmToken", Prefs.fcmToken(activity) ?: "")
            .put("deviceSecret", Prefs.deviceSecret(activity) ?: "")
            .put("notificationsEnabled", Notifier.canNotify(activity))
            .toString()
    }

    /** Stores a 32..128 character alphanumeric device secret and schedules polling. */
    @JavascriptInterface
    fun setDeviceSecret(secret: String) {
        if (!activity.trustedHost) return
        // Anything outside these rules is dropped without an error. isLetterOrDigit accepts any
        // Unicode letter or digit, not only ASCII.
        if (secret.length in 32..128 && secret.all { it.isLetterOrDigit() }) {
            Prefs.setDeviceSecret(activity, secret)
            // Polling is scheduled only after a secret is stored, since poll needs one.
            PollWorker.schedule(activity)
        }
    }

    @JavascriptInterface
    fun setBarColor(css: String) {
        if (activity.trustedHost) activity.setBarColor(css)
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        if (activity.trustedHost) activity.runOnUiThread { activity.askNotificationPermission(true) }
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        if (!activity.trustedHost) return
        activity.runOnUiThread {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            activity.safeStart(intent)
        }
    }

    @JavascriptInterface
    fun openBatterySettings() {
        if (!activity.trustedHost) return
        activity.runOnUiThread {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // safeStart returns false when no activity handles the intent, so the app details page
            // is opened instead.
            if (!activity.safeStart(intent)) {
                activity.safeStart(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            }
        }
    }

    /** Some OEM skins (Xiaomi, Oppo/OnePlus, Vivo, Huawei, Samsung, ...) have their own "autostart"
     *  settings screens. There's no standard Android API for this, so known settings-package
     *  candidates are tried in order and the app's own details page is the fallback. */
    @JavascriptInterface
    fun openAutoStartSettings() {
        if (!activity.trustedHost) return
        activity.runOnUiThread {
            val candidates = listOf(
                "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
                "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
                "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
                "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
                "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            )
            // any stops at the first screen that starts, so list order sets priority.
            val opened = candidates.any { (pkg, cls) ->
                activity.safeStart(Intent().setClassName(pkg, cls))
            }
            if (!opened) {
                activity.safeStart(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            }
        }
    }

    /** Open one of the known file-preview endpoints natively instead of in the WebView. */
    @JavascriptInterface
    fun previewFile(url: String) {
        if (!activity.trustedHost) return
        val uri = Uri.parse(url)
        // Opaque URIs such as "mailto:x" have no path and are ignored.
        val path = uri.path ?: return
        // Only these two endpoint suffixes are previewed natively; other URLs are ignored.
        if (path.endsWith("/shared_file.php") || path.endsWith("/api/notes/download.php")) {
            activity.runOnUiThread { activity.previewFile(uri) }
        }
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        if (!activity.trustedHost) return
        val uri = Uri.parse(url)
        // Only http and https pass, so schemes like "intent:" or "file:" never reach openExternal.
        if (uri.scheme == "https" || uri.scheme == "http") {
            activity.runOnUiThread { activity.openExternal(uri) }
        }
    }
}
