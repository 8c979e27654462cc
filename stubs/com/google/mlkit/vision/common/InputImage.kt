// Stand-in for ML Kit's InputImage: ML Kit's scanner is native Android code that cannot load on the
// JVM, so the called members are written here and the scanner decodes with zxing.
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    val width: Int get() = mediaImage.width
    val height: Int get() = mediaImage.height

    companion object {
        @JvmStatic
        // A QR code decodes in any rotation, so the rotation is not kept.
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "Only YUV_420_888 images are supported" }
            return InputImage(image)
        }
    }
}
