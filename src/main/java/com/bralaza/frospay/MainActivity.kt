package com.bralaza.frospay

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File

/**
 * Toggles between homeView and webView; at most one of them is visible once a page or home has
 * been shown.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var homeView: LinearLayout
    /**
     * Holds the page's file chooser callback while the system picker is open; it is null whenever
     * no chooser is outstanding.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set only while the Android permission dialog is open for a page request; pendingWebResources
     * holds the web resources to grant if that dialog succeeds.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    private var pendingWebResources: Array<String> = emptyArray()
    /**
     * Set by showHome and consumed by the next committed page, which clears history a second time.
     */
    private var clearHistoryOnNextPage = false

    /**
     * The callback is taken and the field cleared before it is answered, so a chooser opened from
     * inside onReceiveValue is not lost; parseResult gives null on cancel.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback
            fileChooserCallback = null
            callback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
            )
        }
    private val webPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val request = pendingWebPermissionRequest
            val resources = pendingWebResources
            pendingWebPermissionRequest = null
            pendingWebResources = emptyArray()
            if (request == null) return@registerForActivityResult
            // Trust is checked again after the system dialog, because the page may have navigated
            // away meanwhile. Every Android permission asked for must be granted, otherwise the
            // web request is denied. An interrupted request answers with no grants at all.
            if (grants.isNotEmpty() && grants.values.all { it } && isTrustedLedgerainRequest(request) &&
                resources.isNotEmpty()
            ) {
                request.grant(resources)
            } else {
                request.deny()
                showMessage("Camera or microphone permission was not granted.")
            }
        }

    /**
     * Builds the WebView configuration before any load, then acts on the launch link last, so a
     * deep link never loads into an unconfigured WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Removes the fiscal_pdfs cache directory, if present, at each launch.
        File(cacheDir, "fiscal_pdfs").takeIf(File::exists)?.deleteRecursively()

        homeView = findViewById(R.id.homeView)
        webView = findViewById(R.id.frospayWebView)
        CookieManager.getInstance().setAcceptCookie(true)
        // First-party cookies keep the session; third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            // Allows captured camera or microphone streams to play without an extra tap once
            // permission is granted.
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Runs on the UI thread because the pending-request fields are also read and
                // written by the activity result callback there.
                runOnUiThread {
                    if (!isTrustedLedgerainRequest(request)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    // Builds two lists: web resources to grant and Android permissions still
                    // missing. For audio plus video with the camera already granted, allowed is
                    // [AUDIO, VIDEO] and androidPermissions is [RECORD_AUDIO]. Other resource
                    // types are never added.
                    val allowedResources = ArrayList<String>()
                    val androidPermissions = ArrayList<String>()
                    val requestedResources = request.resources
                    if (requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        allowedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.RECORD_AUDIO,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            androidPermissions.add(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    if (requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        if (ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                Manifest.permission.CAMERA,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            androidPermissions.add(Manifest.permission.CAMERA)
                        }
                    }
                    // Reached when the page asked only for resources other than audio or video
                    // capture.
                    if (allowedResources.isEmpty()) {
                        request.deny()
                        return@runOnUiThread
                    }
                    // Only one web permission request can be pending. An older one is denied
                    // and dropped, so it gets exactly one answer.
                    pendingWebPermissionRequest?.deny()
                    pendingWebPermissionRequest = null
                    // With every runtime permission already held, the page is answered at once and
                    // no dialog is shown.
                    if (androidPermissions.isEmpty()) {
                        request.grant(allowedResources.toTypedArray())
                    } else {
                        pendingWebPermissionRequest = request
                        pendingWebResources = allowedResources.toTypedArray()
                        webPermissionLauncher
                            .launch(androidPermissions.distinct().toTypedArray())
                    }
                }
            }

            // Forgets the request only if it is the one still pending; the launcher callback then
            // finds null and returns without answering it.
            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                runOnUiThread {
                    if (pendingWebPermissionRequest === request) {
                        pendingWebPermissionRequest = null
                        pendingWebResources = emptyArray()
                    }
                }
            }

            // Returning false tells the WebView that no chooser was shown, and the callback is not
            // kept.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                if (!isTrustedLedgerainPage() || filePathCallback == null ||
                    fileChooserParams == null
                ) {
                    return false
                }
                // A chooser left unanswered gets null first, so the WebView is not left waiting on
                // it.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                return try {
                    fileChooserLauncher.launch(fileChooserParams.createIntent())
                    true
                } catch (_: Exception) {
                    // The launch failed, so the callback is dropped and false tells the WebView it
                    // was not taken.
                    fileChooserCallback = null
                    false
                }
            }
        }
        // Only fiscal PDF paths are handed to FiscalPdfDownloader. For example
        // "/fiscal-drawer/payslips/42/pdf" matches, while "/fiscal-drawer/payslips/42/pdf/x" or
        // "/fiscal-drawer/payslips/abc/pdf" shows the message.
        webView.setDownloadListener { url, _, _, _, _ ->
            val uri = Uri.parse(url)
            val path = uri.path.orEmpty()
            val isFiscalDocument = Regex(
                "^/fiscal-drawer/(documents|payslips)/[0-9]+/pdf$",
            ).matches(path)
            if (!isFiscalDocument) {
                showMessage("This download is not supported inside FROSpay.")
                return@setDownloadListener
            }
            FiscalPdfDownloader.open(this, url)
        }
        webView.webViewClient = object : WebViewClient() {
            // openInApp hides the WebView as INVISIBLE; it becomes visible only when the new
            // page's content is committed, so the old page does not flash.
            override fun onPageCommitVisible(view: WebView, url: String) {
                webView.visibility = View.VISIBLE
                if (clearHistoryOnNextPage) {
                    clearHistoryOnNextPage = false
                    webView.clearHistory()
                }
            }

            // Fiscal PDFs are intercepted only for top-level navigation; a frame loading the same
            // path falls through to handleNavigation.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                val path = uri.path.orEmpty()
                val isFiscalPdf = Regex(
                    "^/fiscal-drawer/(documents|payslips)/[0-9]+/pdf$",
                ).matches(path)
                if (isFiscalPdf && request.isForMainFrame) {
                    FiscalPdfDownloader.open(this@MainActivity, uri.toString())
                    return true
                }
                return handleNavigation(uri)
            }

            // Legacy overload with the same logic, but the URL carries no main-frame flag, so
            // every fiscal PDF link is intercepted.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                val path = uri.path.orEmpty()
                val isFiscalPdf = Regex(
                    "^/fiscal-drawer/(documents|payslips)/[0-9]+/pdf$",
                ).matches(path)
                if (isFiscalPdf) {
                    FiscalPdfDownloader.open(this@MainActivity, url)
                    return true
                }
                return handleNavigation(uri)
            }

        }

        findViewById<Button>(R.id.receiveButton).setOnClickListener {
            openInApp(RECEIVE_URL)
        }
        findViewById<Button>(R.id.payButton).setOnClickListener {
            openInApp(MAKE_PAYMENT_URL)
        }
        findViewById<Button>(R.id.ledgerainButton).setOnClickListener {
            openInApp(LEDGERAIN_URL)
        }
        findViewById<Button>(R.id.fiscalDrawerButton).setOnClickListener {
            openInApp("$FROS_ORIGIN/fiscal-drawer")
        }
        findViewById<Button>(R.id.frosWebButton).setOnClickListener {
            // Opens the FROS site in an external app rather than the WebView.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(FROS_ORIGIN)))
        }
        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            // Cached fiscal PDFs are deleted before the logout page is loaded.
            File(cacheDir, "fiscal_pdfs").takeIf(File::exists)?.deleteRecursively()
            openInApp("$FROS_ORIGIN/frospay/logout")
        }

        // Acts on the link that launched the activity, if any.
        handleDeepLink(intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this newest link.
        setIntent(intent)
        handleDeepLink(intent.data)
    }

    /**
     * Links matching no command are ignored. The order matters only for readability, as each check
     * needs a distinct host.
     */
    private fun handleDeepLink(uri: Uri?) {
        if (uri == null) return
        when {
            isExactAppCommand(uri, "scan") -> startFrosPayScan()
            isExactAppCommand(uri, "home") -> showHome()
            isLedgerainVoiceReturnCommand(uri) -> openLedgerainVoiceReturn(uri)
            isExactAppCommand(uri, "ledgerain-voice-cancel") -> returnFromVoiceRecorder()
            isLedgerainVoiceHandoffCommand(uri) -> openLedgerainVoiceHandoff(uri)
        }
    }

    private fun isExactAppCommand(uri: Uri, host: String): Boolean =
        uri.scheme.equals("frospay", ignoreCase = true) &&
            uri.host.equals(host, ignoreCase = true) &&
            (uri.path.isNullOrEmpty() || uri.path == "/") &&
            uri.query == null &&
            uri.fragment == null

    private fun isLedgerainVoiceReturnCommand(uri: Uri): Boolean {
        if (!uri.scheme.equals("frospay", ignoreCase = true) ||
            !uri.host.equals("ledgerain-voice-return", ignoreCase = true) ||
            (!uri.path.isNullOrEmpty() && uri.path != "/") || uri.fragment != null ||
            uri.queryParameterNames != setOf("token")
        ) {
            return false
        }
        val token = uri.getQueryParameter("token") ?: return false
        return Regex("^[A-Za-z0-9._~-]{20,1200}$").matches(token)
    }

    private fun openLedgerainVoiceReturn(uri: Uri) {
        val token = uri.getQueryParameter("token") ?: return
        val returnUri = Uri.parse(FROS_ORIGIN).buildUpon()
            .appendEncodedPath("frospay/ledgerain/voice-return")
            .appendPath(token)
            .build()
        openInApp(returnUri.toString())
    }

    /**
     * Brings the WebView back without reloading it, leaving the page as it was before the recorder
     * opened.
     */
    private fun returnFromVoiceRecorder() {
        homeView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Same rules as the return command, but for the ledgerain-voice host.
     */
    private fun isLedgerainVoiceHandoffCommand(uri: Uri): Boolean {
        if (!uri.scheme.equals("frospay", ignoreCase = true) ||
            !uri.host.equals("ledgerain-voice", ignoreCase = true) ||
            (!uri.path.isNullOrEmpty() && uri.path != "/") || uri.fragment != null ||
            uri.queryParameterNames != setOf("token")
        ) {
            return false
        }
        val token = uri.getQueryParameter("token") ?: return false
        return Regex("^[A-Za-z0-9._~-]{20,1200}$").matches(token)
    }

    /**
     * Unlike the return command, this page opens in a Custom Tab, not in the WebView.
     */
    private fun openLedgerainVoiceHandoff(uri: Uri) {
        val token = uri.getQueryParameter("token") ?: return
        val browserUri = Uri.parse(FROS_ORIGIN).buildUpon()
            .appendEncodedPath("frospay/ledgerain/voice-handoff")
            .appendPath(token)
            .build()
        try {
            CustomTabsIntent.Builder()
                .setShowTitle(false)
                .build()
                .apply {
                    // NO_HISTORY keeps the tab out of the back stack once the user leaves it;
                    // SINGLE_TOP reuses a tab already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                .launchUrl(this, browserUri)
        } catch (_: Exception) {
            showMessage("No browser is available for LEDGERAIN voice recording.")
        }
    }

    // Set while an evidence view page loads, so its storage redirect may leave the app.
    private var awaitingEvidenceRedirect = false

    /**
     * Returns true when the WebView must not load the URL itself. Every branch except the evidence
     * view clears awaitingEvidenceRedirect, so the flag lasts one navigation only. Example:
     * /ledgerain/evidence/7/view sets it and loads in the WebView; a storage URL that follows
     * opens externally; any other URL clears it.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        if (isExactAppCommand(uri, "ledgerain-voice-cancel")) {
            awaitingEvidenceRedirect = false
            returnFromVoiceRecorder()
            return true
        }
        if (isLedgerainVoiceReturnCommand(uri)) {
            awaitingEvidenceRedirect = false
            openLedgerainVoiceReturn(uri)
            return true
        }
        if (isLedgerainVoiceHandoffCommand(uri)) {
            awaitingEvidenceRedirect = false
            openLedgerainVoiceHandoff(uri)
            return true
        }
        if (isExactAppCommand(uri, "scan")) {
            awaitingEvidenceRedirect = false
            startFrosPayScan()
            return true
        }
        if (isExactAppCommand(uri, "home")) {
            awaitingEvidenceRedirect = false
            showHome()
            return true
        }
        // Loads in the WebView; only the next navigation may leave the app.
        if (isLedgerainEvidenceViewUri(uri)) {
            awaitingEvidenceRedirect = true
            return false
        }
        if (awaitingEvidenceRedirect && isTrustedLedgerainEvidenceStorageUri(uri)) {
            awaitingEvidenceRedirect = false
            return try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (_: Exception) {
                showMessage("No browser is available to open the original evidence.")
                // true is returned even on failure, so the storage URL never loads inside the
                // WebView.
                true
            }
        }
        awaitingEvidenceRedirect = false
        // Anything else on the trusted host and paths loads normally; all other URLs are blocked
        // with a message.
        if (isTrustedInAppPage(uri)) return false
        showMessage("FROSpay blocked navigation outside the secure app.")
        return true
    }

    private fun isLedgerainEvidenceViewUri(uri: Uri): Boolean {
        val path = uri.path ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(FROS_HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null &&
            Regex("^/ledgerain/evidence/[0-9]+/view$").matches(path)
    }

    /**
     * Requires a non-blank query as well as the storage host and bucket prefix.
     */
    private fun isTrustedLedgerainEvidenceStorageUri(uri: Uri): Boolean {
        val path = uri.path ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("storage.googleapis.com", ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            path.startsWith("/fros_recording-v1/ledgerain/") &&
            !uri.query.isNullOrBlank()
    }

    /**
     * A missing path counts as "/", which matches no allowed prefix and is blocked.
     * "/fiscal-drawer" must match exactly or be followed by a slash.
     */
    private fun isTrustedInAppPage(uri: Uri): Boolean {
        val path = uri.path ?: "/"
        val isAllowedPath = path.startsWith("/frospay") ||
            path.startsWith("/ledgerain") ||
            path == "/fiscal-drawer" ||
            path.startsWith("/fiscal-drawer/") ||
            path == "/verify-phone" ||
            path.startsWith("/verify-email/")
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(FROS_HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            isAllowedPath
    }

    /**
     * Accepts LEDGERAIN pages under either /ledgerain or /frospay/ledgerain on the FROS host.
     */
    private fun isTrustedLedgerainUri(uri: Uri): Boolean {
        val path = uri.path ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(FROS_HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.userInfo == null &&
            (path.startsWith("/ledgerain") || path.startsWith("/frospay/ledgerain"))
    }

    /**
     * Checks the URL the WebView currently shows, not the URL of the request; false when no page
     * is loaded.
     */
    private fun isTrustedLedgerainPage(): Boolean =
        webView.url?.let(Uri::parse)?.let(::isTrustedLedgerainUri) == true

    /**
     * Both the origin that asked and the page now shown must pass; neither check alone is enough.
     */
    private fun isTrustedLedgerainRequest(request: PermissionRequest): Boolean {
        val origin = request.origin
        val isTrustedRequestOrigin =
            origin.scheme.equals("https", ignoreCase = true) &&
                origin.host.equals(FROS_HOST, ignoreCase = true) &&
                (origin.port == -1 || origin.port == 443) &&
                origin.userInfo == null
        return isTrustedRequestOrigin && isTrustedLedgerainPage()
    }

    /**
     * home is hidden and the WebView kept INVISIBLE until onPageCommitVisible shows it.
     */
    private fun openInApp(url: String) {
        homeView.visibility = View.GONE
        webView.visibility = View.INVISIBLE
        webView.loadUrl(url)
    }

    private fun showHome() {
        // Stops an unfinished load so it cannot commit later and make the WebView visible over
        // home.
        webView.stopLoading()
        // History is cleared so Back from the next page opened cannot return into pages from
        // before Home. clearHistory keeps the current entry, so it is cleared again once the next
        // page has committed.
        webView.clearHistory()
        clearHistoryOnNextPage = true
        webView.visibility = View.GONE
        homeView.visibility = View.VISIBLE
    }

    /**
     * Limits the Play services scanner to QR codes; the chosen code is shown only after
     * validateFrosPayUrl accepts it.
     */
    private fun startFrosPayScan() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(this, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue
                if (raw.isNullOrBlank()) {
                    showMessage("No FROSpay payment request was found.")
                    return@addOnSuccessListener
                }
                // Only a validated FROSpay pay URL is ever loaded; any other QR content stops
                // here.
                val validated = validateFrosPayUrl(raw)
                if (validated == null) {
                    showMessage("This is not a valid FROSpay payment QR.")
                } else {
                    openInApp(validated.toString())
                }
            }
            .addOnCanceledListener {
                // The user closed the scanner without selecting a code.
            }
            .addOnFailureListener {
                showMessage("Scanner unavailable. Check Google Play services and try again.")
            }
    }

    private fun validateFrosPayUrl(raw: String): Uri? = try {
        val uri = Uri.parse(raw)
        val path = uri.path ?: return null
        val token = if (path.startsWith(PAY_PATH_PREFIX)) {
            path.removePrefix(PAY_PATH_PREFIX)
        } else {
            ""
        }
        val hasToken = token.isNotEmpty() &&
            !token.contains("/") && token.matches(Regex("^[A-Za-z0-9_-]{20,256}$"))
        if (
            uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(FROS_HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            hasToken && uri.userInfo == null &&
            uri.query == null && uri.fragment == null
        ) {
            uri
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Goes back in the WebView first, then returns home when there is no history, and leaves the
     * activity only while home is shown.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            webView.visibility == View.VISIBLE && webView.canGoBack() -> webView.goBack()
            webView.visibility == View.VISIBLE -> showHome()
            else -> super.onBackPressed()
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * FROS_HOST is the only public constant; every URL built here derives from FROS_ORIGIN.
     */
    companion object {
        const val FROS_HOST = "app-backend.example"
        private const val FROS_ORIGIN = "https://$FROS_HOST"
        private const val RECEIVE_URL = "$FROS_ORIGIN/frospay/receive"
        private const val MAKE_PAYMENT_URL = "$FROS_ORIGIN/frospay/make-payment"
        private const val LEDGERAIN_URL = "$FROS_ORIGIN/frospay/ledgerain"
        private const val PAY_PATH_PREFIX = "/frospay/pay/"
    }
}
