/*
 * Shows one page at a time of the PDF file named by the "pdf_path" extra, and accepts only files
 * inside the fiscal_pdfs cache folder. onCreate checks the path, opens a read-only descriptor and
 * a PdfRenderer, and asks showPage for the saved page or the first one. showPage renders on a
 * single-thread executor and hands the bitmap to displayPage on the UI thread. displayPage
 * rebuilds the page view and its Previous/Next buttons, which call showPage again. onDestroy
 * clears the shared renderer, descriptor and bitmap fields, closes them on the same executor after
 * any queued render, and deletes the file unless the activity is only being recreated.
 */
package com.bralaza.frospay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max

class PdfActivity : Activity() {

    /**
     * Opened in onCreate and set to null in onDestroy; render tasks read it and stop when it is
     * null.
     */
    private var renderer: PdfRenderer? = null

    private var descriptor: ParcelFileDescriptor? = null

    /**
     * The bitmap now on screen; displayPage recycles the previous one when it replaces it, and
     * onDestroy recycles the last one.
     */
    private var currentBitmap: Bitmap? = null

    /**
     * Changes only when a rendered page is actually displayed, and is written out in
     * onSaveInstanceState.
     */
    private var currentPage = 0

    /**
     * A single thread, so renders run in the order they were requested, and the close task queued
     * in onDestroy runs only after renders already queued.
     */
    private val renderExecutor =
        Executors.newSingleThreadExecutor()

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {

        super.onCreate(
            savedInstanceState
        )

        setContentView(
            R.layout.activity_pdf
        )

        findViewById<Button>(
            R.id.pdfBackButton
        ).setOnClickListener {

            finish()
        }

        try {

            val path =
                intent.getStringExtra(
                    "pdf_path"
                ) ?: throw IllegalArgumentException(
                    "Missing PDF path"
                )

            val file =
                File(path)

            val root =
                File(
                    cacheDir,
                    "fiscal_pdfs"
                )

            // Canonical paths resolve ".." segments and symbolic links, so a path such as
            // "fiscal_pdfs/../other.pdf" is judged by where it really points.
            val canonicalFile =
                file.canonicalPath

            // The separator is appended so that a sibling such as "fiscal_pdfs2/x.pdf", or the
            // folder itself, fails the prefix check.
            val canonicalRoot =
                root.canonicalPath

            // Only files inside the PDF cache directory may be opened.
            if (
                !canonicalFile.startsWith(
                    canonicalRoot +
                            File.separator
                ) ||
                !file.isFile
            ) {

                throw SecurityException(
                    "Invalid PDF location"
                )
            }

            descriptor =
                ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
                )

            renderer =
                PdfRenderer(
                    descriptor!!
                )

            // A zero-page document is rejected here, so the coerceIn range below, from 0 to
            // pageCount - 1, is never empty.
            if (renderer!!.pageCount == 0) {

                throw IllegalStateException(
                    "Empty PDF"
                )
            }

            // Restores the page shown before recreation; on a fresh start savedInstanceState is
            // null and page 0 is used. Example: a saved 9 for a 4-page file becomes 3.
            val savedPage =
                savedInstanceState
                    ?.getInt(
                        "current_pdf_page",
                        0
                    ) ?: 0

            showPage(
                savedPage.coerceIn(
                    0,
                    renderer!!.pageCount - 1
                )
            )

        } catch (e: Exception) {

            // Any failure while opening ends the activity after the toast: a missing extra, a path
            // outside the folder, or an unreadable file.
            Toast.makeText(
                this,
                "Unable to display this PDF.",
                Toast.LENGTH_LONG
            ).show()

            finish()
        }
    }

    /**
     * Called on the UI thread; it queues the render on renderExecutor, and the result is posted
     * back. Once onDestroy shuts the executor down, execute throws RejectedExecutionException,
     * which is caught and ignored, so a late button tap does nothing.
     */
    private fun showPage(
        index: Int
    ) {

        try {

            renderExecutor.execute {

                try {

                    // This is null after onDestroy, so a render queued before destruction exits
                    // without touching closed objects.
                    val activeRenderer =
                        renderer ?: return@execute

                    if (
                        index < 0 ||
                        index >= activeRenderer.pageCount
                    ) {

                        return@execute
                    }

                    val bitmap =
                        activeRenderer
                            .openPage(
                                index
                            )
                            .use { page ->

                                val maxWidth =
                                    1080

                                val maxHeight =
                                    4096

                                // Fits the page within 1080x4096 without enlarging it. Example: a
                                // 612x792 page gives min(1.76, 5.17, 1.0) = 1.0 and stays 612x792;
                                // a 2000x1000 page gives min(0.54, 4.096, 1.0) = 0.54 and becomes
                                // 1080x540.
                                val scale =
                                    minOf(
                                        maxWidth.toDouble() /
                                                page.width,
                                        maxHeight.toDouble() /
                                                page.height,
                                        1.0
                                    )

                                // toInt rounds down, and the result is kept at 1 or more because
                                // createBitmap throws for a zero width or height.
                                val scaledWidth =
                                    max(
                                        1,
                                        (
                                                page.width *
                                                        scale
                                                ).toInt()
                                    )

                                val scaledHeight =
                                    max(
                                        1,
                                        (
                                                page.height *
                                                        scale
                                                ).toInt()
                                    )

                                Bitmap.createBitmap(
                                    scaledWidth,
                                    scaledHeight,
                                    Bitmap.Config.ARGB_8888
                                ).apply {

                                    // Filled white first, so areas the renderer leaves unpainted
                                    // show white instead of transparent.
                                    eraseColor(
                                        Color.WHITE
                                    )

                                    // With a null clip and a null transform, the page content is
                                    // scaled to fill the whole bitmap.
                                    page.render(
                                        this,
                                        null,
                                        null,
                                        PdfRenderer
                                            .Page
                                            .RENDER_MODE_FOR_DISPLAY
                                    )
                                }
                            }

                    // Read on the worker thread while the renderer is known to be open, then
                    // passed to the UI step.
                    val totalPages =
                        activeRenderer.pageCount

                    runOnUiThread {

                        // The activity may have finished during rendering; the bitmap is then
                        // recycled instead of shown.
                        if (
                            isFinishing ||
                            isDestroyed
                        ) {

                            bitmap.recycle()

                            return@runOnUiThread
                        }

                        displayPage(
                            index,
                            bitmap,
                            totalPages
                        )
                    }

                } catch (e: Exception) {

                    // A render error closes the viewer, but only if the activity is still alive.
                    runOnUiThread {

                        if (
                            !isFinishing &&
                            !isDestroyed
                        ) {

                            Toast.makeText(
                                this@PdfActivity,
                                "Unable to render this PDF page.",
                                Toast.LENGTH_LONG
                            ).show()

                            finish()
                        }
                    }
                }
            }

        } catch (
            _: RejectedExecutionException
        ) {
        }
    }

    /**
     * Runs on the UI thread and replaces the container's contents with the page image and two
     * navigation buttons.
     */
    private fun displayPage(
        index: Int,
        bitmap: Bitmap,
        pageCount: Int
    ) {

        val container =
            findViewById<LinearLayout>(
                R.id.pdfPagesContainer
            )

        // Views are removed before the old bitmap is recycled, so no ImageView is left drawing a
        // recycled bitmap.
        container.removeAllViews()

        currentBitmap?.recycle()

        currentBitmap = bitmap

        container.addView(
            ImageView(this).apply {

                setImageBitmap(
                    bitmap
                )

                adjustViewBounds =
                    true
            }
        )

        container.addView(
            Button(this).apply {

                text =
                    "Previous page"

                // Each button keeps the index of the page it was built for, so a tap asks for that
                // page's neighbour. The enabled checks keep requests within 0..pageCount-1, and
                // showPage checks the range again.
                isEnabled =
                    index > 0

                setOnClickListener {

                    showPage(
                        index - 1
                    )
                }
            }
        )

        container.addView(
            Button(this).apply {

                // Shows a 1-based position, for example "Next page (1/4)" for index 0 of a 4-page
                // file.
                text =
                    "Next page (${index + 1}/$pageCount)"

                isEnabled =
                    index < pageCount - 1

                setOnClickListener {

                    showPage(
                        index + 1
                    )
                }
            }
        )

        currentPage =
            index
    }

    override fun onSaveInstanceState(
        outState: Bundle
    ) {

        outState.putInt(
            "current_pdf_page",
            currentPage
        )

        super.onSaveInstanceState(
            outState
        )
    }

    override fun onDestroy() {

        // Fields are copied to locals and set to null before the close task is queued, so pending
        // renders see a null renderer and return early.
        val rendererToClose =
            renderer

        val descriptorToClose =
            descriptor

        val bitmapToRecycle =
            currentBitmap

        // On a configuration change the recreated activity gets the same intent and reopens this
        // file, so the file is kept; otherwise it is deleted.
        val shouldDeletePdf =
            !isChangingConfigurations

        val pdfPath =
            intent.getStringExtra(
                "pdf_path"
            )

        val root =
            File(
                cacheDir,
                "fiscal_pdfs"
            )

        renderer =
            null

        descriptor =
            null

        currentBitmap =
            null

        renderExecutor.execute {

            try {

                rendererToClose?.close()

            } catch (e: Exception) {
            }

            try {

                descriptorToClose?.close()

            } catch (e: Exception) {
            }

            // Recycling is posted to the UI thread, where displayPage also swaps and recycles
            // bitmaps.
            runOnUiThread {

                bitmapToRecycle?.recycle()
            }

            if (
                shouldDeletePdf &&
                !pdfPath.isNullOrBlank()
            ) {

                try {

                    val file =
                        File(pdfPath)

                    val canonicalFile =
                        file.canonicalPath

                    val canonicalRoot =
                        root.canonicalPath

                    // The same containment check as in onCreate, so only a regular file inside
                    // fiscal_pdfs is deleted.
                    if (
                        canonicalFile.startsWith(
                            canonicalRoot +
                                    File.separator
                        ) &&
                        file.isFile
                    ) {

                        file.delete()
                    }

                } catch (e: Exception) {
                }
            }
        }

        // Tasks already queued, including the close task above, still run; only later submissions
        // are rejected.
        renderExecutor.shutdown()

        super.onDestroy()
    }
}
