/*
 * Shows a downloaded file full screen. onCreate reads the path, MIME type and title from the
 * intent, then builds either a scrolling column of PDF pages or a single image view. PDF pages are
 * sized first from each page's ratio and then drawn one at a time on a background thread. The
 * PdfSource is kept in a field so that onDestroy can close it, and closing it also ends that
 * thread. Any failure while the views are built shows a toast and finishes the activity.
 */
package com.zenrovel.app

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException

/**
 * In-app viewer for a file that MainActivity.previewFile downloaded: a PDF page under page
 * through [PdfSource], or an image, with the file's name in the action bar.
 */
class ViewerActivity : AppCompatActivity() {

    /**
     * Set as soon as the source opens, so onDestroy closes it even when a later step throws. It
     * stays null for images.
     */
    private var pdf: PdfSource? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        // A missing path becomes an empty file name, which fails to open and ends up in the catch
        // below.
        val f = File(intent.getStringExtra("path").orEmpty())
        try {
            // Any other type, including no type at all, is tried as an image.
            if (intent.getStringExtra("type") == "application/pdf") showPdf(f) else showImage(f)
        } catch (e: Exception) {
            Toast.makeText(this, "Couldn't open this file.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun showImage(f: File) {
        // decodeFile returns null for a file it can't decode, so that case becomes the exception
        // onCreate reports.
        val bmp = BitmapFactory.decodeFile(f.path) ?: throw IOException("Not an image: $f")
        setContentView(ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true })
    }

    private fun showPdf(f: File) {
        val src = PdfSource(f).also { pdf = it }
        val width = resources.displayMetrics.widthPixels
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each page is laid out at its own ratio before it is drawn.
        val pages = List(src.count) { i ->
            ImageView(this).also {
                // The height is the width times the page's ratio. A 200 by 100 page on a
                // 1080-pixel-wide screen gets 540 pixels.
                column.addView(it, LinearLayout.LayoutParams(width, (width * src.ratio(i)).toInt()))
            }
        }
        setContentView(ScrollView(this).apply { addView(column) })
        // Rendering runs off the main thread, and each bitmap is handed back through runOnUiThread
        // because views may only change there.
        Thread {
            for ((i, page) in pages.withIndex()) {
                // Once the viewer has closed the source, rendering throws and the drawing stops.
                val bmp = try { src.render(i, width) } catch (e: Exception) { return@Thread }
                runOnUiThread { page.setImageBitmap(bmp) }
            }
        }.start()
    }

    override fun onDestroy() {
        pdf?.close()
        super.onDestroy()
    }
}
