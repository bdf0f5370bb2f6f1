/*
 * Opens ViewerActivity directly from an intent with the path, type and title extras. The cases are
 * a generated two-page PDF, a PNG, and a file named .pdf that holds no PDF. The PDF case checks
 * each page's height against the screen width, then waits for the background thread to draw every
 * page. The broken case checks the toast and the finish, and that no descriptor to the file is
 * left open in /proc/self/fd.
 */
package com.zenrovel.app

import android.content.Intent
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ViewerActivityTest : AppTest() {

    private fun view(f: File, type: String) = Robolectric.buildActivity(ViewerActivity::class.java,
        Intent(app, ViewerActivity::class.java).putExtra("path", f.path).putExtra("type", type).putExtra("title", f.name))
        .setup().get()

    /**
     * The single view the viewer set as its content.
     */
    private val ViewerActivity.content get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun showsEachPdfPageAtItsOwnRatio() {
        val f = File(app.cacheDir, "Two pages.pdf")
        // Pages of 200 by 100 and 100 by 300 points, giving heights of half the width and three
        // times the width.
        PDDocument().use { d -> d.addPage(PDPage(PDRectangle(200f, 100f))); d.addPage(PDPage(PDRectangle(100f, 300f))); d.save(f) }
        val v = view(f, "application/pdf")
        assertEquals("Two pages.pdf", v.supportActionBar!!.title)
        val pages = (v.content as ScrollView).getChildAt(0) as LinearLayout
        val width = v.resources.displayMetrics.widthPixels
        // Heights are checked at once, since they are set before any page is drawn.
        assertEquals(listOf(width / 2, width * 3), List(pages.childCount) { pages.getChildAt(it).layoutParams.height })
        // Pages are drawn on the viewer's own thread, so the test waits until every image is set.
        waitFor { List(pages.childCount) { (pages.getChildAt(it) as ImageView).drawable }.all { it != null } }
    }

    @Test
    fun showsAnImage() {
        val f = File(app.cacheDir, "photo.png")
        // A blank 40 by 20 PNG is enough for BitmapFactory to decode.
        f.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val v = view(f, "image/png")
        assertNotNull((v.content as ImageView).drawable)
        assertTrue(!v.isFinishing)
    }

    @Test
    fun aFileThatWontOpenClosesTheViewer() {
        // Text content under a .pdf name, so opening it as a PDF fails.
        val f = File(app.cacheDir, "broken.pdf").apply { writeText("<html>not a pdf</html>") }
        val v = view(f, "application/pdf")
        assertEquals("Couldn't open this file.", ShadowToast.getTextOfLatestToast())
        assertTrue(v.isFinishing)
        // Nothing of this process still has the file open.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.canonicalPath }.getOrNull() == f.canonicalPath })
    }
}
