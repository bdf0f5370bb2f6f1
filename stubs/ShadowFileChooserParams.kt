/*
 * Stand-in for the part of Android's WebView engine that WebChromeClient.FileChooserParams.parseResult
 * asks for, which Robolectric does not have: a Robolectric shadow, registered in robolectric.properties,
 * that reads the picked files from a chooser's result as the engine does.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val picked = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
            return picked.filterNotNull().toTypedArray().takeIf { it.isNotEmpty() }
        }
    }
}
