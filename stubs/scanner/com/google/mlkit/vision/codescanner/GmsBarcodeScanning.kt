// Stand-in for ML Kit's Google code scanner, which runs in Google Play services with the camera,
// neither of which is here. In the camera's place it reads the QR code in the PNG image whose path
// the system property "frospay.scanner.image" names, and decodes it with ZXing. No image named, or
// one that can't be read: the task fails, as on a phone without the scanner. An image with no QR
// code: the task is cancelled, as when the user closes the scanner.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

/** The stand-in reads QR codes, the one format that the app asks for; the options change nothing. */
class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = this

        fun enableAutoZoom(): Builder = this

        fun build() = GmsBarcodeScannerOptions()
    }
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): Task<Barcode> {
        val cancellation = CancellationTokenSource()
        val scan = TaskCompletionSource<Barcode>(cancellation.token)
        try {
            val path = System.getProperty("frospay.scanner.image")
                ?: throw IOException("No camera image is set.")
            val image = ImageIO.read(File(path)) ?: throw IOException("Unreadable image: $path")
            val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
            scan.setResult(Barcode(QRCodeReader().decode(bitmap).text))
        } catch (_: NotFoundException) {
            cancellation.cancel()
        } catch (e: Exception) {
            scan.setException(e)
        }
        return scan.task
    }
}
