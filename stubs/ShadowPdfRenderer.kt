/*
 * Stand-in for android.graphics.pdf.PdfRenderer, whose native pdfium does not run under Robolectric:
 * a Robolectric shadow of PdfRenderer and PdfRenderer.Page, registered in robolectric.properties. The
 * page count and page sizes (in points, as Android gives them) are read from the file with Apache
 * PDFBox; a file that isn't a PDF throws IOException as the real one does. Drawing leaves the page as it is.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var sizes: List<Pair<Int, Int>> = emptyList()
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Reads from the descriptor's current offset, whereas the real constructor seeks to the
        // start first.
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        sizes = Loader.loadPDF(bytes).use { doc ->
            doc.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation
    protected fun getPageCount(): Int = sizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Already closed" }
        require(index in sizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))
    }

    /**
     * Only marks the renderer closed: the real close also closes the descriptor and throws if
     * already closed or a page is open.
     */
    @Implementation
    protected fun close() { closed = true }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = 0 to 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation protected fun getWidth(): Int = size.first
        @Implementation protected fun getHeight(): Int = size.second
        @Implementation protected fun render(dest: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}
        @Implementation protected fun close() {}
    }
}
