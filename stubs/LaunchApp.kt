/*
 * Starts the app the way Android does, under Robolectric (Android's host here), against the stand-in
 * server: the process start (androidx.startup, which starts WorkManager), then the launcher's intent
 * from the manifest. Not one of the tests; run it with `mvn -q test -Dtest=LaunchApp`.
 */
package stubs

import androidx.startup.InitializationProvider
import com.zenrovel.app.MainActivity
import com.zenrovel.app.web
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        ZenroVelServer.start()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zenrovel.app.androidx-startup")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val web = activity.web
        println("Started ${launcher.component!!.className}: its WebView loads ${shadowOf(web).lastLoadedUrl}" +
            " as \"${web.settings.userAgentString}\"")
    }
}
