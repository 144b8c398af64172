/*
 * Checks the Fiscal Drawer PDF path end to end under Robolectric. A followed link or a WebView
 * download for a fiscal-drawer PDF address makes MainActivity fetch the file from a local HTTPS
 * backend using the WebView's session cookie. It stores the file under cacheDir/fiscal_pdfs and
 * starts PdfActivity with the path in the "pdf_path" extra. The backend serves files that serve
 * writes into a temporary folder, and each test opens it with use so it stops before the next one
 * starts. Results come back from a background thread, so the tests wait with awaitMain for a
 * started activity or a toast.
 */
package com.bralaza.frospay

import android.webkit.CookieManager
import android.webkit.WebView
import com.bralaza.frospay.stubs.FrosBackendStub
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FiscalPdfTest {
    @get:Rule
    val served = TemporaryFolder()

    private val origin = "https://${MainActivity.FROS_HOST}"
    /**
     * Only the PDF header and end marker: the test compares bytes, so the body need not be a
     * renderable document.
     */
    private val pdf = "%PDF-1.4\n% a payslip\n%%EOF\n".toByteArray()

    @Test
    fun payslipLinkDownloadsWithTheSessionAndOpensTheViewer() {
        serve("payslips/42.pdf", pdf)
        // The backend answers 401 to a request with no Cookie header, so the session must be in
        // the WebView's cookie store before the download begins.
        CookieManager.getInstance().setCookie(origin, "session=abc")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        FrosBackendStub(served.root).use {
            // True means the app takes the link over instead of letting the WebView load it.
            assertTrue(activity.navigate("$origin/fiscal-drawer/payslips/42/pdf"))
            // Waits inside use, so the server is still running while the background download reads
            // from it.
            awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        }

        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(PdfActivity::class.java.name, viewer.component?.className)
        // The saved file sits directly in cacheDir/fiscal_pdfs and holds exactly the served bytes.
        val saved = File(viewer.getStringExtra("pdf_path")!!)
        assertEquals(File(activity.cacheDir, "fiscal_pdfs"), saved.parentFile)
        assertArrayEquals(pdf, saved.readBytes())
    }

    @Test
    fun otherDownloadsAndHostsAreRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.frospayWebView)

        // A download event for a .pdf address that is not of the /N/pdf form is refused at once
        // with a toast, without any request.
        shadowOf(web).downloadListener.onDownloadStart("$origin/fiscal-drawer/payslips/42.pdf", "", "", "application/pdf", 0)
        assertEquals("This download is not supported inside FROSpay.", ShadowToast.getTextOfLatestToast())

        // A PDF path on another host is still taken over, so the WebView never loads it, but it is
        // refused with its own message.
        assertTrue(activity.navigate("https://other.example/fiscal-drawer/payslips/42/pdf"))
        assertEquals("Untrusted PDF address.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedAnswersEndInTheirMessageAndLeaveNoFile() {
        serve("documents/1.pdf", pdf)
        // An HTML body stored as 2.pdf, so the backend can answer 200 with something that is not a
        // PDF.
        serve("documents/2.pdf", "<html>Sign in</html>".toByteArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cache = File(activity.cacheDir, "fiscal_pdfs")
        // Each case is (session cookie set, Content-Type that the backend sends and the download
        // announces, document id); the last case serves a real PDF labelled text/html, and that
        // must fail too.
        val failures = listOf(
            // No session cookie: 401. No such file: 404. A body that is not a PDF.
            Triple(false, "application/pdf", 1),
            Triple(true, "application/pdf", 3),
            Triple(true, "application/pdf", 2),
            Triple(true, "text/html", 1),
        )
        for ((session, contentType, id) in failures) {
            // Cookies are cleared every round, so a session from an earlier case cannot reach the
            // no-cookie case.
            CookieManager.getInstance().removeAllCookies(null)
            if (session) CookieManager.getInstance().setCookie(origin, "session=abc")
            // Reset so that awaitMain waits for this round's toast and not the previous one.
            ShadowToast.reset()
            FrosBackendStub(served.root, contentType).use {
                shadowOf(activity.findViewById<WebView>(R.id.frospayWebView)).downloadListener
                    .onDownloadStart("$origin/fiscal-drawer/documents/$id/pdf", "", "", contentType, 0)
                awaitMain { ShadowToast.getTextOfLatestToast() != null }
            }
            assertEquals("$session $contentType $id", "Unable to open Fiscal Drawer PDF.", ShadowToast.getTextOfLatestToast())
            // After every failure the cache folder is empty, so no rejected or partial body is
            // left behind.
            assertEquals(emptyList<String>(), cache.list()?.toList().orEmpty())
            // The download thread clears its busy flag just after posting the message.
            Thread.sleep(100)
        }
        // No failing case started the viewer.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null)
    }

    /**
     * Writes body to root/path and creates its folder, where the backend looks up documents/N.pdf
     * or payslips/N.pdf.
     */
    private fun serve(path: String, body: ByteArray) {
        File(served.root, path).apply { parentFile!!.mkdirs() }.writeBytes(body)
    }
}
