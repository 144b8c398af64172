package com.bralaza.frospay

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The request that the WebView hands to shouldOverrideUrlLoading for a link in a page. */
class PageRequest(url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    private val uri = Uri.parse(url)

    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A link followed in a page: true when the app takes it over instead of the WebView loading it. */
fun MainActivity.navigate(url: String): Boolean {
    val web = findViewById<WebView>(R.id.frospayWebView)
    return shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, PageRequest(url))
}

/** Runs the main looper until [done] holds, for work that a background thread posts back. */
fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for the main thread." }
        Thread.sleep(10)
    }
}
