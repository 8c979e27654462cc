// Stand-in for ML Kit's barcode scanner, whose native code cannot load on the JVM: it decodes the
// image's Y plane with zxing and answers with a real play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) =
            apply { formats = moreFormats.fold(format) { all, next -> all or next } }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> =
        try {
            // The decode runs on the calling thread and the Task is already complete, where ML Kit
            // works asynchronously.
            Tasks.forResult(decode(image))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun decode(image: InputImage): List<Barcode> {
        val plane = image.mediaImage.planes[0]
        val buffer = plane.buffer
        val luma = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val source = PlanarYUVLuminanceSource(luma, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        val hints = if (options.formats == Barcode.FORMAT_ALL_FORMATS) emptyMap() else mapOf(
            DecodeHintType.POSSIBLE_FORMATS to BarcodeFormat.entries.filter { options.formats and Barcode.formatOf(it) != 0 }
        )
        return try {
            // At most one barcode per image, where ML Kit returns every barcode it finds.
            listOf(Barcode(MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)))
        } catch (_: NotFoundException) {
            emptyList()
        }
    }
}
