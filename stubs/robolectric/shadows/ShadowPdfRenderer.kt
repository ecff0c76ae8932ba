// Stand-in for Android's PDF renderer, which Robolectric cannot construct on SDK 35: it reads the
// page count and the page size from the PDF file and leaves every rendered page blank. Applied to
// every Robolectric run by robolectric.properties.
package shadows

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject lateinit var renderer: PdfRenderer
  private var pageCount = 0
  var width = 0
  var height = 0

  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    val text = ParcelFileDescriptor.AutoCloseInputStream(input).use { String(it.readBytes(), Charsets.ISO_8859_1) }
    pageCount = Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(text).count()
    // Every page gets the size of the first MediaBox found, while Android reads each page's own
    // size.
    val box = Regex("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*]").find(text)
    if (!text.startsWith("%PDF-") || pageCount == 0 || box == null) throw IOException("not a PDF")
    val (left, bottom, right, top) = box.destructured
    width = (right.toDouble() - left.toDouble()).toInt()
    height = (top.toDouble() - bottom.toDouble()).toInt()
  }

  @Implementation fun getPageCount() = pageCount

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    if (index !in 0 until pageCount) throw IllegalArgumentException("page $index")
    return ReflectionHelpers.callConstructor(
      PdfRenderer.Page::class.java,
      ClassParameter.from(PdfRenderer::class.java, renderer),
      ClassParameter.from(Int::class.javaPrimitiveType, index),
    )
  }

  /**
   * Does nothing, while Android's close makes later calls throw.
   */
  @Implementation fun close() = Unit

  @Implements(PdfRenderer.Page::class)
  class ShadowPage {
    private lateinit var renderer: ShadowPdfRenderer

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
      this.renderer = Shadow.extract(renderer)
    }

    @Implementation fun getWidth() = renderer.width

    @Implementation fun getHeight() = renderer.height

    /**
     * Leaves the bitmap unchanged, where Android draws the page into it.
     */
    @Implementation fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, renderMode: Int) = Unit

    @Implementation fun close() = Unit
  }
}
