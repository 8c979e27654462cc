/*
 * Passes CameraX frames to an ML Kit barcode scanner and turns the first decoded text into a
 * QRScanResult for onResult. An atomic flag keeps one frame at a time in ML Kit, and frames
 * arriving meanwhile are dropped. Every way out of analyze resets the flag and closes the frame:
 * skipped, failed or completed. parseQRCode splits the text on colons and checks host, then port,
 * then secret, returning the first failure it meets.
 */
package id.soltarex.diamondra_controller

import android.annotation.SuppressLint
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Analyseur QR Code utilisant ML Kit Barcode Scanning
 * Format attendu: IP:PORT:SECRET
 */
class QRCodeAnalyzer(
    private val onResult: (QRScanResult) -> Unit
) : ImageAnalysis.Analyzer {

    companion object {
        private const val TAG = "QRCodeAnalyzer"
    }

    /**
     * Counts every frame given to analyze, dropped ones included, and is used only to log every
     * tenth frame.
     */
    private var frameCount = 0

    /**
     * All formats are accepted, so non-QR codes also reach parseQRCode and are rejected unless
     * their text fits the pattern.
     */
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
        .build()

    private val scanner = BarcodeScanning.getClient(options)
    /**
     * True from the moment a frame is claimed until ML Kit finishes with it or setup fails.
     */
    private var isProcessing = AtomicBoolean(false)

    @SuppressLint("UnsafeOptInUsageError")
    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        frameCount++
        if (frameCount % 10 == 0) { // Log tous les 10 frames pour ne pas spammer
            Log.d(TAG, "analyze() frame #$frameCount, size=${imageProxy.width}x${imageProxy.height}, rot=${imageProxy.imageInfo.rotationDegrees}, format=${imageProxy.format}")
        }

        // Éviter le traitement concurrent
        if (!isProcessing.compareAndSet(false, true)) {
            // The frame is discarded while the scanner is busy, but it must still be closed or the
            // camera would stop delivering new frames.
            imageProxy.close()
            return
        }

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            Log.w(TAG, "mediaImage is null at frame #$frameCount")
            // The flag was just claimed above, so it is released before returning.
            isProcessing.set(false)
            imageProxy.close()
            return
        }

        try {
            // Passing the rotation lets ML Kit read the image upright.
            val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            Log.v(TAG, "Processing frame #$frameCount with ML Kit, image size: ${image.width}x${image.height}")

            // Processing is asynchronous, and the frame stays open until the complete listener
            // because its media image backs the input.
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    Log.d(TAG, "ML Kit success callback, found ${barcodes.size} barcodes")
                    if (barcodes.isNotEmpty()) {
                        Log.i(TAG, "=== ML Kit detected ${barcodes.size} barcode(s)! ===")
                        for (barcode in barcodes) {
                            val rawValue = barcode.rawValue
                            Log.i(TAG, "Barcode format=${barcode.format}, valueType=${barcode.valueType}")
                            // Barcodes without raw text are skipped. The break stops at the first
                            // one with text, so at most one result is emitted per frame, valid or
                            // not.
                            if (rawValue != null) {
                                val result = parseQRCode(rawValue)
                                // Ne pas journaliser le secret complet
                                val loggedResult = if (result is QRScanResult.Success) {
                                    "Success(host=${result.host}, port=${result.port}, secret=${result.secret.take(4)}...)"
                                } else {
                                    result.toString()
                                }
                                Log.d(TAG, "Parse result: $loggedResult")
                                // Later frames keep being scanned, so onResult can be called again
                                // for the same code.
                                onResult(result)
                                break
                            }
                        }
                    }
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "ML Kit scan error: ${e.message}", e)
                }
                .addOnCompleteListener {
                    // Runs after both success and failure, so the flag is cleared once for each
                    // frame that reached ML Kit.
                    isProcessing.set(false)
                    imageProxy.close()
                }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating InputImage: ${e.message}", e)
            // If an exception is thrown before the listeners are attached, cleanup has to happen
            // here instead.
            isProcessing.set(false)
            imageProxy.close()
        }
    }

    internal fun parseQRCode(rawValue: String): QRScanResult {
        Log.d(TAG, "Parsing QR content (${rawValue.length} chars)")

        val trimmed = rawValue.trim()
        // Splitting on every colon gives three parts for "A:B:C", while a colon inside any field
        // makes four parts and fails below.
        val parts = trimmed.split(":")

        if (parts.size != 3) {
            Log.w(TAG, "Invalid format: expected 3 parts, got ${parts.size}")
            return QRScanResult.InvalidFormat("Format invalide (attendu IP:PORT:SECRET)")
        }

        val host = parts[0]
        val portStr = parts[1]
        val secret = parts[2]
        Log.d(TAG, "Parsed values - host: '$host', port: '$portStr', secret: '${secret.take(4)}...'")

        // Valider l'IP
        if (host.isBlank()) {
            Log.w(TAG, "Host is blank")
            return QRScanResult.InvalidFormat("Host manquant")
        }
        // Only dotted IPv4 passes, each of the four numbers being 0 to 255, so a 256 fails and
        // hostnames are rejected.
        if (!isValidIP(host)) {
            Log.w(TAG, "Invalid IP format: $host")
            return QRScanResult.InvalidFormat("Format IP invalide: $host")
        }

        // Valider le port
        val port = portStr.toIntOrNull()
        if (port == null) {
            Log.w(TAG, "Port is not a number: $portStr")
            return QRScanResult.InvalidFormat("Port invalide: $portStr")
        }
        // Ports 1024 through 65535 inclusive pass, while 80 or 70000 is rejected.
        if (port < 1024 || port > 65535) {
            Log.w(TAG, "Port out of range: $port")
            return QRScanResult.InvalidFormat("Port hors plage: $port")
        }

        // Valider le secret
        if (secret.isBlank()) {
            Log.w(TAG, "Secret is blank")
            return QRScanResult.InvalidFormat("Secret manquant")
        }
        // The secret must be exactly eight uppercase letters or digits: "AB12CD34" passes, but
        // "ab12cd34" or "AB12CD3" fails.
        if (secret.length != 8 || !secret.matches(Regex("^[A-Z0-9]+$"))) {
            Log.w(TAG, "Secret format invalid: ${secret.take(4)}... (length=${secret.length})")
            return QRScanResult.InvalidFormat("Secret invalide (8 chars A-Z0-9)")
        }

        Log.i(TAG, "QR Parse SUCCESS: host=$host, port=$port, secret=${secret.take(4)}...")
        return QRScanResult.Success(host, port, secret)
    }

    private fun isValidIP(ip: String): Boolean {
        val regex = """^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$""".toRegex()
        return ip.matches(regex)
    }
}
