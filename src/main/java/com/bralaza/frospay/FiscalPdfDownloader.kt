/*
 * Downloads a PDF from the backend's fiscal-drawer endpoints into the app cache and hands the file
 * to PdfActivity for display. open checks the URL and reads the session cookie for it on the
 * calling thread. It then claims the single download slot through beginDownload and starts a
 * background thread. That thread fetches the PDF with the cookie, checks the status, content type,
 * size and file signature, and posts either a PdfActivity launch or an error toast to the main
 * looper. The downloadInProgress flag is shared by all calls and is cleared on every exit path
 * once claimed, so at most one download runs at a time.
 */
package com.bralaza.frospay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object FiscalPdfDownloader {

    @Volatile
    private var downloadInProgress = false

    @Synchronized
    private fun beginDownload(): Boolean {

        if (downloadInProgress) {

            return false
        }

        downloadInProgress = true

        return true
    }

    /**
     * Shows toasts directly, so it must run on the main thread; the Activity is also used by the
     * worker thread for its cache directory and to launch PdfActivity.
     */
    fun open(
        activity: Activity,
        url: String
    ) {

        // Created here so the worker thread can post UI work back to the main looper.
        val mainHandler =
            Handler(Looper.getMainLooper())

        val parsed =
            Uri.parse(url)

        val path =
            parsed.path.orEmpty()

        // Matches paths such as "/fiscal-drawer/documents/42/pdf" or
        // "/fiscal-drawer/payslips/7/pdf"; a trailing slash, a non-numeric id or an extra segment
        // fails.
        val secureBackendPath =
            """^/fiscal-drawer/(documents|payslips)/[0-9]+/pdf$"""
                .toRegex()
                .matches(path)

        // Only plain HTTPS requests to the backend's PDF endpoints are allowed.
        val trustedUrl =
            parsed.scheme == "https" &&
                    parsed.host.equals(
                        MainActivity.FROS_HOST,
                        ignoreCase = true
                    ) &&
                    (parsed.port == -1 || parsed.port == 443) &&
                    parsed.userInfo == null &&
                    parsed.query == null &&
                    parsed.fragment == null &&
                    secureBackendPath

        // Uri.getPort returns -1 when the URL names no port, so only an omitted port or 443
        // passes; any failed check stops here, before cookies are read or the slot is claimed.
        if (!trustedUrl) {

            Toast.makeText(
                activity,
                "Untrusted PDF address.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        // Reads cookies before the worker starts; session can be null when nothing is stored for
        // the URL, and the request then goes out without a Cookie header.
        val session = try {

            CookieManager
                .getInstance()
                .getCookie(url)

        } catch (e: Exception) {

            Toast.makeText(
                activity,
                "Unable to access the Ledgerly session.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        // Comes after validation, so a rejected URL never claims the slot and never needs a reset.
        if (!beginDownload()) {

            return
        }

        try {

            thread(
                start = true
            ) {

                var connection: HttpURLConnection? =
                    null

                var temporaryPdf: File? =
                    null

                try {

                    connection =
                        URL(url)
                            .openConnection() as
                                HttpURLConnection

                    // Redirects are not followed, so a 3xx response fails the HTTP_OK check below
                    // and the cookie is never sent on to another location.
                    connection.instanceFollowRedirects =
                        false

                    connection.connectTimeout =
                        15_000

                    connection.readTimeout =
                        30_000

                    connection.setRequestProperty(
                        "Accept",
                        "application/pdf"
                    )

                    if (!session.isNullOrBlank()) {

                        connection.setRequestProperty(
                            "Cookie",
                            session
                        )
                    }

                    if (
                        connection.responseCode != HttpURLConnection.HTTP_OK
                    ) {

                        throw IllegalStateException(
                            "PDF request failed."
                        )
                    }

                    // contentType is null when the header is absent, and orEmpty then makes the
                    // prefix check fail; startsWith also accepts values with parameters, such as
                    // "application/pdf; charset=binary".
                    val contentType =
                        connection.contentType
                            .orEmpty()

                    if (
                        !contentType.startsWith(
                            "application/pdf",
                            ignoreCase = true
                        )
                    ) {

                        throw IllegalStateException(
                            "Invalid PDF response."
                        )
                    }

                    val pdfDirectory =
                        File(
                            activity.cacheDir,
                            "fiscal_pdfs"
                        )

                    // exists is checked first, so a directory that is already there is not treated
                    // as a mkdirs failure.
                    if (
                        !pdfDirectory.exists() &&
                        !pdfDirectory.mkdirs()
                    ) {

                        throw IllegalStateException(
                            "Cannot create PDF cache."
                        )
                    }

                    // createTempFile gives each download its own name, so a new download does not
                    // overwrite a file that PdfActivity may still be reading.
                    val targetFile =
                        File.createTempFile(
                            "fiscal_",
                            ".pdf",
                            pdfDirectory
                        )

                    // Set before any bytes are written, so the catch block can delete a partial
                    // file.
                    temporaryPdf =
                        targetFile

                    connection.inputStream.use { input ->

                        targetFile.outputStream().use { output ->

                            var totalBytes =
                                0L

                            val buffer =
                                ByteArray(8 * 1024)

                            while (true) {

                                val bytes =
                                    input.read(buffer)

                                if (bytes == -1) {

                                    break
                                }

                                totalBytes += bytes

                                // The total is checked before each write, so up to 20,971,520
                                // bytes are accepted; the read that takes it past that limit
                                // throws, and catch deletes the partial file.
                                if (
                                    totalBytes >
                                    20L * 1024L * 1024L
                                ) {

                                    throw IllegalStateException(
                                        "PDF exceeds the 20 MB limit."
                                    )
                                }

                                output.write(
                                    buffer,
                                    0,
                                    bytes
                                )
                            }
                        }
                    }

                    // The file must start with the "%PDF-" signature.
                    val isPdf =
                        targetFile.length() >= 5 &&

                        targetFile
                            .inputStream()
                            .use { input ->

                                val header =
                                    ByteArray(5)

                                // If one read returns fewer than 5 bytes, the file is treated as
                                // not a PDF.
                                input.read(header) == 5 &&
                                header.contentEquals(
                                    "%PDF-".toByteArray(
                                        Charsets.US_ASCII
                                    )
                                )
                            }

                    if (!isPdf) {

                        throw IllegalStateException(
                            "Invalid PDF file."
                        )
                    }

                    // The activity is started on the main thread; the file stays in place, and
                    // PdfActivity deletes it when it is destroyed.
                    mainHandler.post {

                        val intent =
                            Intent(
                                activity,
                                PdfActivity::class.java
                            )

                        intent.putExtra(
                            "pdf_path",
                            targetFile.absolutePath
                        )

                        activity.startActivity(
                            intent
                        )
                    }

                } catch (e: Exception) {

                    // Deletes whatever was written; this is null when the failure came before the
                    // file was created.
                    temporaryPdf?.delete()

                    mainHandler.post {

                        Toast.makeText(
                            activity,
                            "Unable to open Fiscal Drawer PDF.",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } finally {

                    connection?.disconnect()

                    // Runs on every outcome of the worker and frees the slot for the next open
                    // call.
                    downloadInProgress = false
                }
            }

        } catch (e: Exception) {

            // Reached only when the thread can't be started; no finally block will run then, so
            // the slot claimed above is freed here.
            downloadInProgress = false

            Toast.makeText(
                activity,
                "Unable to start Fiscal Drawer PDF download.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
