// Stand-in for the code scanner of com.google.android.gms:play-services-code-scanner, whose camera
// UI runs inside Google Play services on a phone. Here a "scan" reads the QR image file named by
// the system property pdd.qr (for example a screenshot of the app's own My QR screen) and decodes
// it with zxing; without the property, or when no QR code is found, the scan task fails.
// Compiled into target/classes after build/prepare.sh unpacks the AAR there, so it replaces the
// library's class of the same name; the rest of the library (options, Barcode, Task) stays real.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import javax.imageio.ImageIO

object GmsBarcodeScanning {
    @JvmStatic fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
        FileScanner()

    private class FileScanner : GmsBarcodeScanner {
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()

        // The real scanner answers from its own screen, a moment after the tap, once the app has
        // composed what the tap changed: a second on the main looper stands for aiming the camera.
        override fun startScan(): Task<Barcode> {
            val aimed = TaskCompletionSource<Unit>()
            Handler(Looper.getMainLooper()).postDelayed({ aimed.setResult(Unit) }, 1_000)
            return aimed.task.continueWithTask { decode() }
        }

        private fun decode(): Task<Barcode> = try {
            val path = System.getProperty("pdd.qr") ?: throw IllegalStateException("no QR image set (pdd.qr)")
            val image = ImageIO.read(File(path)) ?: throw IllegalStateException("not an image: $path")
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
            val text = QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
            Tasks.forResult(Barcode(QrSource(text)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private class QrSource(private val text: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getBoundingBox() = null
        override fun getCalendarEvent() = null
        override fun getContactInfo() = null
        override fun getDriverLicense() = null
        override fun getEmail() = null
        override fun getGeoPoint() = null
        override fun getPhone() = null
        override fun getSms() = null
        override fun getUrl() = null
        override fun getWifi() = null
        override fun getDisplayValue() = text
        override fun getRawValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getCornerPoints() = null
    }
}
