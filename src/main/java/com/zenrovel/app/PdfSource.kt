package com.zenrovel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.IOException

/**
 * Renders a local PDF file page by page with android.graphics.pdf.PdfRenderer:
 * one file descriptor, one renderer, synchronous page render.
 * The renderer is not thread-safe, so rendering and closing are serialised.
 */
class PdfSource @Throws(IOException::class) constructor(f: File) {
    private val pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    // If the file won't open as a PDF, the descriptor is closed before the error goes on.
    private val r = try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }

    /** Per-page height/width ratio, gathered once at open. */
    private val ratios: FloatArray = try { FloatArray(r.pageCount) { i ->
        val p = r.openPage(i)
        // Only one page may be open at a time, so each is closed before the next opens.
        try { p.height.toFloat() / p.width } finally { p.close() }
    } } catch (e: Exception) { close(); throw e }

    val count: Int
        get() = r.pageCount

    fun ratio(i: Int): Float = ratios[i]

    /** Render page [i] at [width] px wide (white background). */
    @Synchronized
    fun render(i: Int, width: Int): Bitmap {
        val p = r.openPage(i)
        try {
            // For example, width 1000 at ratio 1.414 gives height 1414; the floor of 1 keeps
            // createBitmap from rejecting a zero height.
            val h = (width * ratios[i]).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
            // Without a fill, unpainted areas of the page stay transparent.
            Canvas(bmp).drawColor(Color.WHITE)
            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            return bmp
        } finally {
            p.close()
        }
    }

    @Synchronized
    fun close() {
        // Each close is guarded so the descriptor still closes if the renderer throws.
        try { r.close() } catch (_: Exception) {}
        try { pfd.close() } catch (_: Exception) {}
    }
}
