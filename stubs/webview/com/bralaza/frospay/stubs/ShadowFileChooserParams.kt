// Stand-in for the part of Android's WebView (the Chromium WebView package, absent under
// Robolectric) that reads a file chooser's result: a Robolectric shadow of
// WebChromeClient.FileChooserParams.parseResult. src/test/resources/robolectric.properties
// registers it for every Robolectric run.
package com.bralaza.frospay.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The chosen files, from the result's clip data or its data URI; null when cancelled. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            if (clip != null) return Array(clip.itemCount) { clip.getItemAt(it).uri }
            return data.data?.let { arrayOf(it) }
        }
    }
}
