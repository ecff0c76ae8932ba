/*
 * Renders each page of the PDF behind the intent's data URI into a white bitmap, one pixel per PDF
 * point, and stacks the bitmaps in a scrolling column. A missing URI, an unopenable file or a
 * parse error shows a toast and finishes the activity.
 */
package com.miretro.mobile.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/**
 * Shows every page of the PDF in the intent's data, for PDFs that no other app can open.
 */
class PdfViewerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // PdfRenderer allows one open page at a time, so use closes each page before the next
            // one opens, and closes the renderer and file at the end.
            PdfRenderer(contentResolver.openFileDescriptor(intent.data!!, "r")!!).use { renderer ->
                for (index in 0 until renderer.pageCount) renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bitmap) })
                }
            }
            // The view is set only after every page has rendered, so a failure partway through
            // shows nothing but the toast.
            setContentView(ScrollView(this).apply { addView(pages) })
        } catch (_: Exception) {
            Toast.makeText(this, "Berkas PDF tidak dapat dibuka.", Toast.LENGTH_LONG).show(); finish()
        }
    }
}
