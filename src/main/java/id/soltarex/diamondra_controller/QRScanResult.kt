package id.soltarex.diamondra_controller

/** Résultat du scan QR Code */
sealed class QRScanResult {
    /**
     * parseQRCode builds this only after host, port and secret all pass validation.
     */
    data class Success(val host: String, val port: Int, val secret: String) : QRScanResult()
    data class InvalidFormat(val message: String) : QRScanResult()
}
