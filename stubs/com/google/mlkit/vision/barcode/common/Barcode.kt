// Stand-in for ML Kit's Barcode (its scanner cannot load on the JVM): a barcode that zxing decoded.
package com.google.mlkit.vision.barcode.common

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser

class Barcode internal constructor(result: Result) {
    val rawValue: String? = result.text
    val format: Int = formatOf(result.barcodeFormat)
    /**
     * zxing's result type order, not ML Kit's TYPE_ constants.
     */
    val valueType: Int = ResultParser.parseResult(result).type.ordinal

    companion object {
        /** No format chosen: every format is looked for. */
        const val FORMAT_ALL_FORMATS = 0

        internal fun formatOf(format: BarcodeFormat) = 1 shl format.ordinal
    }
}
