// Stand-in for Android's PDF renderer, whose native engine (pdfium) is absent under Robolectric:
// Robolectric shadows of PdfRenderer and PdfRenderer.Page that hand the work on to Apache PDFBox.
// src/test/resources/robolectric.properties registers them for every Robolectric run.
package com.bralaza.frospay.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var descriptor: ParcelFileDescriptor
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        descriptor = input
        // The stream is left open: closing it would close the descriptor, which close() does.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, realRenderer),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    /** Like the real renderer, it owns the descriptor and closes it with the document. */
    @Implementation
    fun close() {
        document.close()
        descriptor.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var pageIndex = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        pageIndex = index
    }

    @Implementation
    fun getIndex(): Int = pageIndex

    @Implementation
    fun getWidth(): Int = renderer.document.getPage(pageIndex).cropBox.width.toInt()

    @Implementation
    fun getHeight(): Int = renderer.document.getPage(pageIndex).cropBox.height.toInt()

    /** Draws the whole page scaled to the bitmap, over what the bitmap already holds. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val width = destination.width
        val height = destination.height
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        // PDFBox clears the page to the background colour first: keep that transparent.
        graphics.background = Color(0, 0, 0, 0)
        PDFRenderer(renderer.document).renderPageToGraphics(
            pageIndex,
            graphics,
            width / getWidth().toFloat(),
            height / getHeight().toFloat(),
        )
        graphics.dispose()
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        val page = image.getRGB(0, 0, width, height, null, 0, width)
        for (i in pixels.indices) {
            pixels[i] = over(page[i], pixels[i])
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    fun close() {
    }

    private fun over(top: Int, bottom: Int): Int {
        val alpha = top ushr 24
        var result = (alpha + (bottom ushr 24) * (255 - alpha) / 255) shl 24
        for (shift in intArrayOf(16, 8, 0)) {
            val channel = ((top shr shift and 0xff) * alpha + (bottom shr shift and 0xff) * (255 - alpha)) / 255
            result = result or (channel shl shift)
        }
        return result
    }
}
