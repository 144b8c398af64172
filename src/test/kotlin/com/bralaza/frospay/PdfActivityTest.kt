/*
 * Tests that PdfActivity shows the PDF named by its "pdf_path" extra one page at a time. The pages
 * container holds the page image first, then the previous and next buttons. makePdf writes a
 * three-page file under cacheDir/fiscal_pdfs whose pages differ only in the colour of a central
 * square, so assertPage can tell which page is shown from one pixel. Pages appear only after
 * main-looper work, so each check waits with awaitMain. Other cases cover refusing paths outside
 * that folder, keeping the page across recreation, and deleting the file once the viewer is
 * destroyed.
 */
package com.bralaza.frospay

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfActivityTest {
    private val cache = RuntimeEnvironment.getApplication().cacheDir
    private val pageColours = listOf(Color.RED, Color.GREEN, Color.BLUE)

    @Test
    fun showsPagesOneByOneAndDeletesTheFileWhenClosed() {
        val pdf = makePdf()
        val controller = open(pdf.path)
        val viewer = controller.get()
        assertPage(viewer, 0)

        viewer.pageButton(2).performClick()
        // The label changes to 2/3 once the second page has been shown.
        awaitMain { viewer.pageButton(2).text == "Next page (2/3)" }
        assertPage(viewer, 1)

        viewer.findViewById<Button>(R.id.pdfBackButton).performClick()
        assertTrue(viewer.isFinishing)
        // The file goes only when the activity is destroyed, not when it is merely finishing, and
        // asynchronously, hence the wait.
        controller.pause().stop().destroy()
        awaitMain { !pdf.exists() }
    }

    @Test
    fun refusesFilesOutsideTheCache() {
        val outside = File(cache, "other.pdf").also { makePdf().copyTo(it, overwrite = true) }
        // No path, a file directly in the cache, and a path that climbs out of fiscal_pdfs with
        // "..".
        for (path in listOf(null, outside.path, "${cache.path}/fiscal_pdfs/../other.pdf")) {
            ShadowToast.reset()
            val viewer = open(path).get()
            assertEquals(path, "Unable to display this PDF.", ShadowToast.getTextOfLatestToast())
            assertTrue(viewer.isFinishing)
        }
        // A refused file outside the folder is not deleted.
        assertTrue(outside.exists())
    }

    @Test
    fun keepsThePageAndTheFileAcrossRecreation() {
        val pdf = makePdf()
        val controller = open(pdf.path)
        awaitMain { controller.get().pages.childCount == 3 }
        controller.get().pageButton(2).performClick()
        awaitMain { controller.get().pageButton(2).text == "Next page (2/3)" }

        // Recreation keeps the page index, and unlike closing it keeps the file.
        controller.recreate()
        assertPage(controller.get(), 1)
        assertTrue(pdf.exists())

        // A saved page past the end shows the last page.
        val restored = Robolectric.buildActivity(PdfActivity::class.java, viewerIntent(pdf.path))
            .setup(Bundle().apply { putInt("current_pdf_page", 7) })
        // Index 7 of a three-page file is clamped to index 2.
        assertPage(restored.get(), 2)
    }

    private fun assertPage(viewer: PdfActivity, index: Int) {
        awaitMain { viewer.pages.childCount == 3 }
        assertEquals("Next page (${index + 1}/3)", viewer.pageButton(2).text)
        // Previous is enabled after the first page and next before the last; for index 0 only next
        // is enabled.
        assertEquals(index > 0, viewer.pageButton(1).isEnabled)
        assertEquals(index < 2, viewer.pageButton(2).isEnabled)
        val page = ((viewer.pages.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // The centre pixel lies in the page's square, and the corner is white page background.
        assertEquals(pageColours[index], page.getPixel(page.width / 2, page.height / 2))
        assertEquals(Color.WHITE, page.getPixel(2, 2))
    }

    private val PdfActivity.pages get() = findViewById<LinearLayout>(R.id.pdfPagesContainer)

    private fun PdfActivity.pageButton(child: Int) = pages.getChildAt(child) as Button

    private fun open(path: String?): ActivityController<PdfActivity> =
        Robolectric.buildActivity(PdfActivity::class.java, viewerIntent(path)).setup().also {
            assertFalse(it.get().isDestroyed)
        }

    private fun viewerIntent(path: String?) =
        Intent(RuntimeEnvironment.getApplication(), PdfActivity::class.java).putExtra("pdf_path", path)

    /** Three pages, each a square of its own colour in the middle of white. */
    private fun makePdf(): File {
        // A unique name in fiscal_pdfs, the only folder the viewer accepts.
        val file = File(cache, "fiscal_pdfs").apply { mkdirs() }.let { File.createTempFile("fiscal_", ".pdf", it) }
        PDDocument().use { document ->
            for (colour in pageColours) {
                val page = PDPage()
                document.addPage(page)
                PDPageContentStream(document, page).use { content ->
                    content.setNonStrokingColor(java.awt.Color(colour, true))
                    // On PDFBox's default 612 by 792 page, the square spans x 206 to 406 and y 296
                    // to 496, so it covers the centre at 306, 396.
                    content.addRect(206f, 296f, 200f, 200f)
                    content.fill()
                }
            }
            document.save(file)
        }
        return file
    }
}
