package com.bralaza.frospay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val origin = "https://${MainActivity.FROS_HOST}"
    /**
     * 21 characters of letters, digits, underscore and hyphen; the tests accept this form and
     * reject shorter or extended forms of it.
     */
    private val token = "Tok_en-12345678901234"

    @After
    fun forgetScannerImage() {
        // A system property outlives the activity, so a leftover path would feed a QR into the
        // next test's scan.
        System.clearProperty("frospay.scanner.image")
    }

    @Test
    fun launchShowsHomeAndDeletesCachedPdfs() {
        val app = RuntimeEnvironment.getApplication()
        // A PDF left from an earlier session: launching must delete it.
        val cached = File(app.cacheDir, "fiscal_pdfs/old.pdf")
        cached.parentFile!!.mkdirs()
        cached.writeText("%PDF-")
        for (link in listOf("scan", "home", "ledgerain-voice", "ledgerain-voice-return", "ledgerain-voice-cancel")) {
            val handler = app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://$link")), 0)
            assertEquals(link, MainActivity::class.java.name, handler?.activityInfo?.name)
        }

        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName))

        assertEquals(View.VISIBLE, activity.home.visibility)
        assertEquals(View.GONE, activity.web.visibility)
        // The five page buttons plus the button that opens the site in a browser all show on the
        // home screen.
        for (id in homeButtons.keys + R.id.frosWebButton) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
        assertFalse(cached.exists())
    }

    @Test
    fun homeButtonsOpenTheirPagesInTheWebViewAndLogoutDeletesCachedPdfs() {
        for ((button, path) in homeButtons) {
            // A fresh activity for each button, so the cache deletion done by logout cannot leak
            // into the other cases.
            val activity = launch()
            val cached = File(activity.cacheDir, "fiscal_pdfs/payslip.pdf")
            cached.parentFile!!.mkdirs()
            cached.writeText("%PDF-")

            activity.findViewById<View>(button).performClick()

            assertEquals("$origin$path", activity.loaded)
            // Only logout deletes the cached PDFs; the other pages keep them.
            assertEquals(button != R.id.logoutButton, cached.exists())
            assertEquals(View.GONE, activity.home.visibility)
            assertEquals(View.INVISIBLE, activity.web.visibility)
            // The WebView stays INVISIBLE until the page commits its first frame;
            // onPageCommitVisible then makes it VISIBLE.
            shadowOf(activity.web).webViewClient.onPageCommitVisible(activity.web, "$origin$path")
            assertEquals(View.VISIBLE, activity.web.visibility)
        }
    }

    @Test
    fun frosWebOpensTheBrowser() {
        val activity = launch()
        activity.findViewById<View>(R.id.frosWebButton).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The bare origin opens in an outside app through ACTION_VIEW and not inside the WebView.
        assertEquals(Uri.parse(origin), started.data)
    }

    @Test
    fun navigationGuardLoadsTrustedPagesAndBlocksTheRest() {
        val activity = launch()

        // False means the WebView loads the page itself; allowed pages raise no toast.
        assertFalse(activity.navigate("$origin/frospay/receive"))
        assertFalse(activity.navigate("$origin/fiscal-drawer"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // Each address breaks one rule: plain http, another host, an explicit port, user info, a
        // path outside the allowed prefixes, and a prefix with no path boundary after it.
        for (url in listOf(
            "http://${MainActivity.FROS_HOST}/frospay/receive",
            "https://other.example/frospay/receive",
            "https://${MainActivity.FROS_HOST}:8443/frospay/receive",
            "https://user@${MainActivity.FROS_HOST}/frospay/receive",
            "$origin/admin",
            "$origin/fiscal-drawerx",
        )) {
            ShadowToast.reset()
            // Blocked addresses are still taken over (true), so the WebView never loads them.
            assertTrue(url, activity.navigate(url))
            assertEquals(url, "FROSpay blocked navigation outside the secure app.", ShadowToast.getTextOfLatestToast())
        }
        // Blocking starts no outside activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun evidenceViewLetsOnlyItsNextRedirectLeaveForStorage() {
        val activity = launch()
        val storage = "https://storage.googleapis.com/fros_recording-v1/ledgerain/7.webm?signature=abc"

        // Loading an evidence view allows one exit: the storage URL that follows opens in an
        // outside viewer.
        assertFalse(activity.navigate("$origin/ledgerain/evidence/7/view"))
        assertTrue(activity.navigate(storage))
        assertEquals(Uri.parse(storage), shadowOf(activity).nextStartedActivity.data)

        ShadowToast.reset()
        // That exit is used up, so the same storage URL is now blocked and opens nothing.
        assertTrue(activity.navigate(storage))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("FROSpay blocked navigation outside the secure app.", ShadowToast.getTextOfLatestToast())

        // A new evidence view allows the exit again, but loading another allowed page first
        // cancels it, so the storage URL is swallowed without starting anything.
        assertFalse(activity.navigate("$origin/ledgerain/evidence/8/view"))
        assertFalse(activity.navigate("$origin/frospay/ledgerain"))
        assertTrue(activity.navigate(storage))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun scanDeepLinkOpensAValidPayQrInTheWebView() {
        val payUrl = "$origin/frospay/pay/$token"
        scannerSees(payUrl)

        // The scan link at launch reads the QR; a pay URL on the origin with a valid token is
        // loaded in the WebView.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://scan")))
        // The scan result is posted to the main looper, so it must be run before checking.
        ShadowLooper.idleMainLooper()

        assertEquals(payUrl, activity.loaded)
    }

    @Test
    fun scanRejectsOtherCodesAndReportsAMissingScanner() {
        val activity = launch()

        // The pay path and token are right but the host is not, so the code is refused with a
        // message.
        scannerSees("https://other.example/frospay/pay/$token")
        assertTrue(activity.navigate("frospay://scan"))
        ShadowLooper.idleMainLooper()
        assertEquals("This is not a valid FROSpay payment QR.", ShadowToast.getTextOfLatestToast())

        // With no image set, the scanner counts as unavailable.
        System.clearProperty("frospay.scanner.image")
        activity.navigate("frospay://scan")
        ShadowLooper.idleMainLooper()
        assertEquals(
            "Scanner unavailable. Check Google Play services and try again.",
            ShadowToast.getTextOfLatestToast(),
        )

        // An image with no code in it is the user closing the scanner: nothing happens.
        val blank = Files.createTempFile("blank", ".png").toFile()
        // BitMatrix(50) is 50 by 50 with no bits set, so the PNG decodes but holds no QR.
        MatrixToImageWriter.writeToPath(com.google.zxing.common.BitMatrix(50), "PNG", blank.toPath())
        System.setProperty("frospay.scanner.image", blank.path)
        ShadowToast.reset()
        activity.navigate("frospay://scan")
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getTextOfLatestToast())
        // No toast and no page load.
        assertNull(activity.loaded)
    }

    @Test
    fun homeLinkShowsHomeAndClearsHistory() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.receiveButton).performClick()
        // Builds a back history of two pages, so the test can check that it is cleared.
        activity.openPages("/frospay/receive", "/frospay/make-payment")

        // Delivers the link to the running activity, the way a link arriving while the app is open
        // reaches it.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://home")))

        // History is cleared as well as home being shown, so back cannot return into the old
        // pages.
        assertFalse(activity.web.canGoBack())
        assertEquals(View.VISIBLE, activity.home.visibility)
        assertEquals(View.GONE, activity.web.visibility)
    }

    @Test
    fun voiceHandoffOpensACustomTab() {
        // The query token goes into the handoff path, which opens in a Custom Tab; the session
        // extra on the started intent marks it as one.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://ledgerain-voice?token=$token")))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("$origin/frospay/ledgerain/voice-handoff/$token"), started.data)
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    @Test
    fun voiceHandoffRejectsBadTokensAndReportsAMissingBrowser() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Rejected forms: 19 characters, a trailing percent-encoded character, and an extra query
        // parameter; none starts an activity.
        for (link in listOf(
            "frospay://ledgerain-voice?token=${token.take(19)}",
            "frospay://ledgerain-voice?token=${token}%24",
            "frospay://ledgerain-voice?token=$token&other=1",
        )) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertNull(link, shadowOf(activity).nextStartedActivity)
        }

        // With checkActivities(true), Robolectric throws when no activity resolves the intent,
        // which drives the app into its no-browser message.
        shadowOf(activity.application).checkActivities(true)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://ledgerain-voice?token=$token")))
        assertEquals(
            "No browser is available for LEDGERAIN voice recording.",
            ShadowToast.getTextOfLatestToast(),
        )
    }

    @Test
    fun voiceReturnOpensInTheWebViewAndCancelShowsItAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // The return link loads its token page inside the WebView instead of a browser.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://ledgerain-voice-return?token=$token")))
        assertEquals("$origin/frospay/ledgerain/voice-return/$token", activity.loaded)

        activity.findViewById<View>(R.id.receiveButton).performClick()
        // Hidden by hand so the test can see that cancel makes the WebView visible again while
        // home stays hidden.
        activity.web.visibility = View.GONE
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("frospay://ledgerain-voice-cancel")))
        assertEquals(View.VISIBLE, activity.web.visibility)
        assertEquals(View.GONE, activity.home.visibility)
    }

    @Test
    fun ledgerainCameraAndMicrophoneAreGrantedWhenAndroidHoldsThem() {
        val activity = launchOnLedgerain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // MIDI_SYSEX is neither camera nor microphone, and it is left out of the grant.
        val request = FakePermissionRequest(origin, bothResources + "android.webkit.resource.MIDI_SYSEX")

        activity.chrome.onPermissionRequest(request)

        assertEquals(bothResources.toSet(), request.granted?.toSet())
        // Android already holds both permissions, so the grant is immediate and no system dialog
        // is requested.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun ledgerainPermissionFollowsAndroidsAnswer() {
        for (answer in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            // Each answer runs on a fresh activity opened on LEDGERAIN.
            val activity = launchOnLedgerain()
            val request = FakePermissionRequest(origin, bothResources)
            activity.chrome.onPermissionRequest(request)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(
                setOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                asked.requestedPermissions.toSet(),
            )

            // Returns the dialog's answer with its own request code; both results carry the same
            // value.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { answer })

            if (answer == PackageManager.PERMISSION_GRANTED) {
                assertEquals(bothResources.toSet(), request.granted?.toSet())
            } else {
                // A denial is reported both to the page and to the user.
                assertTrue(request.denied)
                assertEquals("Camera or microphone permission was not granted.", ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun permissionCancelledOrInterruptedWhileAndroidAsksIsNotGranted() {
        val activity = launchOnLedgerain()
        val cancelled = FakePermissionRequest(origin, bothResources)
        activity.chrome.onPermissionRequest(cancelled)
        activity.chrome.onPermissionRequestCanceled(cancelled)
        val asked = shadowOf(activity).lastRequestedPermission
        // IntArray(2) is all zeros, which is PERMISSION_GRANTED, so even a full grant from Android
        // must not reach the request that the page cancelled.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        assertNull(cancelled.granted)
        assertFalse(cancelled.denied)

        // A second request while Android still asks: the older one is denied, and Android answers
        // the newer one at once with empty results, which grant nothing.
        val second = launchOnLedgerain()
        val older = FakePermissionRequest(origin, bothResources)
        val newer = FakePermissionRequest(origin, bothResources)
        second.chrome.onPermissionRequest(older)
        second.chrome.onPermissionRequest(newer)
        assertTrue(older.denied)
        assertNull(newer.granted)

        // A request already held arrives while Android asks for the older one: the older one is
        // denied once, and Android's later answer is not passed on to it.
        val third = launchOnLedgerain()
        // Only the camera is held, so the video-only request can be granted at once while the
        // first still waits on Android.
        shadowOf(third.application).grantPermissions(Manifest.permission.CAMERA)
        val asking = FakePermissionRequest(origin, bothResources)
        val held = FakePermissionRequest(origin, arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        third.chrome.onPermissionRequest(asking)
        third.chrome.onPermissionRequest(held)
        val dialog = shadowOf(third).lastRequestedPermission
        shadowOf(third.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // IntArray(1) is one PERMISSION_GRANTED and RECORD_AUDIO is now held as well, so passing
        // the answer on would grant asking; the test checks that it keeps only its denial.
        third.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, IntArray(1))
        assertTrue(asking.denied)
        assertNull(asking.granted)
        assertNotNull(held.granted)
    }

    @Test
    fun permissionIsDeniedOffLedgerainOrForAnotherOrigin() {
        val activity = launchOnLedgerain()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

        // Permissions Android holds do not help a request from another origin.
        val foreign = FakePermissionRequest("https://other.example", bothResources)
        activity.chrome.onPermissionRequest(foreign)
        assertTrue(foreign.denied)

        // After moving from LEDGERAIN to the pay page, requests are denied even from the app's own
        // origin.
        activity.findViewById<View>(R.id.payButton).performClick()
        val offPage = FakePermissionRequest(origin, bothResources)
        activity.chrome.onPermissionRequest(offPage)
        assertTrue(offPage.denied)
        assertNull(offPage.granted)
    }

    @Test
    fun ledgerainFileChooserHandsTheChosenFileToThePage() {
        val activity = launchOnLedgerain()
        var chosen: Array<Uri>? = null

        // True tells the WebView that the app will deliver the choice through the callback.
        assertTrue(activity.chrome.onShowFileChooser(activity.web, ValueCallback { chosen = it }, FakeFileChooserParams()))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://documents/receipt.jpg")
        // The chosen document's URI reaches the page's callback as a one-item array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))

        assertEquals(listOf(file), chosen?.toList())
    }

    @Test
    fun fileChooserIsRefusedOffLedgerain() {
        val activity = launch()
        activity.findViewById<View>(R.id.receiveButton).performClick()

        // False tells the WebView that no chooser was shown, and no picker is started.
        assertFalse(activity.chrome.onShowFileChooser(activity.web, ValueCallback {}, FakeFileChooserParams()))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backStepsThroughHistoryThenHomeThenLeaves() {
        val activity = launch()
        activity.findViewById<View>(R.id.receiveButton).performClick()
        activity.openPages("/frospay/receive", "/frospay/make-payment")

        // Back first steps through the WebView history.
        activity.onBackPressed()
        assertEquals("$origin/frospay/receive", activity.web.originalUrl)
        assertEquals(View.VISIBLE, activity.web.visibility)

        // At the start of history, back returns to home instead of leaving the app.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.home.visibility)
        assertFalse(activity.isFinishing)

        // Back from home finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each home button and the path under origin that it must load; logout is the only one that
     * also deletes cached PDFs.
     */
    private val homeButtons = mapOf(
        R.id.receiveButton to "/frospay/receive",
        R.id.payButton to "/frospay/make-payment",
        R.id.ledgerainButton to "/frospay/ledgerain",
        R.id.fiscalDrawerButton to "/fiscal-drawer",
        R.id.logoutButton to "/frospay/logout",
    )
    /**
     * The two WebView resources that the camera and microphone permissions cover.
     */
    private val bothResources = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Clicks the LEDGERAIN button, the page where permission and file-chooser requests are
     * honoured.
     */
    private fun launchOnLedgerain() = launch().apply {
        findViewById<View>(R.id.ledgerainButton).performClick()
    }

    /** Plays the page: each link followed is loaded and enters the web history. */
    private fun MainActivity.openPages(vararg paths: String) {
        for (path in paths) {
            // The first path is already loaded by the button click; later paths must pass the
            // guard (false) before loadUrl.
            if (web.url != "$origin$path") {
                assertFalse(navigate("$origin$path"))
                web.loadUrl("$origin$path")
            }
            // Entries are pushed into the shadow's history by hand, so canGoBack and back
            // navigation have pages to step through.
            shadowOf(web).pushEntryToHistory("$origin$path")
            // Commits the page, which makes the WebView visible.
            shadowOf(web).webViewClient.onPageCommitVisible(web, "$origin$path")
        }
    }

    private fun scannerSees(text: String) {
        val image = Files.createTempFile("qr", ".png")
        // A 300 by 300 QR of text, written as PNG to a temp file.
        MatrixToImageWriter.writeToPath(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", image)
        System.setProperty("frospay.scanner.image", image.toString())
    }

    private val MainActivity.web get() = findViewById<WebView>(R.id.frospayWebView)
    private val MainActivity.home get() = findViewById<View>(R.id.homeView)
    private val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
    private val MainActivity.chrome get() = shadowOf(web).webChromeClient

    /**
     * Records whether and how the app answered, so tests can tell a grant, a denial or no answer
     * apart.
     */
    private class FakePermissionRequest(origin: String, private val asked: Array<String>) : PermissionRequest() {
        private val requestOrigin = Uri.parse(origin)
        var granted: Array<String>? = null
        var denied = false

        override fun getOrigin() = requestOrigin
        override fun getResources() = asked
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    /**
     * The test checks the chooser's action on the intent that this createIntent returns.
     */
    private class FakeFileChooserParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
}
